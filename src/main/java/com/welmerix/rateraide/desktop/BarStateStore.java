/*
 * Keeps one task's bar state and boolean flags in a private preferences file, tied to the task id
 * stored under "taskId". Each write compares that stored id with the caller's id. On a mismatch it
 * clears every entry and records the new id before adding its value, so data from an earlier task
 * is dropped. Reads return null or false when the ids differ or the stored JSON cannot be parsed.
 * clearAll empties the whole file.
 */
package com.welmerix.rateraide.desktop;

import android.content.Context;
import android.content.SharedPreferences;

import com.welmerix.rateraide.querybar.BarState;
import com.welmerix.rateraide.util.AppPrefs;

import org.json.JSONException;
import org.json.JSONObject;

public class BarStateStore
{

    public static BarState loadBarState(final String task_id, final Context context)
    {
        final SharedPreferences preferences = context.getSharedPreferences(AppPrefs.taskStatePrefsName, Context.MODE_PRIVATE);

        // A value is returned only when the stored id equals task_id and a bar state has been
        // written for it.
        if (task_id.equals(preferences.getString("taskId", "")) && preferences.contains("barState"))
        {
            try
            {
                final String json = preferences.getString("barState", "");
                final JSONObject jsonObject = new JSONObject(json);

                // A parse failure falls through to the null return, so callers see corrupt data
                // the same as no data.
                return new BarState(jsonObject);
            }
            catch (JSONException e)
            {
                // Intentionally empty
            }
        }

        return null;
    }

    public static void clearAll(final Context context)
    {
        // commit writes synchronously, unlike the apply calls in the save methods.
        context.getSharedPreferences(AppPrefs.taskStatePrefsName, Context.MODE_PRIVATE).edit().clear().commit();
    }

    public static void saveBarState(final BarState bar_state, final String task_id, final Context context)
    {
        final SharedPreferences preferences = context.getSharedPreferences(AppPrefs.taskStatePrefsName, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();

        // Example: stored id "A", save for "B". The clear removes A's bar state and flags, then
        // "B" and the new state are put, all in one editor. The clear is applied before the puts.
        if (!task_id.equals(preferences.getString("taskId", "")))
        {
            editor.clear();
            editor.putString("taskId", task_id);
        }

        editor.putString("barState", bar_state.toJson().toString());
        editor.apply();
    }

    public static boolean getFlag(final String key, final String task_id, final Context context)
    {
        final SharedPreferences preferences = context.getSharedPreferences(AppPrefs.taskStatePrefsName, Context.MODE_PRIVATE);

        if (task_id.equals(preferences.getString("taskId", "")))
        {
            // An unset flag reads as false.
            return preferences.getBoolean(key, false);
        }

        return false;
    }

    public static void setFlag(final String key, final String task_id, final Context context)
    {
        final SharedPreferences preferences = context.getSharedPreferences(AppPrefs.taskStatePrefsName, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();

        if (!task_id.equals(preferences.getString("taskId", "")))
        {
            editor.clear();
            editor.putString("taskId", task_id);
        }

        // Flags can only be turned on here. They go back to false only when a different task id is
        // saved or clearAll runs.
        editor.putBoolean(key, true);
        editor.apply();
    }
}
