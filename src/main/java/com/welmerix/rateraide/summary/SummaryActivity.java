/*
 * Hosts one summary fragment at a time, for a month, week, day or single session, and keeps the
 * toolbar title and subtitle in step with it. onCreate picks the first fragment from the launching
 * intent's "period" or "session" extra. Drill-downs replace it under the same "summary" tag and
 * push onto the back stack, which up and back then pop. Each fragment reports itself through
 * onSummaryFragmentAttached, which sets the fragment field that most other methods read. Backward
 * and forward menu items shift the current period by one.
 */
package com.welmerix.rateraide.summary;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmerix.rateraide.BaseTimerActivity;
import com.welmerix.rateraide.R;
import com.welmerix.rateraide.model.Day;
import com.welmerix.rateraide.model.Month;
import com.welmerix.rateraide.model.Period;
import com.welmerix.rateraide.model.Session;
import com.welmerix.rateraide.model.Task;
import com.welmerix.rateraide.model.Week;
import com.welmerix.rateraide.util.TimeUtils;
import com.welmerix.rateraide.util.DisplayUtils;

import java.util.List;

public class SummaryActivity extends BaseTimerActivity implements SummaryFragment.SummaryListener {
	
	private SummaryFragment fragment;
	private Toolbar toolbar;
	private TextView titleView, subtitleView;
	private Period pendingPeriod = null;
	
	/**
	 * popBackStackImmediate runs synchronously, so the previous fragment is already back when this
	 * returns. It returns false on an empty stack so callers can fall back to finishing.
	 */
	private boolean popBackStack() {
		boolean result;
		FragmentManager fragmentManager;
		fragmentManager = getFragmentManager();
		
		result = false;
		if ((fragmentManager.getBackStackEntryCount() > 0)) {
			fragmentManager.popBackStackImmediate();
			result = true;
		}
		return result;
	}
	
	/**
	 * Builds the toolbar text from the current fragment. A session shows its name with its rounded
	 * duration and task count; a period shows its title and a count summary. A null title or
	 * subtitle leaves the old text in place.
	 */
	private void updateTitles() {
		String title, subTitle;
		Period period;
		
		title = null;
		subTitle = null;
		period = null;
		if (fragment instanceof SessionFragment) {
			Session session;
			session = ((SessionFragment)fragment).getSession();
			if (null != session) {
				title = session.getName();
				subTitle = DisplayUtils.formatDurationRounded(session.getDuration(), false).toLowerCase() + ", " + 
						DisplayUtils.formatCount(session.getTotalEarnings(), "task").toLowerCase();	
			}
			
		}
		else {
			period = fragment.getPeriod();
			if (period instanceof Day) {
				int n;
				long duration;
				StringBuilder sb = new StringBuilder();
				n = period.getSessionCount();
				// The day subtitle joins the rounded duration, the session count and the task
				// count with commas, each lowercased. The duration is left out when it rounds to
				// zero minutes, and the task count when it is zero.
				if (n > 0) {
					duration = period.getTotal();
					if (TimeUtils.roundToNearestMinute(duration) > 0) {
						sb.append(DisplayUtils.formatDurationRounded(duration, false));
						sb.append(", ");
					}
					sb.append(DisplayUtils.formatCount(n, "session").toLowerCase());
					n = ((Day)period).getCount();
					if (n > 0) {
						sb.append(", ");
						sb.append(DisplayUtils.formatCount(n, "task").toLowerCase());
					}
				}
				else {
					sb.append("No sessions");
				}
				subTitle = sb.toString();
				title = period.getTitle();
			}
			else if (period instanceof Week) {
				int n;
				long duration;
				StringBuilder sb = new StringBuilder();
				// Week subtitles count days, then sessions. A week with no days gets fixed text
				// instead.
				n = ((Week)period).getDayCount();
				if (n > 0) {
					duration = period.getTotal();
					if (TimeUtils.roundToNearestMinute(duration) > 0) {
						sb.append(DisplayUtils.formatDurationRounded(duration, false));
						sb.append(", ");
					}
					sb.append(DisplayUtils.formatCount(n, "day").toLowerCase());
					n = period.getSessionCount();
					if (n > 0) {
						sb.append(", ");
						sb.append(DisplayUtils.formatCount(n, "session").toLowerCase());
					}
				}
				else {
					sb.append("No days worked");
				}
				subTitle = sb.toString();
				title = period.getTitle();
			}
			else if (period instanceof Month) {
				List<Week> weeks;
				int n;
				long duration;
				
				StringBuilder sb = new StringBuilder();
				// Month subtitles count the weeks returned by getWeeks(false), then the days.
				weeks = ((Month)period).getWeeks(false);
				n = weeks.size();
				if (n > 0) {
					duration = period.getTotal();
					if (TimeUtils.roundToNearestMinute(duration) > 0) {
						sb.append(DisplayUtils.formatDurationRounded(duration, false));
						sb.append(", ");
					}
					sb.append(DisplayUtils.formatCount(n, "week").toLowerCase());
					n = ((Month)period).getDayCount();
					if (n > 0) {
						sb.append(", ");
						sb.append(DisplayUtils.formatCount(n, "day").toLowerCase());
					}
				}
				else {
					sb.append("No weeks worked");
				}
				subTitle = sb.toString();
				title = period.getTitle();
			}
			// When the period reports isDirty() as false, the summary just built is replaced by
			// the loading label; the title is kept.
			if (!period.isDirty()) {
				subTitle = getString(R.string.label_loading);
			}
		}
		if (title != null) {
			titleView.setText(title);
		}
		if (subTitle != null) {
			subtitleView.setText(subTitle);
		}
	}
	
	/**
	 * Passes the period on only when the fragment type matches, so a Week handed to a day fragment
	 * is dropped. A Day is also accepted by a session fragment. Titles are refreshed in every
	 * case.
	 */
	private void applyPeriod(Period period) {
		if (period instanceof Month) {
			if (fragment instanceof MonthSummaryFragment) {
				fragment.setPeriod(period);
			}
		} 
		else if (period instanceof Week) {
			if (fragment instanceof WeekFragment) {
				fragment.setPeriod(period);
			}
		}
		else if (period instanceof Day) {
			if (fragment instanceof DayFragment) {
				fragment.setPeriod(period);
			}
			else if (fragment instanceof SessionFragment) {
				fragment.setPeriod(period);
			}
		}
		updateTitles();
	}
	
	@Override
	public void onSummaryClosed() {
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Period period;
		Session session;
		FragmentManager fm;
		SummaryFragment summaryFragment;
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_summary);
		
		toolbar = (Toolbar)findViewById(R.id.ra_toolbar);
		titleView = (TextView)findViewById(R.id.title_field);
		subtitleView = (TextView)findViewById(R.id.subtitle_field);
		
		setSupportActionBar(toolbar);
		fm = getFragmentManager();
		summaryFragment = null;
		
		if (savedInstanceState == null) {
			// Only a fresh launch reads the extras. A period takes precedence over a session, and
			// when neither applies no fragment is added. The fragment field is set later, by
			// onSummaryFragmentAttached.
			period = getIntent().getExtras().getParcelable("period");
			session = getIntent().getExtras().getParcelable("session");
			if (period instanceof Month) {
				summaryFragment = MonthSummaryFragment.newInstance((Month)period);
			}
			else if (period instanceof Week) {
				summaryFragment = WeekFragment.newInstance((Week)period);
			}
			else if (period instanceof Day) {
				summaryFragment = DayFragment.newInstance((Day)period);
			}
			else if (null != session) {
				Session.Status status = getStatus(session);
				summaryFragment = SessionFragment.newInstance(session, status);
			}
			
			if (summaryFragment != null) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.add(R.id.fragment_container, summaryFragment, "summary");
				ft.commit();
			}
		} else {
			// After recreation the system restores the fragment itself, so it is only looked up by
			// tag to reset the field.
			fragment = (SummaryFragment)fm.findFragmentByTag("summary");
			fragment.setHasOptionsMenu(true);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_summary, menu);
		// The up arrow appears only when a drilled-down fragment sits on the back stack.
		getSupportActionBar().setDisplayHomeAsUpEnabled((getFragmentManager().getBackStackEntryCount() > 0));
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id;
		Period period;
		boolean result;
		
		id = item.getItemId(); 
		result = true;
		period = fragment.getPeriod();
		
		if (android.R.id.home == id) {
			if (!popBackStack()) {
				finish();
			}
		}
		else if (R.id.action_finish == id) {
			finish();
		}
		else if (R.id.action_delete == id) {
			confirmDeleteSession();
			result = super.onOptionsItemSelected(item);
		}
		else {
			if (R.id.action_backward == id) {
				// Stepping swaps the period inside the current fragment rather than pushing a new
				// one, so back does not undo a step.
				applyPeriod(period.offsetBy(-1));
				refreshTimerState();
			}
			else if (R.id.action_forward == id) {
				applyPeriod(period.offsetBy(1));
				refreshTimerState();
			}
			else {
				result = super.onOptionsItemSelected(item);
			}
		}
		return result;
	}
	
	@Override
	public void onBackPressed() {
		if (!popBackStack()) {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onSummaryFragmentAttached(Fragment frag) {
		// Apart from restoration in onCreate, this is the only place the fragment field is set.
		// Each new fragment therefore refreshes menus, titles and session state as it attaches.
		fragment = (SummaryFragment)frag;
		fragment.setHasOptionsMenu(true);
		updateTitles();
		onSessionsChanged();
	}
	
	@Override
	public void onSummaryRefreshed() { }
	
	@Override
	public void onPeriodSelected(Period period) {
		SummaryFragment summaryFragment;
		summaryFragment = null;
		if (period instanceof Month) {
			// A new fragment is pushed only when the type changes. Selecting a period of the type
			// already shown just updates the current fragment.
			if (!(fragment instanceof MonthSummaryFragment)) {
				summaryFragment = MonthSummaryFragment.newInstance((Month)period);
			}
		}
		else if (period instanceof Week) {
			if (!(fragment instanceof WeekFragment)) {
				summaryFragment = WeekFragment.newInstance((Week)period);
			}
		}
		else if (period instanceof Day) {
			if (!(fragment instanceof DayFragment)) {
				summaryFragment = DayFragment.newInstance((Day)period);
			}
		}
		if (null != summaryFragment) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			// Replacing under the same "summary" tag keeps the lookup in onCreate working after
			// recreation. commit is asynchronous, so applyPeriod below still sees the previous
			// fragment, and the new one gets its period from newInstance.
			ft.replace(R.id.fragment_container, summaryFragment, "summary");
			ft.addToBackStack(null);
			ft.commit();
		}
		applyPeriod(period);
	}
	
	@Override
	public void onPeriodChanged(Period period) {
		// Updates for any period other than the shown or pending one are ignored. While the timer
		// is active, the active session goes to period.updateSession before the period is applied.
		if ((period != null) && (period.equals(fragment.getPeriod()) || (pendingPeriod != null && period.equals(pendingPeriod)))) {
			if (this.isActive()) {
				period.updateSession(getActiveSession());
			}
			applyPeriod(period);
		}
	}
	
	@Override
	public void onSessionSelected(Session session) {
		SessionFragment sessionFragment;
		sessionFragment = null;
		
		// A session fragment is pushed only when a session is not already shown. It is marked
		// ACTIVE when its id matches the running session's id.
		if (!(fragment instanceof SessionFragment)) {
			Session.Status status = Session.Status.INACTIVE;
			if (isActive()) {
				if (getActiveSession().getSessionId().equals(session.getSessionId())) {
					status = Session.Status.ACTIVE;
				}
			}
			sessionFragment = SessionFragment.newInstance(session, status);
		}
		if (null != sessionFragment) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.fragment_container, sessionFragment, "summary");
			ft.addToBackStack(null);
			ft.commit();
		}
	}
	
	@Override
	public void onSessionDeleted(Session session) { }
	
	@Override
	public void onSessionUpdated(Session session) {
		fragment.onDataChanged();
		updateTitles();
	}
	
	@Override
	public void onSessionSelected(Session session, boolean refresh) { }
	
	@Override
	public void onTitleChanged(String title) { }
	
	@Override
	public Period getCurrentPeriod() {
		// pendingPeriod takes precedence over the fragment's period; the result is null when
		// neither exists.
		Period result = null;
		if (pendingPeriod != null) {
			result = pendingPeriod;
		} 
		else if (fragment != null) {
			result = fragment.getPeriod();
		}
		return result;
	}
	
	@Override
	public void onTaskSelected(Task task) { }
	
	/**
	 * Forces the toolbar to the theme's action bar height. This runs on resume, on configuration
	 * change and on focus gain because that height can change with orientation.
	 */
	private void updateToolbarHeight() {
		int height;
		TypedValue typedValue;
		ViewGroup.LayoutParams params;
		if (toolbar != null) {
			// make sure the header view is the same height as the action bar
			typedValue = new TypedValue();
			// If the theme does not resolve actionBarSize, the toolbar keeps its current size.
			if (getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
				height = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
				toolbar.setMinimumHeight(height);
				params = toolbar.getLayoutParams();
				params.height = height;
				toolbar.setLayoutParams(params);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		updateToolbarHeight();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateToolbarHeight();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	    if (hasFocus) {
	    	updateToolbarHeight();
	    }
	}
	
	private void confirmDeleteSession() {
		if (fragment instanceof SessionFragment) {
			final Session session = ((SessionFragment)fragment).getSession();
			
			(new AlertDialog.Builder(this))
				.setTitle("Delete Session?")
				.setMessage("Are you sure you want to delete this session?")
				.setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
				    	// With a fragment on the back stack, the session fragment is popped and
				    	// deleteSession runs here. At the root, the session goes back to the
				    	// caller under "sessionToDelete" with RESULT_CANCELED, and the activity
				    	// closes.
				    	if (popBackStack()) {
				    		deleteSession(session);
				    	}
				    	else {
				    		Intent result = new Intent();
				        	result.putExtra("sessionToDelete", session);
				        	setResult(RESULT_CANCELED, result);
				        	finish();
				    	}
				    }
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				    // Cancel only dismisses the dialog.
				    public void onClick(DialogInterface dialog, int whichButton) { 
				    }
				})
				.create()
				.show();
		}
		
	}
}
