/*
 * Shows one card per distinct type in a session, merging types that share a display name. The
 * session and its status come from the newInstance arguments or saved state and are saved back
 * under the same keys. When the outer period changes, setPeriod finds the session with the same id
 * in the new day and reloads the TypeAdapter. The adapter regroups the types, sorts them by name
 * and binds each group through bindCombinedType. The status is used here only to decide whether
 * the delete menu item is shown.
 */
package com.welmerix.rateraide.summary;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.welmerix.rateraide.R;
import com.welmerix.rateraide.model.CombinedType;
import com.welmerix.rateraide.model.Day;
import com.welmerix.rateraide.model.Period;
import com.welmerix.rateraide.model.Session;
import com.welmerix.rateraide.model.Type;
import com.welmerix.rateraide.util.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionFragment extends SummaryFragment {

    /**
     * Session being shown; getPeriod, setPeriod and the adapter all read it, so it must be
     * non-null once onCreate has run.
     */
    private Session session;
    private Session.Status sessionState;

    private TypeAdapter adapter;

    public static SessionFragment newInstance(final Session session, final Session.Status status) {
        final SessionFragment fragment = new SessionFragment();
        final Bundle bundle = new Bundle();
        bundle.putParcelable("Session", session);
        bundle.putInt("SessionState", status.ordinal());
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public Period getPeriod() {
        // Wraps the session's start in a new Day on each call instead of returning a stored
        // period.
        return new Day(TimeUtils.fromDate(session.getStart()));
    }

    @Override
    public void setPeriod(final Period period) {
        // Ignored before onCreateView and for periods that are not a Day.
        if (adapter != null && period instanceof Day) {
            final Day day = (Day) period;
            final String id = session.getSessionId();
            Session newSession = null;
            final List<Session> sessions = day.getSessions(false);
            // Compare the IDs to find the new session
            for (int i=0; i < sessions.size(); i++) {
               if (sessions.get(i).getSessionId().equals(id)) {
                   newSession = sessions.get(i);
                   break;
               }
            }
            // When the day does not contain this session, the current session is kept unchanged.
            if (newSession == null) return;

            setSession(newSession);
        }
    }

    /**
     * Needs the adapter, so it only works after onCreateView; sessionState is left as it was.
     */
    public void setSession(final Session session) {
        this.session = session;
        adapter.reload();
    }

    @Override
    public void onDataChanged() {
        super.onDataChanged();
        adapter.notifyDataSetChanged();
    }

    public Session getSession() {
        return session;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            session = savedInstanceState.getParcelable("Session");
            // The status is stored as its ordinal and turned back through values(), so the enum
            // order must stay the same between saving and restoring.
            sessionState = Session.Status.values()[savedInstanceState.getInt("SessionState")];
        } else if (getArguments() != null) {
            session = getArguments().getParcelable("Session");
            sessionState = Session.Status.values()[getArguments().getInt("SessionState")];
        }

        // Without this the fragment would not receive onCreateOptionsMenu for the session menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_session, menu);

        final MenuItem delete = menu.findItem(R.id.action_delete);
        // Delete is hidden only while the session is active; any other status shows it.
        delete.setVisible(Session.Status.ACTIVE != sessionState);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        adapter = new TypeAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        // Add an item decorator to add the spacing
        recyclerView.addItemDecoration(new SpacingDecoration());


        return view;
    }

    @Override
    public void onSaveInstanceState (final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putParcelable("Session", session);
        bundle.putInt("SessionState", sessionState.ordinal());
    }

    private class TypeAdapter extends RecyclerView.Adapter {

        /**
         * Distinct display names in sorted order; adapter positions index into this list.
         */
        final List<String> typeNames = new ArrayList<>();
        /**
         * Merged type for each display name, kept in step with typeNames.
         */
        final Map<String, CombinedType> combinedTypes = new HashMap<>();

        private final Context context;

        public TypeAdapter(final Context context) {
            setHasStableIds(true);
            this.context = context;
            reload();
        }

        /**
         * Groups the session's types by display name: the first type with a name creates a
         * CombinedType and later ones merge into it. Example: types named B, A, B give typeNames
         * [A, B], with B holding both B entries.
         */
        public void reload() {
            typeNames.clear();
            combinedTypes.clear();

            for (final Type type : session.getTypes()) {
                final String typeName = type.getDisplayName();
                if (!typeNames.contains(typeName)) {
                    typeNames.add(typeName);
                    final CombinedType combinedType = new CombinedType(type);
                    combinedTypes.put(typeName, combinedType);
                } else {
                    combinedTypes.get(typeName).merge(type);
                }
            }

            // Uses natural String order, so the sort is case-sensitive and uppercase names come
            // before lowercase ones.
            Collections.sort(typeNames);
            super.notifyDataSetChanged();
        }

        @Override
        public long getItemId(final int position) {
            // The id is the hash of the name, so a group keeps its id across reloads.
            return typeNames.get(position).hashCode();
        }

        @Override
        public int getItemCount() {
            return typeNames.size();
        }

        @Override
        public TypeCardHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            return createCardHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            bindCard((TypeCardHolder) holder, position);
        }

        public TypeCardHolder createCardHolder(final ViewGroup parent, final int viewType) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.summary_card, parent, false);
            return new TypeCardHolder(view);
        }

        public void bindCard(final TypeCardHolder holder, final int position) {
            final String typeName = typeNames.get(position);
            final CombinedType combinedType = combinedTypes.get(typeName);
            // The session is passed along with the merged type.
            bindCombinedType(context, holder.rootLayout, typeName, combinedType, session);
        }

        protected class TypeCardHolder extends RecyclerView.ViewHolder {

            public final LinearLayout rootLayout;

            public TypeCardHolder(final View view) {
                super(view);
                rootLayout = (LinearLayout) view.findViewById(R.id.root_layout);
            }
        }
    }
}
