/*
 * Hosts the TimerButton and keeps it in step with a host activity that implements TimerDelegate.
 * refreshFromDelegate parses the delegate's task info into device id, name and type time. It then
 * calls updateControls to set the countdown and enable or disable rewind and fast forward. Clicks
 * come back as a ButtonAction name in the view's tag and go to the matching delegate method. The
 * delegate is set only between onAttach and onDetach, so these methods need the fragment attached
 * and its view created.
 */
package com.welmerix.rateraide.timer;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welmerix.rateraide.R;
import com.welmerix.rateraide.timer.TimerButton.ButtonAction;
import com.welmerix.rateraide.util.AppPrefs;
import com.welmerix.rateraide.util.DisplayUtils;

public class TimerFragment extends Fragment {

	public static TimerFragment newInstance() {
		return new TimerFragment();
	}

	/**
	 * Both animation calls need onCreateView to have run, since timerButton is set there.
	 */
	public void animateFade() {
		timerButton.startFadeAnimation();
	}

	public void animateSlide() {
		timerButton.startSlideAnimation(delegate.getRemainingTime());
	}

	public void refreshFromDelegate() {
		// Task info is a single string from which DisplayUtils pulls the name, type time and
		// device id.
		String taskInfo = delegate.getTaskInfo();
		timerButton.setActive(delegate.isActive());
		timerButton.setDeviceId(DisplayUtils.parseThirdInt(taskInfo));
		timerButton.setSubmitInHub(delegate.isSubmitInHub());
		timerButton.setTypeName(DisplayUtils.firstField(taskInfo));
		timerButton.setTypeTime(DisplayUtils.parseSecondsMillis(taskInfo));

		updateControls();
	}

	// Enables fast forward and rewind controls depending on the current time
	// and marks.
	public void updateControls() {
		final long totalTime = delegate.getTotalTime();
		final long prevMarkTime = delegate.getPrevMarkTime();
		final long remainTime = delegate.getRemainingTime();

		// Disable fast-forward if there is nothing to fast forward to. Also,
		// disable fast-forward and rewind if there is insufficient time to move.
		boolean hasMoreMarks = prevMarkTime < remainTime;
		// Rewind needs at least fastDelayMs elapsed; with 600000 total and 400000 remaining,
		// 200000 have elapsed. Any movement needs more than fastDelayMs left.
		boolean canMove = remainTime > AppPrefs.fastDelayMs;

		timerButton.setCountdown(remainTime);
		timerButton.setCanRewind(totalTime - remainTime >= AppPrefs.fastDelayMs);
		timerButton.setCanFastForward(hasMoreMarks && canMove);

		// This overrides the fast-forward value set above: with time to move, it is enabled whenever
		// either mark time lies below the remaining time.
		if (!canMove)
			timerButton.setCanFastForward(false);
		else if (delegate.getNextMarkTime() < remainTime)
			timerButton.setCanFastForward(true);
		else if (delegate.getPrevMarkTime() < remainTime)
			timerButton.setCanFastForward(true);
		else
			timerButton.setCanFastForward(false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			delegate = (TimerDelegate) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement TimerDelegate");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment_timer, container,
				false);

		timerButton = (TimerButton) result.findViewById(R.id.timer_button);

		timerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag holds the ButtonAction name that TimerButton sets just before
				// performClick; NONE matches no branch and is ignored.
				ButtonAction action = ButtonAction.valueOf((String) v.getTag());
				if (ButtonAction.SELECT == action)
					delegate.onSelect();
				else if (ButtonAction.SUBMIT == action)
					delegate.onSubmit();
				else if (ButtonAction.REWIND == action)
					delegate.onRewind();
				else if (ButtonAction.FORWARD == action)
					delegate.onFastForward();
			}
		});

		// The view is filled from the delegate before it is returned, which relies on onAttach
		// having set the delegate earlier in the lifecycle.
		refreshFromDelegate();

		return result;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the fragment holds no reference to a detached activity; methods that read the
		// delegate must not run after this.
		delegate = null;
	}

	private TimerDelegate delegate;

	private TimerButton timerButton;

	public interface TimerDelegate {
		public long getTotalTime();

		public long getRemainingTime();

		public String getTaskInfo();

		public boolean isActive();

		public long getNextMarkTime();

		public long getPrevMarkTime();

		public boolean isSubmitInHub();

		public void onFastForward();

		public void onRewind();

		public void onSelect();

		public void onSubmit();
	}

}
