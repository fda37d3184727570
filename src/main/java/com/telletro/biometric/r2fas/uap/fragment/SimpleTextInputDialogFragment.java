/*
 * Asks for one line of text in a dialog prefilled with an initial value and hands the entry back
 * to the hosting activity. newInstance stores the title, the initial text and an extras Bundle in
 * the arguments. onAttach takes the activity as listener when it implements
 * SimpleTextInputDialogListener. On OK, onCreateDialog's button passes the typed text together
 * with the original initial text and extras, so the host can tell which request is being answered.
 */
package com.telletro.biometric.r2fas.uap.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.telletro.biometric.r2fas.uap.R;

public class SimpleTextInputDialogFragment extends DialogFragment {

	public static final String TAG = "simpleTextInputDialog";

	public interface SimpleTextInputDialogListener {
		public void onTextInput(String input, String initialText, Bundle extras);
	}

	private static final String ARGS_TITLE = "args.title";
	private static final String ARGS_INITIAL_TEXT = "args.initialText";
	private static final String ARGS_EXTRAS = "args.extras";

	private SimpleTextInputDialogListener listener;
	/**
	 * Set from the arguments in onCreateDialog and returned unchanged to the listener; it is null
	 * when null was passed to newInstance.
	 */
	private Bundle extras;

	public SimpleTextInputDialogFragment() {

	}

	public static SimpleTextInputDialogFragment newInstance(String title, String initialText, Bundle extras) {
		SimpleTextInputDialogFragment fragment = new SimpleTextInputDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARGS_TITLE, title);
		args.putString(ARGS_INITIAL_TEXT, initialText);
		args.putBundle(ARGS_EXTRAS, extras);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// A host that does not implement the interface gets no callback; OK then only closes the
		// dialog.
		if (context instanceof SimpleTextInputDialogListener) {
			listener = (SimpleTextInputDialogListener) context;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String title = getArguments().getString(ARGS_TITLE);
		final String initialText = getArguments().getString(ARGS_INITIAL_TEXT);
		extras = getArguments().getBundle(ARGS_EXTRAS);

		// Inflate and set the layout for the dialog.
		// Pass null as the parent view because its going in the dialog layout.
		LayoutInflater layoutInflater = getActivity().getLayoutInflater();
		View view = layoutInflater.inflate(R.layout.dialog_simple_text_input, null);
		final EditText editText = view.findViewById(R.id.editTextSimpleTextInputDialogInputText);
		editText.setText(initialText);
		// Selecting all the text means the first keystroke replaces the prefilled value.
		editText.selectAll();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		builder.setTitle(title);
		// Add action buttons
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if (listener != null) {
					listener.onTextInput(editText.getText().toString(), initialText, extras);
				}
			}
		});

		AlertDialog dialog = builder.create();
		// SOFT_INPUT_STATE_VISIBLE asks for the keyboard to open as soon as the dialog window gets
		// focus.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		return dialog;
	}
}
