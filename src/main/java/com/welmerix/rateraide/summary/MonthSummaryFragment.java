/*
 * Lists one card per week of a month. The month comes from the newInstance arguments or, after
 * recreation, from saved state, and onSaveInstanceState writes it back under the same key.
 * MonthAdapter reads the weeks from the month on each reload and binds each week card together
 * with its month through the inherited bindWeek. setPeriod replaces the month and reloads only
 * after onCreateView has built the adapter.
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
import com.welmerix.rateraide.model.Month;
import com.welmerix.rateraide.model.Period;
import com.welmerix.rateraide.model.Week;

import java.util.List;

public class MonthSummaryFragment extends SummaryFragment {

    /**
     * Month being summarised; onCreate must set it before onCreateView, because the adapter's
     * constructor reads it.
     */
    private Month month;

    private MonthAdapter monthAdapter;

    public static MonthSummaryFragment newInstance(final Month month) {
        final MonthSummaryFragment fragment = new MonthSummaryFragment();
        final Bundle bundle = new Bundle();
        bundle.putParcelable("Month", month);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public Period getPeriod() {
        return month;
    }

    @Override
    public void setPeriod(final Period period) {
        // Before onCreateView the adapter is null, so the call is dropped and the month is not
        // stored; periods that are not a Month are dropped too.
        if (monthAdapter != null && period instanceof Month) {
            month = (Month) period;
            monthAdapter.reload();
        }
    }

    @Override
    public void onDataChanged() {
        super.onDataChanged();
        // monthAdapter is created in onCreateView, so this must only be called after the view
        // exists.
        monthAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state is preferred so that a month set through setPeriod after creation is kept
        // across recreation.
        if (savedInstanceState != null) {
            month = savedInstanceState.getParcelable("Month");
        }
        else if (getArguments() != null) {
            month = getArguments().getParcelable("Month");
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
        // Adds the shared period menu before the superclass sees the menu.
        inflater.inflate(R.menu.fragment_period, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        // The adapter is built for each view, and its constructor calls reload, taking the weeks
        // from month at that moment.
        monthAdapter = new MonthAdapter(getActivity());
        recyclerView.setAdapter(monthAdapter);

        // Add an item decorator to add the spacing
        recyclerView.addItemDecoration(new SpacingDecoration());

        return view;
    }

    @Override
    public void onSaveInstanceState (final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putParcelable("Month", month);
    }

    private class MonthAdapter extends RecyclerView.Adapter {

        private List<Week> weeks;
        private final Context context;

        public MonthAdapter(final Context context) {
            setHasStableIds(true);
            this.context = context;
            reload();
        }

        public void reload() {
            // Replaces the list with getWeeks(true) and redraws every card; no diffing is done.
            weeks = month.getWeeks(true);
            super.notifyDataSetChanged();
        }

        @Override
        public long getItemId(final int position) {
            // Ids come from the hash of the week title, so a week keeps its id across reloads
            // while its title is unchanged.
            return weeks.get(position).getTitle().hashCode();
        }

        @Override
        public int getItemCount() {
            return weeks.size();
        }

        @Override
        public MonthCardHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            return createCardHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            bindCard((MonthCardHolder) holder, position);
        }

        public MonthCardHolder createCardHolder(final ViewGroup parent, final int viewType) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.summary_card, parent, false);
            return new MonthCardHolder(view);
        }

        public void bindCard(final MonthCardHolder holder, final int position) {
            // Each card gets the week and the enclosing month.
            final Week week = weeks.get(position);
            bindWeek(context, holder.rootLayout, week, month);
        }

        protected class MonthCardHolder extends RecyclerView.ViewHolder {

            public final LinearLayout rootLayout;

            public MonthCardHolder(final View view) {
                super(view);
                rootLayout = (LinearLayout) view.findViewById(R.id.root_layout);
            }
        }
    }
}
