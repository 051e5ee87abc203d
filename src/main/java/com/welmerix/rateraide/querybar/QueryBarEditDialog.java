/*
 * A dialog fragment that lets the user add or edit one query-bar term. The tag and starting text
 * travel in the arguments Bundle, so they survive recreation. A tag of -1 means a new term, which
 * changes the title, adds a prompt and leaves out Delete. Button presses go back through
 * EditQuerybarListener, which the hosting activity must implement.
 */
package com.welmerix.rateraide.querybar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.welmerix.rateraide.R;

public class QueryBarEditDialog extends DialogFragment {
  private EditQuerybarListener listener;
  private String term;
  private Integer tag;

  static public QueryBarEditDialog newInstance(Integer tag, String term) {
    Bundle args = new Bundle();
    QueryBarEditDialog f = new QueryBarEditDialog();
    // putInt unboxes the tag, so a null tag throws here.
    args.putInt("tag", tag);
    args.putString("term", term);
    f.setArguments(args);
    return f;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // A host that doesn't implement the listener fails at attach time with a clearer message,
      // not later at a button press.
      listener = (EditQuerybarListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement EditQuerybarListener");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.term = this.getArguments().getString("term");
    this.tag = this.getArguments().getInt("tag");
  }

  public interface EditQuerybarListener {
    void onSaveTerm(Integer tag, String term);
    void onDeleteTerm(Integer tag);
    void onCancelEdit();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    ViewGroup layout = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_querybar, null);
    final EditText termField = (EditText) layout.findViewById(R.id.term);
    termField.setText(this.term);
    // Places the cursor after the existing text so that typing appends to it.
    termField.setSelection(termField.getText().length());
    builder
        .setView(layout)
        .setTitle(-1 == tag ? R.string.action_add_querybar : R.string.action_edit_querybar)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int id) {
            // Passes the raw text; this dialog does no splitting or trimming.
            listener.onSaveTerm(tag, termField.getText().toString());
          }
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int id) {
            listener.onCancelEdit();
          }
        });
    // Delete is offered only when editing an existing term.
    if (-1 != tag) {
      builder.setNeutralButton("Delete", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          listener.onDeleteTerm(tag);
        }
      });
    }

    if (-1 == tag) {
      builder.setMessage("Enter one or more terms.");
    }

    Dialog dialog = builder.create();
    // Requests that the soft keyboard be shown when the dialog opens.
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    return dialog;
  }
}
