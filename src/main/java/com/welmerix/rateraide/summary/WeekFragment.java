/*
 * Lists one card per day of a week. The week comes from the newInstance arguments or saved state,
 * and onSaveInstanceState writes it back under the same key. WeekAdapter takes its days from the
 * week on each reload and binds each card with the inherited bindDay, passing the fragment's
 * session and status. setPeriod goes through applyPeriod, which resets the session fields and
 * swaps in the new week once the adapter exists.
 */
package com.welmerix.rateraide.summary;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.welmerix.rateraide.R;
import com.welmerix.rateraide.model.Day;
import com.welmerix.rateraide.model.Period;
import com.welmerix.rateraide.model.Session;
import com.welmerix.rateraide.model.Week;

import java.util.List;

public class WeekFragment extends SummaryFragment {

    /**
     * Week being listed; the adapter's constructor reads it, so onCreate must set it before
     * onCreateView.
     */
    private Week week;

    /**
     * Passed to every day card; applyPeriod sets it to null.
     */
    private Session session;
    /**
     * Starts as INACTIVE and applyPeriod sets it back to INACTIVE; it is not saved in the bundle,
     * so after recreation it is INACTIVE again.
     */
    private Session.Status sessionState = Session.Status.INACTIVE;

    private WeekAdapter adapter;

    public static WeekFragment newInstance(final Week week) {
        final WeekFragment fragment = new WeekFragment();
        final Bundle bundle = new Bundle();
        bundle.putParcelable("Week", week);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Does nothing before onCreateView or for a period that is not a Week; otherwise it clears the
     * session, sets the status to INACTIVE, stores the week and reloads.
     */
    private void applyPeriod(final Period period, final Session activeSession) {
        if (adapter != null && period instanceof Week) {
            session = null;
            sessionState = Session.Status.INACTIVE;
            week = (Week) period;
            adapter.reload();
        }
    }

    @Override
    public Period getPeriod() {
        return week;
    }

    @Override
    public void setPeriod(final Period period) {
        applyPeriod(period, null);
    }

    @Override
    public void onDataChanged() {
        super.onDataChanged();
        // Requires the adapter created in onCreateView.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Saved state is preferred so that a week set through setPeriod survives recreation.
            week = savedInstanceState.getParcelable("Week");
        } else if (getArguments() != null) {
            week = getArguments().getParcelable("Week");
        }
    }

    // Initialize the contents of the Activity's standard options menu.  You
    // should place your menu items in to <var>menu</var>.  For this method
    // to be called, you must have first called {@link #setHasOptionsMenu}.  See
    // {@link Activity#onCreateOptionsMenu(Menu) Activity.onCreateOptionsMenu}
    // for more information.
    // @param menu The options menu in which you place your items.
    //
    // @see #setHasOptionsMenu
    // @see #onPrepareOptionsMenu
    // @see #onOptionsItemSelected
    //
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Adds the shared period menu before passing the menu to the superclass.
        inflater.inflate(R.menu.fragment_period, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        // The constructor calls reload at once, reading week.
        adapter = new WeekAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        // Add an item decorator to add the spacing
        recyclerView.addItemDecoration(new SpacingDecoration());

        return view;
    }

    @Override
    public void onSaveInstanceState (final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putParcelable("Week", week);
    }

    private class WeekAdapter extends RecyclerView.Adapter {

        private final Context context;
        private List<Day> days;

        public WeekAdapter(final Context context) {
            setHasStableIds(true);
            this.context = context;
            reload();
        }

        public void reload() {
            // Rebuilds the list from filterDays(0, true) and redraws every card.
            days = week.filterDays(0, true);
            super.notifyDataSetChanged();
        }

        @Override
        public long getItemId(final int position) {
            // Ids come from the hash of each day's title, so a day keeps its id across reloads
            // while its title is unchanged.
            return days.get(position).getTitle().hashCode();
        }

        @Override
        public int getItemCount() {
            return days.size();
        }

        @Override
        public WeekCardHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            return createCardHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            bindCard((WeekCardHolder) holder, position);
        }

        public WeekCardHolder createCardHolder(final ViewGroup parent, final int viewType) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.summary_card, parent, false);
            return new WeekCardHolder(view);
        }

        public void bindCard(final WeekCardHolder holder, final int position) {
            final Day day = days.get(position);
            // Every day card gets the same session and status from the fragment.
            bindDay(context, holder.rootLayout, day, session, sessionState);
        }

        protected class WeekCardHolder extends RecyclerView.ViewHolder {

            public final LinearLayout rootLayout;

            public WeekCardHolder(final View view) {
                super(view);
                rootLayout = (LinearLayout) view.findViewById(R.id.root_layout);
            }
        }
    }
}
