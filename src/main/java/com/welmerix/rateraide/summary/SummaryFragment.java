/*
 * Fills card-shaped LinearLayouts with summaries of a session, day, week, month or combined type,
 * and hosts the vertical RecyclerView that holds those cards. Each bind method uses child 0 of the
 * card as a header and children 1..n as rows. It inflates only the children that are missing and
 * hides any left over, so one card can be rebound to data with a different row count. The describe
 * helpers build the subtitle strings, and applyDeviceIcon loads its shared drawables, tint and
 * paddings on its first call. Clicks are passed back by casting the Context given to each bind
 * method to SummaryListener.
 */
package com.welmerix.rateraide.summary;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmerix.rateraide.R;
import com.welmerix.rateraide.model.CombinedType;
import com.welmerix.rateraide.model.Day;
import com.welmerix.rateraide.model.Month;
import com.welmerix.rateraide.model.Period;
import com.welmerix.rateraide.model.Session;
import com.welmerix.rateraide.model.Task;
import com.welmerix.rateraide.model.Type;
import com.welmerix.rateraide.model.Week;
import com.welmerix.rateraide.util.AppPrefs;
import com.welmerix.rateraide.util.DisplayUtils;

import java.util.List;

public class SummaryFragment extends Fragment {
	/**
	 * Set from the Activity in onAttach and cleared in onDetach; in this class it is used only to
	 * announce the fragment in onActivityCreated.
	 */
	private SummaryListener listener;
	
	/**
	 * The icons, iconTint and both paddings stay unset until the first applyDeviceIcon call, which
	 * loads all of them together behind a single null check on monitorIcon.
	 */
	private Drawable monitorIcon;
	private Drawable androidIcon;
	private Drawable tabletIcon;
	private Drawable iphoneIcon;
	private Drawable ipadIcon;
	private ColorFilter iconTint;
	private int bottomPadding;
	private int leftPadding;
	
	/**
	 * Assigned in onCreateView, so it is null until the view exists; scrollToTop checks for that.
	 */
	protected RecyclerView recyclerView;
	
	/**
	 * An ACTIVE session has no stop time to show, so only its start date-time is used; any other
	 * status shows the start–stop range. The Context argument is not read here.
	 */
	private String describeSession(Context context, Session session, Session.Status status) {
		StringBuilder b = new StringBuilder();
		
		if ( Session.Status.ACTIVE != status )
			b.append(DisplayUtils.formatDateRange(session.getStart(), session.getStop()));
		else {
			b.append(DisplayUtils.formatDateTime(session.getStart()));
		}
		
		// A zero or negative total adds no task part. For example, 3 gives "<dates>, " followed by
		// the lowercased count, while 0 leaves only the dates.
		int earnings = session.getTotalEarnings();
		if ( earnings > 0 ) {
			b.append(", ");
			b.append(DisplayUtils.formatCount(earnings, "task").toLowerCase());
		}
		
		return b.toString();
	}
	
	/**
	 * The session count is always shown, even when it is zero. The task part comes from
	 * day.getCount() and appears only when that is positive.
	 */
	private String describeDay(Day day) {
		StringBuilder b = new StringBuilder();
		b.append(DisplayUtils.formatCount(day.getSessionCount(), "session"));
		
		int earnings = day.getCount();
		if ( earnings > 0 ) {
			b.append(", ");
			b.append(DisplayUtils.formatCount(earnings, "task").toLowerCase());
		}
		
		return b.toString();
	}
	
	/**
	 * Each part depends on the one before it: days only when weeks > 0, tasks only when sessions >
	 * 0. With zero weeks the text is the week count followed by " worked". Only the first part
	 * keeps the case formatCount gives it; later parts are lowercased.
	 */
	private String describeMonth(Month month) {
		StringBuilder b = new StringBuilder();
		int weeks = month.getWeeks(false).size();
		b.append(DisplayUtils.formatCount(weeks, "week"));
		
		if ( weeks > 0 ) {
			b.append(", ");
			b.append(DisplayUtils.formatCount(month.getDayCount(), "day").toLowerCase());
			
			int sessions = month.getSessionCount();
			if ( sessions > 0 ) {
				b.append(", ");
				b.append(DisplayUtils.formatCount(sessions, "session").toLowerCase());
				
				int earnings = month.getCount();
				if ( earnings > 0 ) {
					b.append(", ");
					b.append(DisplayUtils.formatCount(earnings, "task").toLowerCase());
				}
			}
		} else b.append(" worked");
		
		return b.toString();
	}
	
	/**
	 * Shows the type's allotted time and, only when the type holds less than the whole total, its
	 * share as a percent. For example, allotted 30 against a total of 120 gives a ratio of 0.25
	 * and adds the percent. A type equal to the total gives 1.0 and adds nothing.
	 */
	private String describeType(Type type, long totalAllotted) {
		StringBuilder b = new StringBuilder();
		b.append(DisplayUtils.formatHms(type.getAllotted())).append(" total AET");

		// The cast avoids integer division, which would make every partial share 0. If
		// totalAllotted is 0, the result is NaN or Infinity, and both fail the < 1.0 test, so no
		// percent is shown.
		double ratio = type.getAllotted() / (double)totalAllotted;
		if ( ratio < 1.0 ) {
			b.append(", ");
			b.append(DisplayUtils.formatPercent(ratio)).append(" of total");
		}
		
		return b.toString();
	}
	
	/**
	 * Every count here comes from index 0 of filterDays, getSessionCountInMonth and
	 * getEarningsInMonth; the month argument is not read. With no matching days the text reads as
	 * the day count plus " worked", and the session and task parts are skipped.
	 */
	private String describeWeek(Week week, Month month) {
		StringBuilder b = new StringBuilder();
		b.append(DisplayUtils.formatCount(week.filterDays(0, false).size(), "day"));
		
		if ( week.filterDays(0, false).size() > 0 ) {
			b.append(", ");
			b.append(DisplayUtils.formatCount(week.getSessionCountInMonth(0), "session").toLowerCase());
			
			int earnings = week.getEarningsInMonth(0);
			if ( earnings > 0 ) {
				b.append(", ");
				b.append(DisplayUtils.formatCount(earnings, "task").toLowerCase());
			}
		} else b.append(" worked");
		
		return b.toString();
	}
	
	/**
	 * Shows and tints the icon chosen by the device code and resets the title and subtitle
	 * padding. Rows are reused, so padding or visibility left by an earlier binding must be
	 * overwritten on every call.
	 */
	private void applyDeviceIcon(Context context, View result, int device) {
		// Device Icons
		if ( null == monitorIcon ) {
			monitorIcon = context.getResources().getDrawable(R.drawable.monitor);
			androidIcon = context.getResources().getDrawable(R.drawable.android_copyrighted);
			tabletIcon = context.getResources().getDrawable(R.drawable.android_tablet_copyrighted);
			iphoneIcon = context.getResources().getDrawable(R.drawable.iphone_copyrighted);
			ipadIcon = context.getResources().getDrawable(R.drawable.ipad_copyrighted);
			iconTint = new PorterDuffColorFilter(context.getResources().getColor(R.color.ra_text_normal), PorterDuff.Mode.SRC_ATOP);
			new PorterDuffColorFilter(context.getResources().getColor(R.color.ra_white), PorterDuff.Mode.SRC_ATOP);

			// Determine paddings
			int dp8 = (int)((8) * context.getResources().getDisplayMetrics().density + 0.5f);
			// Both paddings convert dp to pixels, rounded to the nearest pixel by adding 0.5
			// before truncation. At density 1.5, 8dp gives 12.5 → 12 and 3dp gives 5.0 → 5.
			int dp3 = (int)((3) * context.getResources().getDisplayMetrics().density + 0.5f);
			bottomPadding = dp3;
			leftPadding = dp8;
		}
		
		// Pick the icon by device code
		Drawable icon = null;
		// Each code listed shares one icon with the other codes in its case group. Any code not
		// listed, including 0 and negative values, gets monitorIcon.
		switch (device) {
		case 1:
		case 3:
		case 4:
			icon = androidIcon;
			break;
			
		case 2:
			icon = tabletIcon;
			break;
			
		case 8:
		case 10:
		case 11:
			icon = iphoneIcon;
			break;
			
		case 9:
			icon = ipadIcon;
			break;
			
		default:
			icon = monitorIcon;
			break;
		}
		
		// Every case assigns one of the loaded fields, so the else branch runs only if one of
		// those drawables is null. In that case the text is indented by leftPadding instead of
		// sitting beside an icon.
		if ( null != icon ) {
			result.findViewById(R.id.device_icon).setVisibility(View.VISIBLE);
			
			((ImageView)result.findViewById(R.id.device_icon)).setImageDrawable(icon);
			// mutate() gives this drawable its own state, so the color filter does not reach other
			// drawables loaded from the same resource. The same mutated instance is placed in
			// every row that uses this icon.
			icon.mutate().setColorFilter(iconTint);
			// The padding is cleared when an icon is shown because a reused row may still carry
			// leftPadding from an earlier binding without an icon.
			result.findViewById(R.id.title).setPadding(0, 0, 0, 0);
			result.findViewById(R.id.subtitle).setPadding(0, 0, 0, bottomPadding);
		} else {
			result.findViewById(R.id.device_icon).setVisibility(View.GONE);
			result.findViewById(R.id.title).setPadding(leftPadding, 0, 0, 0);
			result.findViewById(R.id.subtitle).setPadding(leftPadding, 0, 0, bottomPadding);
		}
	}
	
	/**
	 * Shows only the week's share of this month, using month.getMonthOfYear() as the index for
	 * every in-month call.
	 */
	private String describeWeekInMonth(Week week, Month month) {
		StringBuilder b = new StringBuilder();
		
		// Get our current index
		int index = month.getMonthOfYear();
		
		// Days, sessions and tasks are counted only within this month's index, so a week split across
		// months shows only its in-month part.
		b.append(DisplayUtils.formatCount(week.filterDays(index, false).size(), "day"));
		b.append(", ");
		b.append(DisplayUtils.formatCount(week.getSessionCountInMonth(index), "session").toLowerCase());
		
		int earnings = week.getEarningsInMonth(index);
		if ( earnings > 0 ) {
			b.append(", ");
			b.append(DisplayUtils.formatCount(earnings, "task"));
		}
		// The whole-week total is added only when it differs from the in-month duration, that is,
		// when the week runs past the month boundary. For example, a week with 10 hours in total
		// and 6 in this month adds the full figure followed by " total".
		long total = week.getTotal();
		if ( total != week.getDurationInMonth(index) ) {
			b.append(", ");
			b.append(DisplayUtils.formatDurationRounded(total, false));
			b.append(" total");
		}
		
		return b.toString();
	}
	
	/**
	 * Adds an 8dp inset on the left and right of every card, at the top of the first card only and
	 * at the bottom of the last card only. Gaps between neighbouring cards therefore stay zero
	 * here. getResources() is read when the decoration is created, so it must be created while the
	 * fragment is attached.
	 */
	protected class SpacingDecoration extends RecyclerView.ItemDecoration {
		private final float density = getResources().getDisplayMetrics().density;
		
		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			// There is no +0.5 here, so the value is truncated. At density 2.625, 8dp gives 21.0 →
			// 21, and at 1.5 it gives 12.
			int dp8 = (int)((8) * density);
			
			int pos = parent.getChildPosition(view);
			// Because of the else-if, a list with one item gives that item a top offset but no
			// bottom offset.
			if ( 0 == pos )
				outRect.top = dp8;
			else if ( parent.getAdapter().getItemCount()-1 == pos )
				outRect.bottom = dp8;
			
			outRect.left = dp8;
			outRect.right = dp8;
		}
	}
	
	public Period getPeriod() {
		return null;
	}
	
	public void setPeriod(Period period) {
	}
	
	/**
	 * Binds a header for the session and one row per sorted Type, or a single placeholder row when
	 * there are none. The status decides both the subtitle format and the header note.
	 */
	public void bindSession(Context context, LinearLayout parent, Session session, Session.Status status) {
		// An existing child 0 is taken to be a header inflated by an earlier bind call on the same
		// parent.
		View v = parent.getChildAt(0);
		if ( null == v ) {
			v = LayoutInflater.from(context).inflate(R.layout.summary_card_item_header, parent, false);
			parent.addView(v);
		}
		
		((TextView)v.findViewById(R.id.title)).setText(session.getName());
		((TextView)v.findViewById(R.id.duration)).setText(DisplayUtils.formatHms(session.getDuration()));
		((TextView)v.findViewById(R.id.subtitle)).setText(describeSession(context, session, status));
		((TextView)v.findViewById(R.id.speed)).setText(DisplayUtils.formatPercent(session.getAllottedRatio()));

		// ACTIVE shows "ACTIVE" and RESUMABLE shows "ENDED". Any other status shows the session's
		// own note, and the note view is hidden when that note is null.
		if ( Session.Status.ACTIVE == status ) {
			((TextView)v.findViewById(R.id.note)).setText("ACTIVE");
			v.findViewById(R.id.note).setVisibility(View.VISIBLE);
		} else if ( Session.Status.RESUMABLE == status ) {
			((TextView)v.findViewById(R.id.note)).setText("ENDED");
			v.findViewById(R.id.note).setVisibility(View.VISIBLE);
		} else {
			((TextView)v.findViewById(R.id.note)).setText(null != session.getNote() ? session.getNote() : "");
			v.findViewById(R.id.note).setVisibility(null != session.getNote() ? View.VISIBLE : View.GONE);
		}
		
		// The click handler casts the context argument, not the listener field. A Context that
		// does not implement SummaryListener fails with ClassCastException only when the view is
		// clicked.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((SummaryListener)context).onSessionSelected(session);
			}
		});

		// Hide other views
		for ( int i = 1; i < parent.getChildCount(); i++ )
			parent.getChildAt(i).setVisibility(View.GONE);
		
		// All rows were hidden just above, so only the first items.size() rows are shown again.
		// Rebinding from 5 types to 2 leaves children 3–5 hidden.
		List<Type> items = session.getSortedTypes();
		if ( items.size() > 0 ) {
			for ( int i = 0; i < items.size(); i++ ) {
				final Type type = items.get(i);
				// The index is offset by one because child 0 is the header.
				View result = parent.getChildAt(i + 1);
				if ( null == result ) {
					result = LayoutInflater.from(context).inflate(R.layout.summary_card_item, parent, false);
					parent.addView(result);
				} else result.setVisibility(View.VISIBLE);
				
				// A reused row may have been an empty placeholder with its fields hidden, so all
				// of them are shown again here. applyDeviceIcon may hide the icon again
				// afterwards.
				result.findViewById(R.id.title).setVisibility(View.VISIBLE);
				result.findViewById(R.id.subtitle).setVisibility(View.VISIBLE);
				result.findViewById(R.id.duration).setVisibility(View.VISIBLE);
				result.findViewById(R.id.speed).setVisibility(View.VISIBLE);
				result.findViewById(R.id.device_icon).setVisibility(View.VISIBLE);
				result.findViewById(R.id.empty).setVisibility(View.GONE);
				
				((TextView)result.findViewById(R.id.title)).setText(type.getLabel());
				((TextView)result.findViewById(R.id.subtitle)).setText(describeType(type, session.getTotalAllotted()));
				((TextView)result.findViewById(R.id.duration)).setText(DisplayUtils.formatHms(type.getDuration()));
				((TextView)result.findViewById(R.id.speed)).setText(DisplayUtils.formatPercent(type.getRatio()));
				((TextView)result.findViewById(R.id.speed)).setTextColor(DisplayUtils.speedColor(type.getAllotted(), type.getDuration(), context));
				((TextView)result.findViewById(R.id.note)).setText(DisplayUtils.formatDuration(type.getDuration()) + " AET");
				result.findViewById(R.id.note).setVisibility(View.VISIBLE);
				// The type's key number is used as the device code for the icon choice.
				applyDeviceIcon(context, result, type.getKeyNumber());
				
				// A click on a type row opens the whole session, the same as a click on the
				// header.
				result.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((SummaryListener)context).onSessionSelected(session);
					}
				});
			}
		} else {
			// With no types, child 1 becomes a placeholder. Every data field is hidden, and its
			// click dropped, because this view may hold a previous binding.
			View result = parent.getChildAt(1);
			if ( null == result ) {
				result = LayoutInflater.from(context).inflate(R.layout.summary_card_item, parent, false);
				parent.addView(result);
			} else result.setVisibility(View.VISIBLE);
			
			result.findViewById(R.id.title).setVisibility(View.GONE);
			result.findViewById(R.id.subtitle).setVisibility(View.GONE);
			result.findViewById(R.id.duration).setVisibility(View.GONE);
			result.findViewById(R.id.speed).setVisibility(View.GONE);
			result.findViewById(R.id.note).setVisibility(View.GONE);
			result.findViewById(R.id.device_icon).setVisibility(View.GONE);
			result.findViewById(R.id.empty).setVisibility(View.VISIBLE);
			result.setOnClickListener(null);
			
			((TextView)result.findViewById(R.id.empty)).setText(getString(R.string.label_no_tasks));
		}
	}
	
	/**
	 * The header uses the index 0 figures and counts days with filterDays(0, false). There is no
	 * placeholder row, so a week with no listed days shows only the header.
	 */
	public void bindWeek(Context context, LinearLayout parent, Week week, Month month) {
		View v = parent.getChildAt(0);
		if ( null == v ) {
			v = LayoutInflater.from(context).inflate(R.layout.summary_card_item_header, parent, false);
			parent.addView(v);
		}
		
		((TextView)v.findViewById(R.id.title)).setText(week.getTitle());
		((TextView)v.findViewById(R.id.subtitle)).setText(describeWeek(week, month));
		((TextView)v.findViewById(R.id.duration)).setText(DisplayUtils.formatDurationRounded(week.getDurationInMonth(0), false));
		((TextView)v.findViewById(R.id.speed)).setText(DisplayUtils.formatPercent(week.getRatioInMonth(0)));
		
		// When both flags are true, "THIS WEEK" wins. The note is hidden when neither flag is
		// true.
		boolean today = week.isToday();
		boolean previous = week.isLastWeek();
		((TextView)v.findViewById(R.id.note)).setText(today ? "THIS WEEK" : previous ? "LAST WEEK" : "");
		v.findViewById(R.id.note).setVisibility(today || previous ? View.VISIBLE : View.GONE);
		
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((SummaryListener)context).onPeriodSelected(week);
			}
		});

		// Hide other views
		for ( int i = 1; i < parent.getChildCount(); i++ )
			parent.getChildAt(i).setVisibility(View.GONE);
		
		// The header counts days with filterDays(0, false), while the rows list filterDays(0, true). The
		// row count can therefore differ from the day count in the subtitle.
		List<Day> days = week.filterDays(0, true);
		// Each row is bound to the same Day that its click handler later passes to
		// onPeriodSelected.
		for ( int i = 0; i < days.size(); i++ ) {
			final Day day = days.get(i);
			
			View result = parent.getChildAt(i + 1);
			if ( null == result ) {
				result = LayoutInflater.from(context).inflate(R.layout.summary_card_item, parent, false);
				parent.addView(result);
			} else result.setVisibility(View.VISIBLE);
			
			((TextView)result.findViewById(R.id.title)).setText(day.getTitle());
			((TextView)result.findViewById(R.id.subtitle)).setText(describeDay(day));
			((TextView)result.findViewById(R.id.duration)).setText(DisplayUtils.formatDurationRounded(day.getTotal(), false));
			((TextView)result.findViewById(R.id.speed)).setText(DisplayUtils.formatPercent(day.getRatio()));
			((TextView)result.findViewById(R.id.speed)).setTextColor(DisplayUtils.speedColor(day.getTotalDuration(), day.getTotal(), context));
			
			// The header's flags are reused for the day. "TODAY" takes priority over "YESTERDAY".
			today = day.isToday();
			previous = day.isYesterday();
			((TextView)result.findViewById(R.id.note)).setText(today ? "TODAY" : previous ? "YESTERDAY" : "");
			result.findViewById(R.id.note).setVisibility(today || previous ? View.VISIBLE : View.GONE);
			
			result.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((SummaryListener)context).onPeriodSelected(day);
				}
			});
		}
	}
	
	/**
	 * The header summarises the whole month, with weeks counted by getWeeks(false). The rows list
	 * getWeeks(true), and each row is limited to the month's part of that week.
	 */
	public void bindMonth(Context context, LinearLayout parent, Month month) {
		View v = parent.getChildAt(0);
		if ( null == v ) {
			v = LayoutInflater.from(context).inflate(R.layout.summary_card_item_header, parent, false);
			parent.addView(v);
		}
		
		((TextView)v.findViewById(R.id.title)).setText(month.getTitle());
		((TextView)v.findViewById(R.id.subtitle)).setText(describeMonth(month));
		((TextView)v.findViewById(R.id.duration)).setText(DisplayUtils.formatDurationRounded(month.getTotal(), false));
		((TextView)v.findViewById(R.id.speed)).setText(DisplayUtils.formatPercent(month.getRatio()));

		boolean today = month.isToday();
		boolean previous = month.isLastMonth();
		((TextView)v.findViewById(R.id.note)).setText(today ? "THIS MONTH" : previous ? "LAST MONTH" : "");
		v.findViewById(R.id.note).setVisibility(today || previous ? View.VISIBLE : View.GONE);
		
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((SummaryListener)context).onPeriodSelected(month);
			}
		});

		// Hide other views
		for ( int i = 1; i < parent.getChildCount(); i++ )
			parent.getChildAt(i).setVisibility(View.GONE);
		
		// This index is passed to every in-month call in the loop so that rows agree with
		// describeWeekInMonth.
		int index = month.getMonthOfYear();
		List<Week> weeks = month.getWeeks(true);
		for ( int i = 0; i < weeks.size(); i++ ) {
			final Week week = weeks.get(i);
			View result = parent.getChildAt(i + 1);
			if ( null == result ) {
				result = LayoutInflater.from(context).inflate(R.layout.summary_card_item, parent, false);
				parent.addView(result);
			} else result.setVisibility(View.VISIBLE);
			
			// The in-month duration, not the full week total, is used for the duration text. The
			// same figure is used for the speed colour.
			long duration = week.getDurationInMonth(index);
			
			((TextView)result.findViewById(R.id.title)).setText(week.getTitle());
			((TextView)result.findViewById(R.id.subtitle)).setText(describeWeekInMonth(week, month));
			((TextView)result.findViewById(R.id.duration)).setText(DisplayUtils.formatDurationRounded(duration, false));
			((TextView)result.findViewById(R.id.speed)).setText(DisplayUtils.formatPercent(week.getRatioInMonth(index)));
			((TextView)result.findViewById(R.id.speed)).setTextColor(DisplayUtils.speedColor(week.getAllottedInMonth(index), week.getDurationInMonth(index), context));
			
			boolean thisWeek = week.isToday();
			boolean lastWeek = week.isLastWeek();
			
			((TextView)result.findViewById(R.id.note)).setText(thisWeek ? "THIS WEEK" : lastWeek ? "LAST WEEK" : "");
			result.findViewById(R.id.note).setVisibility(thisWeek || lastWeek ? View.VISIBLE : View.GONE);
			
			result.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((SummaryListener)context).onPeriodSelected(week);
				}
			});
		}
	}
	
	/**
	 * session and status describe the running session, if there is one. A row for that session is
	 * marked ACTIVE; every other row uses the INACTIVE subtitle format and its own note.
	 */
	public void bindDay(Context context, LinearLayout parent, Day day, Session session, Session.Status status) {
		View v = parent.getChildAt(0);
		if ( null == v ) {
			v = LayoutInflater.from(context).inflate(R.layout.summary_card_item_header, parent, false);
			parent.addView(v);
		}
		
		((TextView)v.findViewById(R.id.title)).setText(day.getTitle());
		((TextView)v.findViewById(R.id.subtitle)).setText(describeDay(day));
		((TextView)v.findViewById(R.id.duration)).setText(DisplayUtils.formatDurationRounded(day.getTotal(), false));
		((TextView)v.findViewById(R.id.speed)).setText(DisplayUtils.formatPercent(day.getRatio()));
		
		boolean today = day.isToday();
		boolean previous = day.isYesterday();
		((TextView)v.findViewById(R.id.note)).setText(today ? "TODAY" : previous ? "YESTERDAY" : "");
		v.findViewById(R.id.note).setVisibility(today || previous ? View.VISIBLE : View.GONE);
		
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((SummaryListener)context).onPeriodSelected(day);
			}
		});

		// Hide other views
		for ( int i = 1; i < parent.getChildCount(); i++ )
			parent.getChildAt(i).setVisibility(View.GONE);
		
		List<Session> sessions = day.getSessions(true);
		if ( sessions.size() > 0 ) {
			for ( int i = 0; i < sessions.size(); i++ ) {
				final Session sess = sessions.get(i);
				
				View result = parent.getChildAt(i + 1);
				if ( null == result ) {
					result = LayoutInflater.from(context).inflate(R.layout.summary_card_item, parent, false);
					parent.addView(result);
				} else result.setVisibility(View.VISIBLE);
				
				result.findViewById(R.id.title).setVisibility(View.VISIBLE);
				result.findViewById(R.id.subtitle).setVisibility(View.VISIBLE);
				result.findViewById(R.id.duration).setVisibility(View.VISIBLE);
				result.findViewById(R.id.speed).setVisibility(View.VISIBLE);
				result.findViewById(R.id.device_icon).setVisibility(View.VISIBLE);
				result.findViewById(R.id.empty).setVisibility(View.GONE);
				
				((TextView)result.findViewById(R.id.title)).setText(sess.getName());
				
				// The null check comes first so that a day bound with no running session skips
				// equals(). A row is marked ACTIVE only when the ids match and the status is
				// ACTIVE.
				if ( null != session && session.getSessionId().equals(sess.getSessionId()) && Session.Status.ACTIVE == status ) {
					((TextView)result.findViewById(R.id.duration)).setText(DisplayUtils.formatDurationRounded(sess.getDuration(), false));
					((TextView)result.findViewById(R.id.subtitle)).setText(describeSession(context, sess, Session.Status.ACTIVE));
					((TextView)result.findViewById(R.id.speed)).setText(DisplayUtils.formatPercent(sess.getAllottedRatio()));
					((TextView)result.findViewById(R.id.speed)).setTextColor(DisplayUtils.speedColor(sess.getAllottedOrDuration(), sess.getDuration(), context));
					((TextView)result.findViewById(R.id.note)).setText("ACTIVE");
					result.findViewById(R.id.note).setVisibility(View.VISIBLE);
					Task task = session.getTask();
					// The task comes from session, which here has the same id as sess. Without a
					// task, AppPrefs.defaultStatus is used as the device code.
					int deviceId = null != task ? DisplayUtils.parseThirdInt(task.getType()) : AppPrefs.defaultStatus;
					applyDeviceIcon(context, result, deviceId);
				} else {
					((TextView)result.findViewById(R.id.duration)).setText(DisplayUtils.formatDurationRounded(sess.getDuration(), false));
					((TextView)result.findViewById(R.id.subtitle)).setText(describeSession(context, sess, Session.Status.INACTIVE));
					((TextView)result.findViewById(R.id.speed)).setText(DisplayUtils.formatPercent(sess.getAllottedRatio()));
					((TextView)result.findViewById(R.id.speed)).setTextColor(DisplayUtils.speedColor(sess.getAllottedOrDuration(), sess.getDuration(), context));
					((TextView)result.findViewById(R.id.note)).setText(null != sess.getNote() ? sess.getNote() : "");
					result.findViewById(R.id.note).setVisibility(null != sess.getNote() ? View.VISIBLE : View.GONE);
					// For sessions that are not running, the icon is chosen by the stored device
					// code instead.
					applyDeviceIcon(context, result, sess.getDeviceCode());
				}
				
				result.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((SummaryListener)context).onSessionSelected(sess);
					}
				});
			}
		} else {
			// Unlike the empty case in bindSession, this placeholder stays clickable and opens the
			// day.
			View result = parent.getChildAt(1);
			if ( null == result ) {
				result = LayoutInflater.from(context).inflate(R.layout.summary_card_item, parent, false);
				parent.addView(result);
			} else result.setVisibility(View.VISIBLE);
			
			result.findViewById(R.id.title).setVisibility(View.GONE);
			result.findViewById(R.id.subtitle).setVisibility(View.GONE);
			result.findViewById(R.id.duration).setVisibility(View.GONE);
			result.findViewById(R.id.speed).setVisibility(View.GONE);
			result.findViewById(R.id.note).setVisibility(View.GONE);
			result.findViewById(R.id.device_icon).setVisibility(View.GONE);
			result.findViewById(R.id.empty).setVisibility(View.VISIBLE);
			
			((TextView)result.findViewById(R.id.empty)).setText(getString(R.string.label_no_sessions));
			
			result.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((SummaryListener)context).onPeriodSelected(day);
				}
			});
		}
	}
	
	/**
	 * The header counts getTypes(false) while the rows list getTypes(true), so the two numbers can
	 * differ. Each row's percent is taken against session.getTotalAllotted(), so session must not
	 * be null when there are rows. No click handlers are set here.
	 */
	public void bindCombinedType(Context context, LinearLayout parent, String title, CombinedType type, Session session) {
		View v = parent.getChildAt(0);
		if ( null == v ) {
			v = LayoutInflater.from(context).inflate(R.layout.summary_card_item_header, parent, false);
			parent.addView(v);
		}
		
		((TextView)v.findViewById(R.id.title)).setText(title);
		((TextView)v.findViewById(R.id.duration)).setText(DisplayUtils.formatHms(type.getDuration()));
		((TextView)v.findViewById(R.id.subtitle)).setText(DisplayUtils.formatCount(type.getTypes(false).size(), "type"));
		((TextView)v.findViewById(R.id.speed)).setText(DisplayUtils.formatPercent(type.getRatio()));
		// The header note is always hidden for combined types.
		v.findViewById(R.id.note).setVisibility(View.GONE);

		// Hide other views
		for ( int i = 1; i < parent.getChildCount(); i++ )
			parent.getChildAt(i).setVisibility(View.GONE);
		
		List<Type> items = type.getTypes(true);
		for ( int i = 0; i < items.size(); i++ ) {
			final Type memberType = items.get(i);
			
			View result = parent.getChildAt(i + 1);
			if ( null == result ) {
				result = LayoutInflater.from(context).inflate(R.layout.summary_card_item, parent, false);
				parent.addView(result);
			} else result.setVisibility(View.VISIBLE);
			
			((TextView)result.findViewById(R.id.title)).setText(memberType.getLabel());
			((TextView)result.findViewById(R.id.subtitle)).setText(describeType(memberType, session.getTotalAllotted()));
			((TextView)result.findViewById(R.id.duration)).setText(DisplayUtils.formatHms(memberType.getDuration()));
			((TextView)result.findViewById(R.id.speed)).setText(DisplayUtils.formatPercent(memberType.getRatio()));
			((TextView)result.findViewById(R.id.speed)).setTextColor(DisplayUtils.speedColor(memberType.getAllotted(), memberType.getDuration(), context));
			((TextView)result.findViewById(R.id.note)).setText(DisplayUtils.formatDuration(memberType.getDuration()) + " AET");
			result.findViewById(R.id.note).setVisibility(View.VISIBLE);
			applyDeviceIcon(context, result, memberType.getKeyNumber());
		}
	}
	
	public void onDataChanged() {
		
	}
	
	/**
	 * Does nothing until onCreateView has assigned recyclerView.
	 */
	public void scrollToTop() {
		if ( null != recyclerView )
			recyclerView.scrollToPosition(0);
	}
	
	/*
	 * Fragment Overrides
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// listener was assigned in onAttach, which runs before this method, so it is set by the
		// time the Activity is told about the fragment.
		listener.onSummaryFragmentAttached(this);
	}
	
	@Override
	public void onAttach(Activity activity) {
		// The cast throws ClassCastException if the Activity does not implement SummaryListener.
		// It runs before super.onAttach.
		listener = (SummaryListener)activity;
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_summary, container, false);
		
		recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
		
		// use a linear layout manager
		recyclerView.setHasFixedSize(true);
		// The list is vertical. setHasFixedSize(true) above tells RecyclerView that adapter
		// content changes do not change its own size.
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
	    mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
	    recyclerView.setLayoutManager(mLayoutManager);
		
	    return root;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Clearing the field stops the fragment holding the detached Activity.
		listener = null;
	}
	
	/**
	 * Implemented by the host Activity. Every Context passed to the bind methods must implement it
	 * too, because the click handlers cast that Context.
	 */
	public interface SummaryListener {
		void onSummaryFragmentAttached(Fragment frag);
		void onPeriodSelected(Period period);
		void onSessionSelected(Session session);
	}
}
