/*
 * An activity that lets the user build a task type string of the form name,seconds, with an
 * optional third device field, by picking a name from one list, a duration from a second list and
 * a device from a spinner. The candidate names and durations come from the keys of this month's
 * and last month's combined types once loaded, or else from a set stored in shared preferences.
 * setTypeStr is the single point that stores the string and brings both list selections, the
 * spinner and the set-type menu action in line with it. getPeriod returns this month first and
 * then last month, and onPeriod rebuilds the lists when each arrives. The set-type action hands
 * the chosen string back to the caller in the "typeStr" extra and finishes.
 */
package com.welmerix.rateraide.timer;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welmerix.rateraide.FirebaseActivity;
import com.welmerix.rateraide.R;
import com.welmerix.rateraide.model.CombinedType;
import com.welmerix.rateraide.model.Month;
import com.welmerix.rateraide.model.Period;
import com.welmerix.rateraide.util.AppPrefs;
import com.welmerix.rateraide.util.DisplayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TaskPicker extends FirebaseActivity implements AddTaskDialogFragment.AddTaskDialogListener {
    /**
     * Seed entries in the same name,seconds form. saveTypes adds them to every set it stores, and
     * loadTypes falls back to them when no set has been stored yet.
     */
    private static List<String> DEFAULT_TYPES = Arrays.asList("EXP Mobile,540", "SxS Mobile,540", "Google Now,180");
    /**
     * onPeriod compares these by identity, so they must be the same instances that getPeriod
     * returned.
     */
    private Month lastMonth;
    private Month thisMonth;
    /**
     * The type the activity opened with. The set-type action and the Up arrow are enabled only
     * while typeStr differs from it, and Home restores it.
     */
    private String initialType;
    /**
     * The current selection, for example "SxS Mobile,540,2". Every reader splits it on commas and
     * takes field 0 as the name and field 1 as the seconds.
     */
    private String typeStr;

    private ListView nameList;
    private NameAdapter nameAdapter;
    private ListView timeList;
    private TimeAdapter timeAdapter;

    /**
     * Stays null until onCreateOptionsMenu runs, so setTypeStr checks it before touching the menu.
     */
    private MenuItem setTaskTypeItem;

    private Spinner deviceSpinner;

    @Override public void onPeriod(Period period) {
        if (thisMonth == period)
            // the current month is loaded
            onSessionsChanged();
        else if (lastMonth == period) {
            // last month was loaded, update the type lists
            boolean nameScrollable = nameList.canScrollVertically(1);
            boolean timeScrollable = timeList.canScrollVertically(1);

            refreshLists();
            // replaceItems clears and refills both adapters, so the selected entries may now sit
            // at new positions and must be selected again.
            setTypeStr(typeStr);
            if (! nameScrollable)
                nameList.setSelection(nameAdapter.getPosition(nameAdapter.getSelected()));
            if (! timeScrollable)
                timeList.setSelection(timeAdapter.getPosition(timeAdapter.getSelected()));
        }
    }

    /**
     * Regaining focus, onResume and configuration changes all route through onCancelEdit, which
     * has an empty body.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
            onCancelEdit();
    }

    @Override protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Months are saved only when present, but both type strings are saved even if null.
        if (lastMonth != null)
            savedInstanceState.putParcelable("LastMonth", lastMonth);
        if (thisMonth != null)
            savedInstanceState.putParcelable("ThisMonth", thisMonth);

        savedInstanceState.putString("InitialTypeStr", initialType);
        savedInstanceState.putString("TypeStr", typeStr);
    }

    @Override protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.activity_task_picker);

        // The spinner must exist before refreshLists and setTypeStr, because
        // setTypeStr sets its selection.
        setUpDeviceSpinner();

        // The adapters are created here and must exist before setTypeStr runs. typeStr is
        // still null at this point; refreshLists adds it to the set and then skips null entries.
        refreshLists();

        // By this point refreshLists has run with both months null, so the lists show the stored
        // types before the saved selection is applied.
        if (savedInstance != null) {
            if (savedInstance.containsKey("LastMonth"))
                lastMonth = savedInstance.getParcelable("LastMonth");
            if (savedInstance.containsKey("ThisMonth"))
                thisMonth = savedInstance.getParcelable("ThisMonth");

            initialType = savedInstance.getString("InitialTypeStr");
            setTypeStr(savedInstance.getString("TypeStr"));
        }
        else {
            Intent intent = getIntent();
            // Missing extras are replaced by an empty Bundle, so getString falls back to the
            // default_task_type string resource.
            Bundle extras = null != intent.getExtras() ? intent.getExtras() : new Bundle();

            initialType = extras.getString("typeStr", getString(R.string.default_task_type));
            setTypeStr(initialType);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        onCancelEdit();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_task_picker, menu);
        setTaskTypeItem = menu.findItem(R.id.set_task_type);
        // The menu is built after onCreate, so setTypeStr runs again here to set the item's
        // enabled state, icon alpha and Up arrow now that the item exists.
        setTypeStr(typeStr);
        return(true);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home is shown only while the choice differs from initialType. It discards the edits by
        // restoring initialType and scrolling both lists to the restored entries.
        if (android.R.id.home == id) {
            setTypeStr(initialType);
            nameList.smoothScrollToPosition(nameAdapter.getPosition(nameAdapter.getSelected()));
            timeList.smoothScrollToPosition(timeAdapter.getPosition(timeAdapter.getSelected()));
            return (true);
        }
        else if (R.id.action_finish == id) {
            finish();
        }
        else if (R.id.action_add_task == id) {
            showAddTaskDialog();
        }
        else if (R.id.set_task_type == id) {
            // Returns the current typeStr under "typeStr" with RESULT_CANCELED and closes the
            // activity.
            Intent intent = new Intent();
            intent.putExtra("typeStr", typeStr);
            setResult(RESULT_CANCELED, intent);
            finish();
        }
        else
            return (super.onOptionsItemSelected(item));

        return (true);
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        onCancelEdit();
    }

    @Override public Period getPeriod() {
        // Until thisMonth is dirty, each call creates and returns a fresh Month for the current
        // date. After that, last month is built from thisMonth's date minus one month. Once both
        // are dirty the method returns null.
        if (thisMonth == null || ! thisMonth.isDirty()) {
            thisMonth = new Month();
            return(thisMonth);
        }
        else if (lastMonth == null || ! lastMonth.isDirty()) {
            lastMonth = new Month(thisMonth.getDate().minusMonths(1));
            return(lastMonth);
        }
        else
            return(null);
    }

    @Override public void onAddTask(final String name, final long durationMs) {
        // The work runs 500 ms later through a Handler bound to the calling thread's looper. It
        // adds the name and duration if they are absent, re-sorts both lists, selects and scrolls
        // to the new entries, and then stores a new key.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                if (-1 == nameAdapter.getPosition(name))
                    nameAdapter.add(name);
                nameAdapter.sort(new TextComparator());
                nameAdapter.setSelected(name);
                nameList.smoothScrollToPosition(nameAdapter.getPosition(name));

                // Integer division drops fractional seconds, so a durationMs of 95500 becomes
                // "95".
                String seconds = Long.toString(durationMs / 1000);
                if (-1 == timeAdapter.getPosition(seconds))
                    timeAdapter.add(seconds);
                timeAdapter.sort(new NumericComparator());
                timeAdapter.setSelected(seconds);
                timeList.smoothScrollToPosition(timeAdapter.getPosition(seconds));

                // loadTypes returns a copy, so adding to it and saving writes a new set back to
                // the preferences. The device field of the current typeStr is carried into the new
                // key.
                Set<String> set = loadTypes();
                int deviceTypeInt = DisplayUtils.parseThirdInt(typeStr);
                String newName = DisplayUtils.buildKey(name, durationMs, deviceTypeInt);
                set.add(newName);
                saveTypes(set);
                setTypeStr(newName);
            }
        }, 500);
    }

    @Override public void onCancel() {
        // nothing to do here
    }

    private void setUpDeviceSpinner() {
        final Spinner spinner = (Spinner) findViewById(R.id.device_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.device_list, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Every spinner choice goes through setDeviceType, which rebuilds typeStr from the chosen
        // position.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setDeviceType(position);
                spinner.setSelection(position, false);
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {
                // nothing to do
            }
        });
        deviceSpinner = spinner;
    }

    private void setDeviceType(int deviceType) {
        // The type string is "name,seconds" with an optional third device field. Spinner positions
        // 1, 2, 3 and 4 map to the device codes 1, 2, 8 and 9; any other position drops the device
        // field. This mapping must stay in step with the reverse mapping in setTypeStr.
        String[] parts = typeStr.split(",");
        // Only fields 0 and 1 are kept before the device code is appended, so typeStr needs at
        // least two fields. For example, "Google Now,180" at position 3 becomes "Google
        // Now,180,8", and at position 0 it becomes "Google Now,180".
        String newTypeStr;
        if (1 == deviceType)
            newTypeStr = TextUtils.join(",", new String[] { parts[0], parts[1], "1" });
        else if (2 == deviceType)
            newTypeStr = TextUtils.join(",", new String[] { parts[0], parts[1], "2" });
        else if (3 == deviceType)
            newTypeStr = TextUtils.join(",", new String[] { parts[0], parts[1], "8" });
        else if (4 == deviceType)
            newTypeStr = TextUtils.join(",", new String[] { parts[0], parts[1], "9" });
        else
            newTypeStr = TextUtils.join(",", new String[] { parts[0], parts[1] });
        setTypeStr(newTypeStr);
    }

    // stores the type string and syncs the lists, spinner and menu with it
    private void setTypeStr(String type) {
        typeStr = type;
        // For example, "EXP Mobile,540,9" selects the name "EXP Mobile", the time "540" and
        // spinner position 4. A string with no third field leaves the spinner where it was.
        String[] parts = type.split(",");
        nameAdapter.setSelected(parts[0]);
        if (parts.length > 1)
            timeAdapter.setSelected(parts[1]);
        if (parts.length > 2) {
            if (parts[2].equals("1"))
                deviceSpinner.setSelection(1, false);
            else if (parts[2].equals("2"))
                deviceSpinner.setSelection(2, false);
            else if (parts[2].equals("8"))
                deviceSpinner.setSelection(3, false);
            else if (parts[2].equals("9"))
                deviceSpinner.setSelection(4, false);
            else
                deviceSpinner.setSelection(0, false);
        }
        if (setTaskTypeItem != null) {
            // A disabled item has its icon dimmed to alpha 64 of 255 and the Up arrow hidden, so
            // both appear only once the choice differs from initialType.
            setTaskTypeItem.setEnabled(! initialType.equals(type));
            setTaskTypeItem.getIcon().setAlpha(setTaskTypeItem.isEnabled() ? 255 : 64);
            getSupportActionBar().setDisplayHomeAsUpEnabled(setTaskTypeItem.isEnabled());
        }
    }

    private void onCancelEdit() {
        // nothing to do
    }

    private void setTypeName(String name) {
        // Replaces field 0 and keeps the rest, so "A,60,2" renamed to "B" becomes "B,60,2".
        // setTypeTime does the same with field 1.
        String[] parts = typeStr.split(",");
        parts[0] = name;
        setTypeStr(TextUtils.join(",", parts));
    }

    private void setTypeTime(String time) {
        String[] parts = typeStr.split(",");
        parts[1] = time;
        setTypeStr(TextUtils.join(",", parts));
    }

    private void showNameList(Set<String> typeNames) {
        // The view is looked up on every call. The first call creates the adapter and its click
        // listener, and later calls only swap the contents. Names use natural String order, which
        // is case-sensitive.
        nameList = (ListView) findViewById(R.id.name_list);
        nameList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        ArrayList<String> values = new ArrayList<String>(typeNames);
        Collections.sort(values);

        if (nameAdapter == null) {
            final NameAdapter adapter = new NameAdapter(this, R.layout.task_name_item, values, nameList);
            nameList.setAdapter(adapter);
            nameAdapter = adapter;
            nameList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // typeStr is updated first, and then the adapter records the clicked entry as
                    // its selection.
                    setTypeName(adapter.getItem(position));
                    adapter.selectItem(position);
                }
            });
        }
        else
            nameAdapter.replaceItems(values);
    }

    private void showTimeList(Set<String> durations) {
        timeList = (ListView) findViewById(R.id.time_list);
        timeList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        ArrayList<String> values = new ArrayList<String>(durations);
        // Numeric order is needed because string order would put "1000" before "180".
        Collections.sort(values, new NumericComparator());

        if (timeAdapter == null) {
            final TimeAdapter adapter = new TimeAdapter(this, R.layout.task_time_item, values, timeList);
            timeList.setAdapter(adapter);
            timeAdapter = adapter;
            timeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    setTypeTime(adapter.getItem(position));
                    adapter.selectItem(position);
                }
            });
        }
        else
            timeAdapter.replaceItems(values);
    }

    private void refreshLists() {
        // use values from this month/last month for a good starting list
        Set<String> typeSet = new HashSet<String>();
        if (thisMonth != null)
            for (CombinedType combinedType : thisMonth.getCombinedTypes(false))
                typeSet.add(combinedType.getKey());
        if (lastMonth != null)
            for (CombinedType combinedType : lastMonth.getCombinedTypes(false))
                typeSet.add(combinedType.getKey());

        // When month data exists, its keys plus typeStr and the defaults overwrite the stored set,
        // so the stored types follow recent months.
        if (typeSet.size() > 0) {
            // filling the list from this and last month succeeded
            // add the current type name before saving
            typeSet.add(typeStr);
            saveTypes(typeSet);
        }
        else {
            // there was no data from this or last month - use stored values instead
            typeSet = loadTypes();
            typeSet.add(typeStr);
        }

        // split list into separate type name and duration fields
        Set<String> namesSet = new HashSet<String>();
        Set<String> durationsSet = new HashSet<String>();
        // Duplicate names and durations merge in the sets. For example, "A,60" and "A,60,2" yield
        // one name "A" and one duration "60". Each duration is normalised to a decimal string
        // through parseSecondsField.
        for (String text : typeSet)
            if (text != null) {
                String[] parts = text.split(",");
                namesSet.add(parts[0]);
                durationsSet.add(Long.toString(DisplayUtils.parseSecondsField(text)));
            }

        // display the lists
        showNameList(namesSet);
        showTimeList(durationsSet);
    }

    private void showAddTaskDialog() {
        AddTaskDialogFragment dialog = new AddTaskDialogFragment();
        dialog.show(getFragmentManager(), "");
    }

    private void saveTypes(Set<String> strings) {
        // The set passed in is changed by adding the defaults. apply writes to storage
        // asynchronously.
        strings.addAll(DEFAULT_TYPES);
        getSharedPreferences(AppPrefs.typePrefsName, MODE_PRIVATE).edit().putStringSet("types", strings).apply();
    }

    private Set<String> loadTypes() {
        // copy, the set returned by the preferences must not be modified
        return(new HashSet<String>(getSharedPreferences(AppPrefs.typePrefsName, MODE_PRIVATE).getStringSet("types", new HashSet<String>(DEFAULT_TYPES))));
    }

    /**
     * Holds durations as whole-second strings. Each row shows minutes rounded to one decimal and a
     * formatted duration. The chosen value is tracked in selectedItem, separately from the
     * ListView's own selection.
     */
    private class TimeAdapter extends ArrayAdapter<String> {
        private LayoutInflater inflater;
        private int layoutId;
        private ListView listView;
        private String selectedItem;

        public TimeAdapter(Context context, int resourceId, ArrayList<String> objects, ListView listView){
            super(context, resourceId, objects);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layoutId = resourceId;
            this.listView = listView;
        }

        public String getSelected() {
            return (selectedItem);
        }

        public void selectItem(int position) {
            setSelected(getItem(position));
        }

        public void setSelected(String name) {
            int position = getPosition(name);
            // The list is scrolled and checked only when the value is present and not already at
            // the ListView's selected position. selectedItem is recorded even when the value is
            // not found, so getPosition on getSelected can return -1.
            if (-1 != position && position != listView.getSelectedItemPosition()) {
                listView.setSelection(position);
                listView.setItemChecked(position, true);
            }
            selectedItem = name;
        }

        public void replaceItems(List<String> items) {
            clear();
            addAll(items);
            notifyDataSetChanged();
        }

        @Override public long getItemId(int position) {
            // Ids come from String.hashCode, so equal strings always share an id, and different
            // strings may also collide.
            return (getItem(position).hashCode());
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null)
                view = inflater.inflate(layoutId, parent, false);

            TextView minutesField = (TextView) view.findViewById(R.id.decimal);
            TextView secondsField = (TextView) view.findViewById(R.id.seconds);

            // Every item must be a plain integer string. showTimeList and onAddTask supply
            // Long.toString values.
            Integer seconds = Integer.parseInt(getItem(position));
            // Rounds to tenths of a minute. For example, 540 s gives 90 / 10 = 9.0, and 95 s gives
            // 1.583 × 10 = 15.83, which rounds to 16 and then 1.6.
            double duration = Math.round((double) seconds / 60 * 10) / 10.0;
            long durationMs = seconds * 1000;
            minutesField.setText(DisplayUtils.formatOneDecimal(duration));
            secondsField.setText(DisplayUtils.formatDuration(durationMs));

            return (view);
        }
    }

    /**
     * Uses the same selection logic as TimeAdapter, but each row shows the raw name.
     */
    private class NameAdapter extends ArrayAdapter<String> {
        private LayoutInflater inflater;
        private int layoutId;
        private ListView listView;
        private String selectedItem;

        public NameAdapter(Context context, int resourceId, ArrayList<String> objects, ListView listView){
            super(context, resourceId, objects);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layoutId = resourceId;
            this.listView = listView;
        }

        public String getSelected() {
            return (selectedItem);
        }

        public void selectItem(int position) {
            setSelected(getItem(position));
        }

        public void setSelected(String name) {
            int position = getPosition(name);
            if (-1 != position && position != listView.getSelectedItemPosition()) {
                listView.setSelection(position);
                listView.setItemChecked(position, true);
            }
            selectedItem = name;
        }

        public void replaceItems(List<String> items) {
            clear();
            addAll(items);
            notifyDataSetChanged();
        }

        @Override public long getItemId(int position) {
            return(getItem(position).hashCode());
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null)
                view = inflater.inflate(layoutId, parent, false);

            TextView textField = (TextView) view.findViewById(R.id.name);
            textField.setText(getItem(position));

            return (view);
        }
    }

    /**
     * A raw Comparator that parses both items as Integer, giving "95" < "180" < "540". A
     * non-numeric item throws NumberFormatException.
     */
    public class NumericComparator implements Comparator {
        public int compareNumeric(String numberA, String numberB) {
            Integer a = Integer.parseInt(numberA);
            Integer b = Integer.parseInt(numberB);
            return(a.compareTo(b));
        }

        @Override public int compare(Object a, Object b) {
            return(compareNumeric((String) a, (String) b));
        }
    }

    /**
     * String.compareTo orders by UTF-16 code unit, matching the Collections.sort in showNameList,
     * so names added in onAddTask keep the same order.
     */
    public class TextComparator implements Comparator {
        public int compareText(String a, String b) {
            return(a.compareTo(b));
        }

        @Override public int compare(Object a, Object b) {
            return(compareText((String) a, (String) b));
        }
    }
}
