package com.telletro.biometric.r2fas.uap.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.telletro.biometric.r2fas.uap.R;

/**
 * Two-button dialog. The listener stays with this instance, not in the arguments: it cannot be
 * rebuilt from a parcel when the system restores the dialog in a new process.
 */
public class YesNoDialogFragment extends DialogFragment {

	public static final String TAG = "yesNoDialog";

	private static final String ARGS_MESSAGE = "args.message";
	private static final String ARGS_YES = "args.yes";
	private static final String ARGS_NO = "args.no";
	private static final String ARGS_Header = "args.header";

	private OnClickListener listener;

	public interface OnClickListener extends Parcelable {
		void onButtonYesClick();
		void onButtonNoClick();
	}

	public YesNoDialogFragment() {

	}

	/**
	 * This overload stores no button ids, so onCreateDialog falls back to the common yes and no
	 * strings.
	 */
	public static YesNoDialogFragment newInstance(String message, OnClickListener listener) {
		// If listener hasn't been passed, then an 'empty' one is created to avoid null pointer exceptions.
		if (listener == null) {
			listener = new OnClickListener() {
				@Override
				public void onButtonYesClick() {

				}
				@Override
				public void onButtonNoClick() {

				}
				@Override
				public int describeContents() {
					return 0;
				}
				@Override
				public void writeToParcel(Parcel dest, int flags) {

				}
			};
		}

		YesNoDialogFragment fragment = new YesNoDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARGS_MESSAGE, message);
		fragment.listener = listener;
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * positiveTextResId and negativeTextResId must be string resource ids, because they are passed
	 * directly to the builder.
	 */
	public static YesNoDialogFragment newInstance(String header, String message, int positiveTextResId, int negativeTextResId, OnClickListener listener) {
		// If listener hasn't been passed, then an 'empty' one is created to avoid null pointer exceptions.
		if (listener == null) {
			listener = new OnClickListener() {
				@Override
				public void onButtonYesClick() {

				}
				@Override
				public void onButtonNoClick() {

				}
				@Override
				public int describeContents() {
					return 0;
				}
				@Override
				public void writeToParcel(Parcel dest, int flags) {

				}
			};
		}

		YesNoDialogFragment fragment = new YesNoDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARGS_MESSAGE, message);
		fragment.listener = listener;
		args.putInt(ARGS_YES, positiveTextResId);
		args.putInt(ARGS_NO, negativeTextResId);
		args.putString(ARGS_Header,header);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String message = getArguments().getString(ARGS_MESSAGE);
		// If a localized "yes" string has not been set, then suppose a default of "yes".
		int yesStringResId = getArguments().getInt(ARGS_YES, R.string.button_text_common_yes);
		// As with yes, a missing id falls back to the common "no" string.
		int noStringResId = getArguments().getInt(ARGS_NO, R.string.button_text_common_no);
		// Both factories replace a null listener with a no-op. A dialog the system restored in a
		// new process has none, and its buttons only close it.
		final OnClickListener listener = this.listener;

		// Cancellation is left enabled: Back dismisses the dialog without calling either callback.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getArguments().getString(ARGS_Header));
		builder.setMessage(message);
		// Add action buttons
		builder.setPositiveButton(yesStringResId, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				if (listener != null) {
					listener.onButtonYesClick();
				}
			}
		});
		builder.setNegativeButton(noStringResId, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				if (listener != null) {
					listener.onButtonNoClick();
				}
			}
		});
		return builder.create();
	}

	boolean mDismissed;
	boolean mShownByMe;
	/**
	 * Commits with state loss allowed, so showing after onSaveInstanceState does not throw. The
	 * dialog may be lost on restore.
	 */
	@Override
	public void show(FragmentManager manager, String tag) {
		mDismissed = false;
		mShownByMe = true;
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.add(this, tag);
		transaction.commitAllowingStateLoss();
	}

}
