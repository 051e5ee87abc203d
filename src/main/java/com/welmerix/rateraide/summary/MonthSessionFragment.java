/*
 * Shows a list of summary cards for a month: an optional card for an active session first, then
 * today, the current week and the whole month. The month, session and session status come from the
 * newInstance arguments. onCreate restores them, preferring saved state, and onSaveInstanceState
 * writes them back under the same three keys. The inner PeriodAdapter builds its period list from
 * the month on each reload, shifts positions by one when a session is present, and hands each card
 * to the inherited bind methods. The setters and setLoading only work once onCreateView has
 * created the adapter and loading view.
 */
package com.welmerix.rateraide.summary;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmerix.rateraide.R;
import com.welmerix.rateraide.model.Day;
import com.welmerix.rateraide.model.Month;
import com.welmerix.rateraide.model.Period;
import com.welmerix.rateraide.model.Session;
import com.welmerix.rateraide.model.Week;

import java.util.ArrayList;
import java.util.List;

public class MonthSessionFragment extends SummaryFragment {

    /**
     * Month whose periods are listed; the adapter reads it on every reload, so it must be set
     * before onCreateView runs.
     */
    private Month month;
    /**
     * Active session shown as the first card when non-null; null means no session card and no
     * position offset.
     */
    private Session session;
    /**
     * Passed with the session to the bind methods; bundles store it as its ordinal, so reordering
     * the Session.Status constants changes what saved state restores.
     */
    private Session.Status sessionState;

    private TextView loadingView;
    private PeriodAdapter adapter;

    public static Fragment newInstance(final Month month, final Session session, final Session.Status sessionState) {
        final MonthSessionFragment fragment = new MonthSessionFragment();
        final Bundle bundle = new Bundle();
        bundle.putParcelable("Month", month);
        bundle.putParcelable("ActiveSession", session);
        bundle.putInt("ActiveSessionState", sessionState.ordinal());
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Period getPeriod() {
        return month;
    }

    @Override
    public void setPeriod(final Period period) {
        setPeriodAndSession(period, null, Session.Status.INACTIVE);
    }

    /**
     * Does nothing until onCreateView has built the adapter, and ignores periods that are not a
     * Month, so nothing is stored in those cases; otherwise it replaces all three fields and
     * rebuilds the list.
     */
    public void setPeriodAndSession(final Period period, final Session activeSession, final Session.Status activeSessionState) {
        if (adapter != null && period instanceof Month) {
            session = activeSession;
            sessionState = activeSessionState;
            month = (Month) period;
            adapter.reload();
        }
    }

    /**
     * Swaps between the loading message and the list; loadingView is assigned in onCreateView, so
     * this must not run before then.
     */
    public void setLoading(final boolean isLoading) {
        loadingView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(isLoading ? View.GONE : View.VISIBLE);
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

        // Saved state is preferred over the arguments so that a month or session set later through
        // setPeriodAndSession survives recreation.
        if (savedInstanceState != null) {
            session = savedInstanceState.getParcelable("ActiveSession");
            sessionState = Session.Status.values()[savedInstanceState.getInt("ActiveSessionState")];
            month = savedInstanceState.getParcelable("Month");
        } else if (getArguments() != null) {
            session = getArguments().getParcelable("ActiveSession");
            sessionState = Session.Status.values()[getArguments().getInt("ActiveSessionState")];
            month = getArguments().getParcelable("Month");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        // Creating the adapter runs reload at once, which reads month, so onCreate must already
        // have restored it.
        adapter = new PeriodAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        // Add an item decorator to add the spacing
        recyclerView.addItemDecoration(new SpacingDecoration());

        loadingView = (TextView) view.findViewById(R.id.loading_message);

        return view;
    }

    @Override
    public void onSaveInstanceState (final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putParcelable("Month", month);
        bundle.putParcelable("ActiveSession", session);
        bundle.putInt("ActiveSessionState", sessionState.ordinal());
    }

    private class PeriodAdapter extends RecyclerView.Adapter {

        private List<Period> periods = new ArrayList<>();

        private Context context;

        public PeriodAdapter(final Context context) {
            setHasStableIds(true);
            this.context = context;
            reload();
        }

        /**
         * Builds a fresh list and swaps it in whole; when the month is not dirty the list stays
         * empty and only the session card, if any, is shown. The order is today, current week,
         * month, so all three present gives a list of size 3.
         */
        public void reload() {
            final List<Period> list = new ArrayList<>();
            if (month.isDirty()) {
                // Build up all the periods
                list.add(month.getToday());

                final Week currentWeek = month.getCurrentWeek();
                // Only add the currentWeek if it has at least one day
                if (currentWeek.filterDays(0, false).size() > 0) {
                    list.add(currentWeek);
                }
                // The month card is added only when getWeeks(false) returns at least one week.
                if (month.getWeeks(false).size() > 0) {
                    list.add(month);
                }
            }

            periods = list;
            super.notifyDataSetChanged();
        }

        /**
         * With a session, position 0 is the session card and later positions read periods[position
         * - 1]; any period that is neither a Week nor a Month counts as today. Example: a session
         * plus [today, week, month] gives types 3, 0, 1, 2 for positions 0 to 3.
         */
        @Override
        public int getItemViewType(final int position) {
            // 0 == Today
            // 1 == Week
            // 2 == Month
            // 3 == Session
            return (position == 0 && session != null) ? 3 : periods.get(session != null ? position-1 : position) instanceof Week ? 1 : periods.get(session != null ? position-1 : position) instanceof Month ? 2 : 0;
        }

        /**
         * Uses the view type as the id; each type appears at most once in the list, so ids stay
         * unique and stable across reloads.
         */
        @Override
        public long getItemId(final int position) {
            return getItemViewType(position);
        }

        @Override
        public int getItemCount() {
            // Adds one item for the session card on top of the periods.
            return (session != null ? 1 : 0) + periods.size();
        }

        @Override
        public PeriodCardHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            return createCardHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            bindCard((PeriodCardHolder) holder, position);
        }

        public PeriodCardHolder createCardHolder(final ViewGroup parent, final int viewType) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.summary_card, parent, false);
            return new PeriodCardHolder(view);
        }

        /**
         * Uses the same offset as getItemViewType; Day cards also receive the session and its
         * status, and week cards receive the enclosing month.
         */
        public void bindCard(final PeriodCardHolder holder, final int position) {
            if (position == 0 && session != null)
                bindSession(context, holder.rootLayout, session, sessionState);
            else {
                final int index = (session != null ? position - 1 : position);
                final Period period = periods.get(index);
                if (period instanceof Day) {
                    bindDay(context, holder.rootLayout, (Day) period, session, sessionState);
                } else if (period instanceof Week)
                    bindWeek(context, holder.rootLayout, (Week) period, month);
                else if (period instanceof Month)
                    bindMonth(context, holder.rootLayout, (Month) period);
            }
        }

        /**
         * Holds the card's root layout, which the bind methods fill.
         */
        protected class PeriodCardHolder extends RecyclerView.ViewHolder {

            public LinearLayout rootLayout;

            public PeriodCardHolder(View view) {
                super(view);
                rootLayout = (LinearLayout) view.findViewById(R.id.root_layout);
            }
        }
    }
}
