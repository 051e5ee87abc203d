/*
 * Shows the sessions of one Day as summary cards and marks the selected session as active.
 * onCreate takes the Day from saved state or from the arguments. onCreateView builds the adapter
 * from that Day. setPeriod swaps in another Day and reloads the list. Each card is filled by the
 * inherited bindSession.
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

import java.util.List;

public class DayFragment extends SummaryFragment {

	private SessionAdapter adapter;
	private Session session;
	private Day day;

	public DayFragment() {
	}

	public static DayFragment newInstance(Day day) {
		DayFragment frag = new DayFragment();
		Bundle args = new Bundle();
		// The "Day" key is shared by onCreate and onSaveInstanceState, so all three must use the
		// same name.
		args.putParcelable("Day", day);
		frag.setArguments(args);
		return frag;
	}
	
	/**
	 * Does nothing before the view exists, and nothing for a Period that is not a Day. setPeriod
	 * passes null, which clears the highlighted session.
	 */
	private void updateSelection(Period period, Session selectedSession) {
		if (null != adapter) {
			if (period instanceof Day) {
				session = selectedSession;
				day = (Day)period;
				adapter.reloadSessions();
			}
		}
	}
	
	@Override
	public Period getPeriod() {
		return day;
	}
	
	@Override
	public void setPeriod(Period period) {
		updateSelection(period, null);
	}
	
	@Override
	public void onDataChanged() {
		super.onDataChanged();
		// Depends on onCreateView having run, since the adapter is only created there.
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state wins over the arguments, so a Day set through setPeriod survives recreation
		// instead of reverting to the one given to newInstance.
		if (savedInstanceState != null) {
			day = savedInstanceState.getParcelable("Day");
		}
		else if (getArguments() != null) {
			day = getArguments().getParcelable("Day");
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_period, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View result = super.onCreateView(inflater, parent, savedInstanceState);
		
		// The adapter reads day in its constructor, so onCreate must already have set it.
		adapter = new SessionAdapter(getActivity());
		recyclerView.setAdapter(adapter);
		recyclerView.addItemDecoration(new SpacingDecoration());
		
		return result;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putParcelable("Day", day);
	}

	private class SessionAdapter extends RecyclerView.Adapter<SessionAdapter.SessionViewHolder> {

		protected class SessionViewHolder extends RecyclerView.ViewHolder {
			public final LinearLayout rootLayout;

			public SessionViewHolder(View itemView) {
				super(itemView);
				rootLayout = (LinearLayout) itemView.findViewById(R.id.root_layout);

			}
		}
		
		private List<Session> sessions;
		private final Context context;

		public SessionAdapter(Context context) {
			this.context = context;
			// Stable ids let RecyclerView match rows across reloads. Each id is the hashCode of
			// the session id widened to long, so two ids with equal hashes would share a row id.
			this.setHasStableIds(true);
			reloadSessions();
		}

		public void reloadSessions() {
			// The whole list is replaced and every row is redrawn.
			sessions = day.getSessions(true);
			super.notifyDataSetChanged();
		}
		
		@Override
		public long getItemId(int position) {
			Session session = sessions.get(position);
			return session.getSessionId().hashCode();
		}

		@Override
		public SessionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View v = inflater.inflate(R.layout.summary_card, parent, false);
			return new SessionViewHolder(v);
		}

		@Override
		public void onBindViewHolder(SessionViewHolder holder, int position) {
			Session session;
			Session.Status sessionStatus;
			
			session = sessions.get(position);
			// A row is ACTIVE only when its session id equals that of the fragment's selected
			// session. With nothing selected, every row is INACTIVE.
			sessionStatus = Session.Status.INACTIVE;
			if (DayFragment.this.session != null) {
				if (DayFragment.this.session.getSessionId().equals(session.getSessionId())) { 
					sessionStatus = Session.Status.ACTIVE;
				}
			}
			bindSession(context, holder.rootLayout, session, sessionStatus);
		}

		@Override
		public int getItemCount() {
			return sessions.size();
		}
	}
}
