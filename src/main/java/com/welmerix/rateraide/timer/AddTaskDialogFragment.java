/*
 * Collects a task type name and an expected time from a dialog, normalizes both, and reports them
 * to the host activity, which must implement AddTaskDialogListener. onAttach stores the host as
 * the listener before onCreateDialog builds the view. The Add handler upper-cases known short
 * prefixes in the name and converts the time text to milliseconds. It then calls onAddTask, shows
 * an error for an hour or more, or does nothing when the time is zero or unparsable; Cancel goes
 * to onCancel.
 */
package com.welmerix.rateraide.timer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.welmerix.rateraide.R;
import com.welmerix.rateraide.util.DisplayUtils;

public class AddTaskDialogFragment extends DialogFragment {

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host is cast once here, so a host that lacks the interface fails at attach time with
		// a message naming it, not later on a click.
		try {
			listener = (AddTaskDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement AddTaskDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity());
		final ViewGroup dialogView = (ViewGroup) getActivity()
				.getLayoutInflater().inflate(R.layout.dialog_add_task, null);

		builder.setView(dialogView)
				.setTitle(R.string.action_add_task_type)
				.setPositiveButton(R.string.action_add,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String typeName = ((TextView) dialogView
										.findViewById(R.id.task_type))
										.getText().toString().toLowerCase()
										.trim();
								// Each key is matched against the lowercased name, either whole or
								// followed by a space, and that prefix is upper-cased: "exp"
								// becomes "EXP" and "rr task" becomes "RR task". Once upper-cased,
								// later keys no longer match it.
								String[] keys = new String[] { "exp", "sxs",
										"rev", "rr" };
								for (int i = 0; i < keys.length; ++i) {
									final String key = keys[i];
									if (typeName.equals(key))
										typeName = typeName.toUpperCase();
									else if (0 == typeName.indexOf(key + " "))
										typeName = typeName.substring(0,
												key.length() + 1).toUpperCase()
												+ typeName.substring(
														key.length() + 1,
														typeName.length());
								}
								typeName = DisplayUtils.capitalizeWords(typeName);

								// Determine the final time either as float
								// (minutes), or as minutes and seconds using
								// colon, or with neither as seconds above 15
								// and as minutes otherwise.
								String typeTimeText = ((TextView) dialogView
										.findViewById(R.id.task_aet)).getText()
										.toString().trim();
								// Examples: "1.5" gives 90000, "2:30" gives 150000, ":45" gives
								// 45000, "20" gives 20000 as seconds and "10" gives 600000 as
								// minutes. Text that fails to parse leaves 0, so nothing is added.
								int typeTime = 0;
								try {
									if (-1 != typeTimeText.indexOf(".")) {
										typeTime = (int) (60000 * Float
												.parseFloat(typeTimeText));
									} else if (-1 != typeTimeText.indexOf(":")) {
										String[] parts = typeTimeText
												.split(":");
										typeTime = (parts.length > 0
												&& parts[0].length() > 0 ? Integer
												.parseInt(parts[0]) : 0)
												* 60000
												+ (parts.length > 1 ? Integer
														.parseInt(parts[1]) : 0)
												* 1000;
									} else {
										int delay = Integer
												.parseInt(typeTimeText);
										typeTime = delay > 15 ? delay * 1000
												: delay * 60000;
									}
								} catch (NumberFormatException e) {
									e.printStackTrace();
								}

								// 3600000 ms is one hour; such times get a separate error dialog,
								// and zero or negative times are dropped silently.
								if (typeTime >= 3600000)
									showAetError();
								else if (typeTime > 0)
									listener.onAddTask(typeName, typeTime);
							}
						}).setNegativeButton("Cancel", new DialogClickListener());

		Dialog result = builder.create();
		// Asks for the soft keyboard to show when the dialog opens, so the fields can be typed
		// into at once.
		result.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		return result;
	}

	private void showAetError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("The AET must be less than one hour.");
		builder.setTitle("Cannot Add Task Type");
		builder.setPositiveButton(R.string.label_ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}

				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private class DialogClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int id) {
			listener.onCancel();
		}
	}

	AddTaskDialogListener listener;

	public interface AddTaskDialogListener {
		public void onAddTask(String typeName, long typeMillis);

		public void onCancel();
	}

}
