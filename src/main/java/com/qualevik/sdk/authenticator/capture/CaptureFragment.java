/*
 * Drives one capture attempt, either registration or authentication, and reports its outcome to a
 * controller through ControllerManager and, for unmanaged fragments, to the host activity through
 * CaptureListener. Configuration comes from fragment arguments: handler id, authenticator id, key,
 * key list, type, factor, and an extensions bundle whose values are read as strings. Failures run
 * through incrementFailuresAndCheckForLock, which keeps a persisted attempt counter and asks the
 * default store for lock state. Successes run through completeCaptureAndRegisterKeys, which may
 * generate an EC key pair on a worker thread, and then captureComplete, which persists infoBundle
 * and sends the completion message. The messagingEnabled flag gates every controller message.
 * Completion, terminate and terminating failure messages clear it, while cancel and each matching
 * broadcast set it again.
 */
package com.qualevik.sdk.authenticator.capture;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.qualevik.sdk.authenticator.UsageCounter;
import com.qualevik.sdk.authenticator.base.AuthState;
import com.qualevik.sdk.authenticator.capture.processing.AuthErrorMessages;
import com.qualevik.sdk.authenticator.capture.processing.CaptureEncryptor;
import com.qualevik.sdk.authenticator.capture.processing.CaptureProcessor;
import com.qualevik.sdk.authenticator.capture.processing.ErrorMessageSource;
import com.qualevik.sdk.authenticator.common.R;
import com.qualevik.sdk.authenticator.controllers.ControllerManager;
import com.qualevik.sdk.authenticator.core.ControllerIdentity;
import com.qualevik.sdk.authenticator.loader.AttemptCounter;
import com.qualevik.sdk.authenticator.loader.BroadcastSender;
import com.qualevik.sdk.authenticator.loader.BusyIndicator;
import com.qualevik.sdk.authenticator.loader.EventReceiver;
import com.qualevik.sdk.authenticator.loader.StopWatch;
import com.qualevik.sdk.authenticator.AuthenticatorInstance.AuthenticatorType;
import com.qualevik.sdk.authenticator.AuthenticatorInstance.LockState;
import com.qualevik.sdk.authenticator.AuthenticatorInstance.VerificationFactor;
import com.qualevik.sdk.authenticator.storage.StoreFactory;
import com.qualevik.sdk.crypto.SecureKeyStore;
import com.qualevik.sdk.crypto.SecureStorageFactory;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

/**
 * Managed fragments call start() once setMenuVisibility reports them visible and their UI is
 * active. Unmanaged fragments call it from onStart and need a host activity that implements
 * CaptureListener.
 */
public abstract class CaptureFragment extends Fragment implements CancellableCaptureFragment, ControllerIdentity {

	/**
	 * Default delay for completion and failure reporting. Controller messages get this amount
	 * subtracted, so with the default the controller message has delay 0 and the host callback
	 * fires after 500 ms.
	 */
	public static final int DELAY_MILLIS = 500;
	protected CaptureListener callback;
	/**
	 * Result data gathered during the capture: attempt count, lock flag, error code and message,
	 * key attestation, store types, token and timing. It is persisted under "extensions" and sent
	 * to the controller.
	 */
	private Bundle infoBundle = new Bundle();
	private ErrorMessageSource errorMessageSource = AuthErrorMessages.getInstance();
	protected Handler handler = new Handler();
	/**
	 * In-memory copy of the persisted failure counter after the last increment. Lock handling and
	 * STANDARD completion set it back to 0.
	 */
	protected int attempts = 0;
	protected int regAttempts = 0;
	protected StopWatch stopWatch = new StopWatch("info.time");
	public static final int DEFAULT_MAX_ATTEMPTS = 5;
	/**
	 * Monitor for the wait-for-UI thread in setMenuVisibility. That thread depends on the 500 ms
	 * wait timeout to re-check its condition.
	 */
	protected Object semaphore = new Object();
	protected EventReceiver eventReceiver;
	private boolean cancelled;
	/**
	 * Used by captureComplete for types other than STANDARD, to process captureData and captureIv
	 * into the info extensions.
	 */
	private CaptureProcessor captureProcessor = new CaptureEncryptor();
	/**
	 * Volatile because the wait-for-UI thread reads it while the main thread writes it in
	 * setMenuVisibility and onDestroy.
	 */
	protected volatile boolean mManagedVisible = false;
	private boolean overlayAlertShown;
	private AlertDialog overlayDialog;
	protected boolean overlayDetectionEnabled = false;
	/**
	 * Set only by the byte[] overloads of completeCaptureAndRegisterKeys and read later by
	 * captureComplete.
	 */
	private byte[] captureData;
	private byte[] captureIv;
	private int failureMessageRes;
	private int successMessageRes;
	/**
	 * Delay used when a TerminateUI broadcast reports success, so the completion can be shown
	 * before the host is told.
	 */
	private int completionDelayMillis;
	/**
	 * Starts true. A terminal message clears it, so only the first terminal outcome of a capture
	 * reaches the controller.
	 */
	private boolean messagingEnabled = true;
	private boolean cancelledByParent;

	public enum CaptureDelay {
		NONE, DEFAULT, SHORT, MEDIUM, LONG
	}

	protected enum AccessResult {
		GRANTED, DENIED
	}

	protected enum LockType {
		TEMPORARY, PERMANENT, MAX_ATTEMPTS
	}

	/**
	 * Carries the lock type to reportAuthenticatorLocked.
	 */
	protected class LockInfo {
		private final LockType lockType;

		public LockInfo(LockType lockType) {
			this(lockType, 0);
		}

		public LockInfo(LockType lockType, int tempLockSeconds) {
			this.lockType = lockType;
		}

		public LockType getLockType() {
			return lockType;
		}
	}

	/**
	 * Maps a CaptureDelay to milliseconds; DEFAULT and any unmatched value give DELAY_MILLIS
	 * (500).
	 */
	protected int convertToMillis(CaptureDelay delay) {
		switch (delay) {
		case NONE:
			return 0;
		case SHORT:
			return 1500;
		case MEDIUM:
			return 2500;
		case LONG:
			return 3500;
		default:
			return DELAY_MILLIS;
		}
	}

	protected void incrementFailuresAndCheckForLock(Bundle errorExtensions) {
		incrementFailuresAndCheckForLock(errorExtensions, DELAY_MILLIS);
	}

	protected void incrementFailuresAndCheckForLock(Bundle errorExtensions, CaptureDelay delay) {
		incrementFailuresAndCheckForLock(errorExtensions, convertToMillis(delay));
	}

	/**
	 * Counts one failed attempt, tells the controller, and when the persisted count reaches
	 * getMaxAttempts applies the store's lock decision. For example, with a maximum of 5 and a
	 * stored count of 4, the count becomes 5 and recordFailure is called. If that returns
	 * TEMPORARY, the lockout seconds are fetched and captureFailed reports error 7 with the
	 * seconds in the message.
	 */
	protected void incrementFailuresAndCheckForLock(Bundle errorExtensions, int delayMillis) {

		UsageCounter.getInstance().increment();
		
		// Reads and writes the persisted counter, so the count survives across fragment instances
		// that share a counter storage id.
		attempts = incrementAttempts();

		// Lets subclasses react to each failure, for example to warn on the third attempt.
		onAttempt(attempts, isWarnAttempt(attempts));
		
		getInfoExtensions().putInt("info.attempts", attempts);

		Bundle failureExtensions = new Bundle();
		if (errorExtensions != null) {
			failureExtensions.putAll(errorExtensions);
		}
		// Added after putAll, so these attempt keys replace any caller-supplied values with the
		// same names.
		this.addFailedAttemptParams(failureExtensions);

		// The lock is applied once the persisted count reaches the maximum. With the default of 5,
		// the fifth consecutive failure locks. A count still past the maximum (the store left the
		// authenticator unlocked) records another failure at the store.
		if (attempts >= getMaxAttempts()) {

			try {
				// Only at or above the maximum does the store record a failure and decide the lock
				// state.
				LockState lockState = StoreFactory.getDefaultStore(getContext()).recordFailure(getAuthenticatorId());

				// Stays -1 unless the store reports a temporary lock, and is only put into the
				// bundle in that case.
				int tempLockSeconds = -1;
				if (lockState == LockState.TEMPORARY) {
					tempLockSeconds = StoreFactory.getDefaultStore(getContext()).getLockoutSeconds(getAuthenticatorId());
				}

				addFailedAttemptLockedParams(failureExtensions, lockState, tempLockSeconds);

				// Sent before captureFailed because captureFailed terminates and disables
				// messaging. In the other order this attempt message would be dropped.
				notifyVerificationAttemptFailed(getHandlerID(), failureExtensions, 0);

				boolean locked = lockState == LockState.TEMPORARY || lockState == LockState.PERMANENT;
				getInfoExtensions().putBoolean("info.locked", locked);

				if (lockState == LockState.TEMPORARY) {
					reportAuthenticatorLocked(new LockInfo(LockType.TEMPORARY, tempLockSeconds));
					captureFailed(7,
							getString(R.string.authenticator_locked_temp, tempLockSeconds), delayMillis);
				} else if (lockState == LockState.PERMANENT) {
					reportAuthenticatorLocked(new LockInfo(LockType.PERMANENT));
					captureFailed(7, getString(R.string.authenticator_locked), delayMillis);
				} else {
					// The count reached the maximum but the store reports neither lock, so the
					// attempt fails with error 2003 and the max-attempts text.
					reportAuthenticatorLocked(new LockInfo(LockType.MAX_ATTEMPTS));
					captureFailed(2003,
							getString(R.string.authenticator_max_attempts), delayMillis);
				}

			} catch (Exception e) {
				// Any store error ends the capture with code 2001 and the exception text.
				captureFailed(2001, e.getLocalizedMessage(), delayMillis);
			}
		} else {
			notifyVerificationAttemptFailed(getHandlerID(), failureExtensions, 0);
		}

		// Runs after every failure. When the store reports a temporary or permanent lock, the
		// persisted counter is already zeroed, and the field is zeroed to match.
		if (resetAttempts()) {
			attempts = 0;
		}

	}

	protected void onAttempt(int attempts, boolean warnAttempt) {
		// default impl does nothing
	}

	/**
	 * With the default maximum of 5, only the third failure is a warning attempt. A maximum of 3
	 * or less never warns.
	 */
	protected boolean isWarnAttempt(int attempts) {
		return (getMaxAttempts() > 3) && (attempts == 3);
	}

	/**
	 * Registration failures use their own persisted counter and never check or apply a lock.
	 */
	protected void incrementRegFailures() {
		regAttempts = incrementRegAttempts();

		getInfoExtensions().putInt("info.attempts", regAttempts);
	}

	/**
	 * Listens for controller broadcasts and acts only on those whose "HandleId" matches this
	 * fragment's handler id. "AdosUserAuthFailed" becomes a server failure, and "TerminateUI" ends
	 * the capture with success or failure.
	 */
	private EventReceiver createEventReceiver() {
		return new EventReceiver() {
			@Override
			public void onEvent(String action, Bundle bundle) {

				if (bundle != null) {
					String handleID = bundle.getString("HandleId", null);

					if (handleID.equals(getHandlerID())) {

						onAuthenticateWait(false);
						// Messaging is set again because an earlier completion message cleared it.
						// Without this, the terminate or failure reply to this broadcast could not
						// be sent.
						setMessagingEnabled(true);

						if (action.equals("AdosUserAuthFailed")) {
							onUserAuthenticationFailed(bundle);
						}

						if (action.equals("TerminateUI")) {
							boolean success = bundle.getBoolean("AuthSuccess", false);

							// A success that fails subclass validation is handled like a
							// server-reported failure.
							if (success && !validateAdosSuccessResponse(bundle)) {
								onUserAuthenticationFailed(bundle);
							} else {
								// Stored capture entries are removed whether the result is success
								// or failure.
								clearCaptureData();
								long delayMillis = 0;
								if (success) {
									delayMillis = completionDelayMillis;
								}

								notifyTerminateComplete(delayMillis);

								if (success) {
									reportCaptureSucceeded(successMessageRes);
								}
								
								// Only unmanaged fragments have a host callback, which is set in
								// onAttach. It fires after the same delay as the terminate
								// message.
								if (!isManaged()) {
									handler.postDelayed(new Runnable() {
										public void run() {
											callback.onCaptureComplete(getInfoExtensions());
										}
									}, delayMillis);
								}								
							}
						}

					}
				}
			}
		};
	}

	protected boolean validateAdosSuccessResponse(Bundle bundle) {
		// default is just to return true. Override in subclass to validate ado
		// response
		return true;
	}

	/**
	 * Merges the broadcast bundle into the argument extensions, so the status codes and retry
	 * count are read from there as string values. If both codes are absent, the capture fails with
	 * error 2. A retry count of 0 fails with 2003. Any other count, including absent (-1), goes to
	 * onServerAuthenticationFailed.
	 */
	public void onUserAuthenticationFailed(Bundle bundle) {

		getExtensions().putAll(bundle);

		int authStatusCode = getIntegerExtension("authStatusCode", -1);
		int authStatusCodeVerify = getIntegerExtension("authStatusCode.verify", -1);

		if (authStatusCode == -1 && authStatusCodeVerify == -1) {
			captureFailed(2,
					"ADoS Authentication Status Codes are missing.", DELAY_MILLIS);
		} else {
			int retriesRemaining = getIntegerExtension("retriesRemaining", -1);
			String authError = getAuthError(authStatusCodeVerify, authStatusCode);
			
			if (retriesRemaining == 0) {
				captureFailed(2003,
						getNoRetriesRemainingMessage(authError), DELAY_MILLIS);
			} else {
				onServerAuthenticationFailed(retriesRemaining, authError);
			}
		}
	}

	/**
	 * Prefers the verify status code and falls back to the general code only when the verify code
	 * is -1.
	 */
	protected String getAuthError(int statusCodeVerify, int statusCode) {
		String message = "";

		if (statusCodeVerify != -1) {
			message = errorMessageSource.getMessage(getContext(), statusCodeVerify);
		} else {
			message = errorMessageSource.getMessage(getContext(), statusCode);
		}

		return message;
	}

	/**
	 * Default reaction shows the error with a retries hint. Subclasses can override it to keep the
	 * capture going.
	 */
	protected void onServerAuthenticationFailed(int retriesRemaining, String errorMessage) {
		reportRetriesRemaining(retriesRemaining, errorMessage);
	}

	/**
	 * Error text and the max-attempts string, separated by a newline.
	 */
	protected String getNoRetriesRemainingMessage(String errorMessage) {
		StringBuilder sb = new StringBuilder();
		sb.append(errorMessage).append("\n");
		sb.append(getContext().getString(R.string.authenticator_max_attempts));
		return sb.toString();
	}

	/**
	 * Busy state is the global BusyIndicator, not per fragment.
	 */
	protected boolean isAuthenticateWait() {
		return BusyIndicator.isShowing();
	}

	protected void onAuthenticateWait(boolean busy) {
		setBusy(busy);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	protected void start() {

	}

	public boolean checkPermissions(String permissionName) {

		return checkPermissions(permissionName, 0);
	}

	/**
	 * Returns true below API 23 or when detached. Otherwise, if the permission is not granted, it
	 * requests it with requestCode and returns false, so the caller must wait for the permission
	 * result before capturing.
	 */
	public boolean checkPermissions(String permissionName, int requestCode) {

		boolean hasPermission = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity() != null) {

			if (getActivity().checkSelfPermission(permissionName) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] { permissionName }, requestCode);
				hasPermission = false;
			}
		}

		return hasPermission;
	}

	/*
	 * Called when the visibility of a managed fragment changes.
	 */
	protected void onVisible(boolean visible) {

	}

	/**
	 * True only when the fragment is added, attached, not being removed and visible. start() needs
	 * all four.
	 */
	public boolean isFragmentUIActive() {
		return isAdded() && !isDetached() && !isRemoving() && isVisible();
	}

	/**
	 * Used as the show/hide signal for managed fragments. When shown with an active UI, onVisible
	 * and start run at once. When shown too early, a worker thread polls every 500 ms until the UI
	 * is active or the fragment is hidden, then posts back to the handler, which re-checks
	 * visibility before starting.
	 */
	@Override
	public void setMenuVisibility(boolean visible) {
		super.setMenuVisibility(visible);

		mManagedVisible = visible;

		if (visible) {
			if (isFragmentUIActive()) {
				onVisible(true);
				start();
			} else {
				// The fragment UI is not yet available start a thread to wait
				// for
				// it to become available, while the fragment stays visible
				new Thread(new Runnable() {
					public void run() {
						try {
							while (!isFragmentUIActive() && mManagedVisible) {
								synchronized (semaphore) {
									// wait requires holding the monitor, hence the synchronized
									// block. The timeout bounds each poll to 500 ms.
									semaphore.wait(500);
								}
							}
						} catch (Exception ex) {
							Log.e("DAON", "THREAD: " + ex.getMessage());
						}

						// Posted so that onVisible and start run on the handler's looper thread,
						// not on the worker thread.
						handler.post(new Runnable() {
							public void run() {
								// Double check this fragment is still visible
								if (mManagedVisible) {
									onVisible(true);
									CaptureFragment.this.start();
								}
							}
						});
					}
				}).start();
			}
		} else {
			// onVisible(false) is only called when the UI exists to be hidden.
			if (isFragmentUIActive()) {
				onVisible(false);
			}
		}
	}

	/**
	 * Registers the broadcast receiver for this fragment. Unmanaged fragments require the activity
	 * to implement CaptureListener, and a ClassCastException names the activity otherwise. Managed
	 * fragments leave callback null, so the host-callback posts elsewhere are skipped.
	 */
	@CallSuper
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		eventReceiver = createEventReceiver();
		BroadcastSender.getInstance(getActivity()).register(eventReceiver);

		if (!isManaged()) {
			// Verify that the host activity implements the callback interface
			try {
				callback = (CaptureListener) activity;
			} catch (ClassCastException e) {
				// The activity doesn't implement the interface, throw exception
				throw new ClassCastException(activity.toString() + " must implement CaptureCallback");
			}
		}

	}

	@CallSuper
	@Override
	public void onStart() {

		Log.d("sttt", "fragment onStart. Handler ID: " + getHandlerID());

		super.onStart();

		// Each start clears a previous cancel, and the stopwatch times this capture until
		// captureComplete or captureFailed stops it into infoBundle.
		cancelled = false;

		stopWatch.start();

		if (!isManaged()) {
			start();
		}

		// Read again on every start, so a change to the global setting takes effect the next time
		// the fragment starts.
		overlayDetectionEnabled = AuthState.getInstance().isOverlayDetectionEnabled();

		if (overlayDetectionEnabled) {
			initListeners();
		}

	}

	protected void initListeners() {

		// Returns false for touches flagged as coming through an obscured window, and true for all
		// others. Only the first obscured touch shows the alert, because overlayAlertShown stays
		// true until onActivityResult with request code 0 clears it.
		CaptureActivity.TouchListener tl = new CaptureActivity.TouchListener() {

			@Override
			public boolean onTouch(MotionEvent event) {
				int flags = event.getFlags();

				if ((flags & MotionEvent.FLAG_WINDOW_IS_OBSCURED) == MotionEvent.FLAG_WINDOW_IS_OBSCURED) {
					if (!overlayAlertShown) {

						showOverlayAlert();

						overlayAlertShown = true;
					}
					return false;
				}
				return true;
			}
		};

		// Overlay detection only works when the host is a CaptureActivity; other hosts register no
		// listener.
		if (getActivity() instanceof CaptureActivity) {
			((CaptureActivity) getActivity()).registerMyOnTouchListener(tl);
		}
	}

	/**
	 * Kept in overlayDialog so onActivityResult can dismiss it. Outside touches do not close it.
	 */
	protected void showOverlayAlert() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

		// creating a message
		builder.setTitle(R.string.obscure_window_alert_title);
		builder.setMessage(R.string.obscure_window_alert_message);

		builder.setPositiveButton(R.string.obscure_window_positive_button, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		overlayDialog = builder.create();
		overlayDialog.setCanceledOnTouchOutside(false);

		overlayDialog.show();
	}

	@Override
	public void onStop() {

		super.onStop();
	}

	@CallSuper
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Log.d("sttt", "fragment onSaveInstanceState");

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		Log.d("sttt", "fragment onViewStateRestored");

		if (savedInstanceState != null) {
			Log.d("sttt", "fragment onViewStateRestored: saved Instance state != null");
		}

		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		Log.d("sttt", "fragment onDestroy");

		super.onDestroy();
		// Messaging is closed on destroy, so work still running in the background cannot message
		// the controller for a dead fragment. A thread waiting for the UI stops waiting.
		setMessagingEnabled(false);
		mManagedVisible = false;

		// Stops broadcasts from reaching a destroyed fragment.
		if (eventReceiver != null) {
			BroadcastSender.getInstance(getActivity()).unregister(eventReceiver);
		}
	}

	/*
	 * Completes the capture process, generating an EC key pair when the key
	 * does not exist yet.
	 */
	protected void completeCaptureAndRegisterKeys(final int successMessageRes, final int failureMessageRes,
			final int delayMillis) {

		// Records whether the busy indicator was shown, so the outer catch hides it only in that
		// case.
		boolean waitStarted = false;

		try {
			Bundle keyStoreBundle = new Bundle();

			keyStoreBundle.putString("key.property.algorithm", "EC");

			String keyStoreOrder = getExtension("keyStoreOrder", null);
			if (keyStoreOrder != null) {
				keyStoreBundle.putString("keyStoreOrder", keyStoreOrder);
			}

			// The key store is built with the EC algorithm, plus a "keyStoreOrder" extension when
			// one is given.
			final SecureKeyStore keyStore = SecureStorageFactory.createSecureKeyStore(this.getContext(), keyStoreBundle);

			// For ADOS the busy indicator stays up after this method returns. The event receiver
			// hides it when the server reply arrives.
			if (getType() == AuthenticatorType.ADOS) {

				waitStarted = true;
				onAuthenticateWait(true);
			}

			// A key pair is generated only when a key name is given and the store lacks it.
			// Generation runs on a new thread so the caller is not blocked. Completion and failure
			// are then reported from that thread.
			if (getKey() != null && !keyStore.containsKey(getKey())) {

				if (getType() == AuthenticatorType.STANDARD) {
					waitStarted = true;
					onAuthenticateWait(true);
				}

				new Thread(new Runnable() {
					public void run() {
						try {
							Bundle keyStoreExtensions = new Bundle();
							// The optional challenge arrives as Base64 text and is decoded before
							// it goes to the key store.
							String challenge = getExtension("key.attestation.challenge", null);
							if (challenge != null) {
								keyStoreExtensions.putByteArray("key.property.attestation.challenge",
										Base64.decode(challenge, Base64.DEFAULT));
							}

							keyStore.generateKeyPair(getKey(), keyStoreExtensions);

							if (challenge != null) {
								String keyAttestation = keyStore.getKeyAttestation(getKey());
								if (keyAttestation != null) {
									getInfoExtensions().putString("key.attestation", keyAttestation);
								} else {
									// When the store gives no attestation, a fixed fallback
									// value is stored under "key.attestation".
									getInfoExtensions().putString("key.attestation", "p");
								}
							}

							getInfoExtensions().putString("keyStoreType", keyStore.getType());
							getInfoExtensions().putString("dataStoreType", getDataStorageType());

							// Only STANDARD reports success locally. For ADOS, success is shown
							// when TerminateUI reports it.
							if (getType() == AuthenticatorType.STANDARD) {
								onAuthenticateWait(false);
								reportCaptureSucceeded(successMessageRes);
							}

							captureComplete(delayMillis);

						} catch (Exception e) {
							// Any failure in generation or completion hides the busy indicator and
							// ends the capture with error 2002.
							onAuthenticateWait(false);
							reportCaptureFailed(e, failureMessageRes);
							captureFailed(2002, e.getLocalizedMessage(),
									DELAY_MILLIS);
						}
					}
				}).start();

			} else {

				// Any factor except SILENT resets the global usage counter on success.
				if (getFactor() != VerificationFactor.SILENT) {
					UsageCounter.getInstance().reset();
				}

				// STANDARD success with an existing key zeroes the persisted failure counter
				// before reporting.
				if (getType() == AuthenticatorType.STANDARD) {
					resetAttemptsOnSuccess();
					onAuthenticateWait(false);
					reportCaptureSucceeded(successMessageRes);
				}
				captureComplete(delayMillis);
			}

		} catch (Exception e) {

			if (waitStarted) {
				onAuthenticateWait(false);
			}

			reportCaptureFailed(e, failureMessageRes);
			captureFailed(2002, e.getLocalizedMessage(), DELAY_MILLIS);
		}
	}

	/**
	 * Returns "None" when the store has no user key value for this authenticator.
	 */
	protected String getDataStorageType() throws Exception {
		String storageType = StoreFactory.getUserKeyValue(getContext(), getAuthenticatorId());
		if (storageType == null) {
			storageType = "None";
		}
		return storageType;
	}

	/**
	 * If the lock status lookup throws, the state stays PERMANENT, so the counter is zeroed and
	 * true is returned.
	 */
	protected boolean resetAttempts() {
		LockState lockState = LockState.PERMANENT;

		try {
			lockState = StoreFactory.getDefaultStore(getContext()).getLockStatus(getAuthenticatorId());
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (lockState == LockState.TEMPORARY || lockState == LockState.PERMANENT) {
			AttemptCounter.setCount(getContext(), getCounterStorageId(), 0);
			return true;
		} else {
			return false;
		}
	}

	protected void resetAttemptsOnSuccess() {
		AttemptCounter.setCount(getContext(), getCounterStorageId(), 0);
	}

	protected void resetRegAttempts() {
		AttemptCounter.setCount(getContext(), getRegCounterStorageId(), 0);
	}

	/**
	 * Removes the four stored capture entries from the "extensions" store.
	 */
	public void clearCaptureData() {

		String[] keys = { "capture.schemeId", "capture.iv",
				"capture.data", "capture.cdek" };
		StoreFactory.removeEntries(getActivity(), "extensions", keys);
	}

	/**
	 * Nothing is reported when the fragment is detached, or when it is managed and currently
	 * hidden.
	 */
	protected void captureComplete(CaptureDelay delay) {
		if (getActivity() != null && isAdded()) {
			if (isManaged()) {
				if (mManagedVisible) {
					captureComplete(convertToMillis(delay));
				}
			} else {
				captureComplete(convertToMillis(delay));
			}
		}
	}

	/*
	 * Called when the capture process is complete. Store the capture meta data
	 * in the secure store and then notify the controller.
	 */
	protected void captureComplete(long delayMillis) {

		if (getType() == AuthenticatorType.STANDARD) {

			clearCaptureData();

			attempts = 0;
			try {
				StoreFactory.getDefaultStore(getContext()).resetLockout(getAuthenticatorId());
			} catch (Exception ignore) {
			}

		} else {
			try {
				captureProcessor.process(captureData, captureIv, getExtensions(), getInfoExtensions());

			} catch (Exception e) {
				reportCaptureFailed(e, failureMessageRes);
				captureFailed(2002, e.getLocalizedMessage(), DELAY_MILLIS);
				return;
			}
		}

		// The token is the current epoch time in milliseconds as a string.
		getInfoExtensions().putString("token", String.valueOf(System.currentTimeMillis()));

		stopWatch.stop(infoBundle);

		StoreFactory.putEntries(getActivity(), "extensions", infoBundle);

		// Registration sends the single key, while authentication sends the key list. Both then
		// disable messaging. With delay 2500 (MEDIUM), the controller message is delayed 2000 ms.
		if (isRegistration()) {
			notifyRegisterComplete(getHandlerID(), getKey(), infoBundle, delayMillis - 500);
		} else {
			notifyAuthenticateComplete(getHandlerID(), getKeyList(), infoBundle, delayMillis - 500);
		}

		// Only STANDARD notifies the host here. For other types, the host callback comes from the
		// TerminateUI broadcast.
		if (getType() == AuthenticatorType.STANDARD) {
			if (callback != null) {
				handler.postDelayed(new Runnable() {
					public void run() {
						callback.onCaptureComplete(getInfoExtensions());
					}
				}, delayMillis);
			}
		}

	}

	protected void captureFailed(int error, String errorMessage, CaptureDelay delay) {
		captureFailed(error, errorMessage, convertToMillis(delay), true);
	}

	protected void captureFailed(int error, String errorMessage, CaptureDelay delay, boolean terminate) {
		captureFailed(error, errorMessage, convertToMillis(delay), terminate);
	}

	protected void captureFailed(final int error, final String errorMessage, long delayMillis) {
		captureFailed(error, errorMessage, delayMillis, true); 
	}

	/**
	 * Records the error in infoBundle, persists it when attached, and tells the controller after
	 * delayMillis - 500. The host hears after the full delay. When terminate is false, messaging
	 * stays enabled so later attempts can still be reported.
	 */
	protected void captureFailed(final int error, final String errorMessage, long delayMillis, boolean terminate) {

		getInfoExtensions().putInt("info.error.code", error);
		getInfoExtensions().putString("info.error.message", errorMessage);

		if (infoBundle != null && getActivity() != null) {
			stopWatch.stop(infoBundle);

			StoreFactory.putEntries(getActivity(), "extensions", infoBundle);
			
		}

		notifyFailed(getHandlerID(), error, errorMessage, delayMillis - 500, terminate);
		
		// callback is non-null only for unmanaged fragments.
		if (callback != null) {
			handler.postDelayed(new Runnable() {
				public void run() {
					callback.onCaptureFailed(getInfoExtensions(), error, errorMessage);
				}
			}, delayMillis);
		}

	}

	protected void notifyRegisterComplete(String handlerID, String key, Bundle bundle, long delay) {

		// The first completion wins. Messaging is disabled afterwards, so a repeated completion
		// sends nothing.
		if (isMessagingEnabled()) { 

			Log.d("fingerfragment", "notifyRegisterComplete.");
			
			ControllerManager.getInstance().sendStringMessage(handlerID, key, bundle, delay);
			setMessagingEnabled(false);
		}

	}

	protected void notifyAuthenticateComplete(String handlerID, String[] keyList, Bundle bundle, long delay) {

		if (isMessagingEnabled()) { 

			Log.d("fingerfragment", "notifyAuthenticateComplete.");
			
			ControllerManager.getInstance().sendArrayMessage(handlerID, keyList, bundle, delay);
			setMessagingEnabled(false);
		}

	}

	/**
	 * Leaves messaging enabled, so any number of attempt failures can come before the terminal
	 * message.
	 */
	protected void notifyVerificationAttemptFailed(String handlerID, Bundle bundle, long delay) {

		if (isMessagingEnabled()) { 

			Log.d("fingerfragment", "notifyVerificationAttemptFailed.");
			
			ControllerManager.getInstance().sendBundleMessage(handlerID, bundle, delay);
		}

	}

	/**
	 * Tells the controller the UI flow is finished, then disables messaging.
	 */
	protected void notifyTerminateComplete(long delay) {

		if (isMessagingEnabled()) { 

			Log.d("fingerfragment", "notifyTerminateComplete.");
			
			ControllerManager.getInstance().postMainMessage(delay);
			setMessagingEnabled(false);
		}
	}

	protected void notifyFailed(String handlerID, int error, String errorMessage, long delayMillis) { 
		notifyFailed(handlerID, error, errorMessage, delayMillis, true);
	}

	protected void notifyFailed(String handlerID, int error, String errorMessage, long delayMillis, boolean terminate) { 

		if (isMessagingEnabled()) { 

			// A non-terminating failure keeps messaging on, and a terminating one turns it off.
			boolean enableMessaging = !terminate;
			
			Log.d("fingerfragment", "notifyFailed. SetMessagingEnabled " + enableMessaging);
			
			ControllerManager.getInstance().sendErrorMessage(handlerID, error, errorMessage, delayMillis);			
			setMessagingEnabled(enableMessaging);
		}

	}

	/**
	 * TEMPORARY shows no snackbar here. Subclasses can override this method to present any lock
	 * type.
	 */
	protected void reportAuthenticatorLocked(LockInfo lockInfo) {

		switch (lockInfo.getLockType()) {
		case PERMANENT:
			showMessage(R.string.authenticator_locked, false);

			break;

		case MAX_ATTEMPTS:
			showMessage(R.string.authenticator_max_attempts, false);

			break;

		default:
			break;
		}
	}

	/**
	 * Uses the field value of attempts. With a maximum of 5 and attempt 2, attemptsRemaining is 3.
	 * lockStatus defaults to UNLOCKED and is replaced by addFailedAttemptLockedParams once the
	 * maximum is reached.
	 */
	protected void addFailedAttemptParams(Bundle params) {
		params.putInt("attempt", attempts);

		params.putInt("attemptsRemaining", getMaxAttempts() - attempts);
		params.putInt("globalAttempt", UsageCounter.getInstance().getCount());
		params.putString("lockStatus", LockState.UNLOCKED.toString());
	}

	protected void addFailedAttemptLockedParams(Bundle params, LockState lockState, int tempLockSeconds) {

		// tempLockSeconds is added only for a temporary lock.
		params.putString("lockStatus", lockState.toString());

		if (lockState == LockState.TEMPORARY) {
			params.putInt("tempLockSeconds", tempLockSeconds);
		}
	}

	protected void setBusy(boolean busy) {
		if (busy) {
			BusyIndicator.show(getActivity(), null);
		} else {
			BusyIndicator.hide(getActivity());
		}
	}

	/**
	 * Posted to the handler, so it can be called from the key generation thread. A resource of 0
	 * shows nothing.
	 */
	protected void reportCaptureSucceeded(final int messageRes) {
		handler.post(new Runnable() {
			public void run() {
				showMessage(messageRes, false);
			}
		});
	}

	/**
	 * Shows only the given message resource, posted to the handler like the success message.
	 */
	protected void reportCaptureFailed(final Exception e, final int errorMessage) {
		handler.post(new Runnable() {
			public void run() {
				showMessage(errorMessage, false);
			}
		});
	}

	/**
	 * One retry uses the singular string. More than one formats the count into the plural string.
	 * Zero or fewer, including -1 when the count was absent, asks to try again.
	 */
	protected void reportRetriesRemaining(int retriesRemaining, String errorMessage) {

		if (retriesRemaining > 0) {
			if (retriesRemaining == 1) {
				StringBuilder sb = new StringBuilder();
				sb.append(errorMessage).append("\n");
				sb.append(getContext().getString(R.string.retry_remaining));

				showMessage(sb.toString(), false);
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append(errorMessage).append("\n");
				sb.append(getContext().getString(R.string.retries_remaining, retriesRemaining));

				showMessage(sb.toString(), false);
			}
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append(errorMessage).append("\n");
			sb.append(getResources().getString(R.string.try_again));

			showMessage(sb.toString(), false);
		}
	}

	/**
	 * Vibrates for 200 ms when the device has a vibrator and the fragment is attached.
	 */
	@SuppressLint("MissingPermission")
	protected void vibrate() {

		Activity activity = getActivity();

		if (activity != null) {

			Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

			if (vibrator != null && vibrator.hasVibrator()) {

				vibrator.vibrate(200);
			}
		}
	}

	/**
	 * A resource id of 0 means no message.
	 */
	protected void showMessage(int resID, boolean showContinuously) {

		if (resID != 0 && getActivity() != null) {
			showMessage(getString(resID), showContinuously);
		}
	}

	/**
	 * Empty or null text, or a detached fragment, shows nothing. The snackbar sits on the
	 * activity's content view and allows five lines, so error-plus-hint messages fit.
	 */
	protected void showMessage(String string, boolean showContinuously) {

		if (string != null && string.length() > 0 && getActivity() != null) {

			Snackbar snack = Snackbar.make(getActivity().findViewById(android.R.id.content), string,
					showContinuously ? BaseTransientBottomBar.LENGTH_INDEFINITE : BaseTransientBottomBar.LENGTH_LONG);

			View view = snack.getView();
			TextView textView = view.findViewById(com.google.android.material.R.id.snackbar_text);
			textView.setMaxLines(5);

			snack.show();
		}
	}

	/**
	 * Subclasses override this to choose the persisted key used by incrementAttempts,
	 * resetAttempts and resetAttemptsOnSuccess.
	 */
	protected String getCounterStorageId() {
		return "";
	}

	/**
	 * Key for the registration counter used by incrementRegAttempts and resetRegAttempts.
	 */
	protected String getRegCounterStorageId() {
		return "";
	}

	/**
	 * Increments and persists the counter. Every call counts one more
	 * failure. The read and write are separate steps and are not atomic.
	 */
	protected int incrementAttempts() {

		String storageId = getCounterStorageId();

		int attempts = AttemptCounter.getCount(getContext(), storageId);

		// A stored count of 2 becomes 3, which is written back and returned.
		attempts++;

		AttemptCounter.setCount(getContext(), storageId, attempts);

		return attempts;
	}

	protected int incrementRegAttempts() {

		String storageId = getRegCounterStorageId();

		int attempts = AttemptCounter.getCount(getContext(), storageId);

		attempts++;

		AttemptCounter.setCount(getContext(), storageId, attempts);

		return attempts;
	}

	/**
	 * Read from the "lock.max.attempts" string extension. A non-numeric value throws
	 * NumberFormatException from Integer.valueOf.
	 */
	protected int getMaxAttempts() {
		return getIntegerExtension("lock.max.attempts", DEFAULT_MAX_ATTEMPTS);
	}

	protected boolean isCancelled() {
		return cancelled;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 dismisses the overlay alert and re-arms it for the next obscured touch.
		if (requestCode == 0) {
			overlayDialog.dismiss();
			overlayAlertShown = false;
		}
	}

	/**
	 * Reads "extra.managed" from the arguments; with no arguments the fragment is unmanaged.
	 */
	protected boolean isManaged() {

		Bundle args = getArguments();

		if (args != null) {
			return args.getBoolean("extra.managed", false);
		} else {
			return false;
		}
	}

	protected boolean isRegistration() {

		Bundle args = getArguments();

		if (args != null) {
			return args.getBoolean("extra.registration", false);
		}

		return false;
	}

	/**
	 * Handler id matched against broadcasts and used for every controller message. It is null
	 * without arguments.
	 */
	protected String getHandlerID() {

		Bundle args = getArguments();

		if (args != null) {
			return args.getString("extra.handler.id");
		}

		return null;
	}

	@Override
	public String getAuthenticatorId() {

		Bundle args = getArguments();

		if (args != null) {
			return args.getString("extra.id");
		}

		return null;
	}

	protected String getKey() {

		Bundle args = getArguments();

		if (args != null) {
			return args.getString("extra.key");
		}

		return null;
	}

	/**
	 * Returns the argument bundle itself, so changes such as those in onUserAuthenticationFailed
	 * are seen by every later extension read.
	 */
	protected Bundle getExtensions() {

		Bundle args = getArguments();

		if (args != null) {
			return args.getBundle("extra.extensions");
		}

		return null;
	}

	protected String[] getKeyList() {

		Bundle args = getArguments();

		if (args != null) {
			return args.getStringArray("extra.keys");
		}

		return null;
	}

	public String getExtension(String key, String defaultValue) {

		Bundle b = getExtensions();

		if (b == null) {
			return defaultValue;
		}

		return b.getString(key, defaultValue);
	}

	/**
	 * Extensions hold strings, so "7" gives 7. A missing key or missing bundle gives the default,
	 * and non-numeric text throws NumberFormatException.
	 */
	public int getIntegerExtension(String key, int defaultValue) {

		Bundle b = getExtensions();

		if (b != null) {
			String value = b.getString(key);

			if (value != null) {
				return Integer.valueOf(value);
			}
		}

		return defaultValue;
	}

	public double getDoubleExtension(String key, double defaultValue) {

		Bundle b = getExtensions();

		if (b != null) {
			String value = b.getString(key);

			if (value != null) {
				return Double.valueOf(value);
			}
		}

		return defaultValue;
	}

	public float getFloatExtension(String key, float defaultValue) {

		Bundle b = getExtensions();

		if (b != null) {
			String value = b.getString(key);

			if (value != null) {
				return Float.valueOf(value);
			}
		}

		return defaultValue;
	}

	/**
	 * Any text other than "true", ignoring case, gives false.
	 */
	public boolean getBooleanExtension(String key, boolean defaultValue) {

		Bundle b = getExtensions();

		if (b != null) {
			String value = b.getString(key);

			if (value != null) {
				return Boolean.valueOf(value);
			}
		}

		return defaultValue;
	}

	/**
	 * True only when the key holds a String value; other value types count as absent.
	 */
	public boolean isExtensionPresent(String key) {

		Bundle b = getExtensions();

		if (b != null) {
			String value = b.getString(key);

			if (value != null) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the live bundle, so callers' changes are persisted and sent with the result.
	 */
	protected Bundle getInfoExtensions() {
		return infoBundle;
	}

	/**
	 * Returns null when "extra.type" is missing or names no AuthenticatorType. A null type skips
	 * every STANDARD and ADOS branch, so captureComplete treats it like a non-STANDARD type.
	 */
	public AuthenticatorType getType() {

		Bundle args = getArguments();
		if (args != null) {
			String value = args.getString("extra.type");
			if (value != null) {

				try {
					return AuthenticatorType.valueOf(value);
				} catch (IllegalArgumentException e) {
				}

			}
		}

		return null;
	}

	public VerificationFactor getFactor() {

		Bundle args = getArguments();
		if (args != null) {
			String value = args.getString("extra.factor");
			if (value != null) {

				try {
					return VerificationFactor.valueOf(value);
				} catch (IllegalArgumentException e) {
				}

			}
		}

		return null;
	}

	@Override
	public void setCancelledByParentActivity(boolean cancelled) {
		this.cancelledByParent = cancelled;
	}

	public boolean isCancelledByParentActivity() {
		return this.cancelledByParent;
	}

	/**
	 * Re-enables messaging so the cancel error (code 5, no message, no delay) reaches the
	 * controller even after an earlier terminal message. The capture is then terminated.
	 */
	@Override
	public void cancel() {
		cancelled = true;
		messagingEnabled = true;
		captureFailed(5, null, 0);
	}

	@Override
	public String getInstanceId() {
		return getHandlerID();
	}

	protected void completeCaptureAndRegisterKeys(final int successMessageRes, final int failureMessageRes) {
		completeCaptureAndRegisterKeys(successMessageRes, failureMessageRes, DELAY_MILLIS);
	}

	protected void completeCaptureAndRegisterKeys(final int successMessageRes, final int failureMessageRes,
			CaptureDelay delay) {
		// Same gating as captureComplete(CaptureDelay): detached fragments, and managed fragments
		// that are hidden, do nothing.
		if (getActivity() != null & isAdded()) {
			if (isManaged()) {
				if (mManagedVisible) {
					completeCaptureAndRegisterKeys(successMessageRes, failureMessageRes, convertToMillis(delay));
				}
			} else {
				completeCaptureAndRegisterKeys(successMessageRes, failureMessageRes, convertToMillis(delay));
			}
		}
	}

	protected void completeCaptureAndRegisterKeys() {
		// Resource ids of 0 mean no success or failure snackbar.
		completeCaptureAndRegisterKeys(0, 0);
	}

	protected void completeCaptureAndRegisterKeys(CaptureDelay delay) {
		completeCaptureAndRegisterKeys(convertToMillis(delay));
	}

	protected void completeCaptureAndRegisterKeys(final int delayMillis) {
		completeCaptureAndRegisterKeys(0, 0, delayMillis);
	}

	/*
	 * Completes the capture, generates keys, and then calls
	 * captureComplete(long). The captureComplete method then encrypts the
	 * capture data, stores it in the secure store and notifies the controller
	 * with the meta data relating to the capture.
	 */
	protected void completeCaptureAndRegisterKeys(final byte[] captureData, final int successMessageRes,
			final int failureMessageRes) {
		completeCaptureAndRegisterKeys(captureData, successMessageRes, failureMessageRes, DELAY_MILLIS);
	}

	protected void completeCaptureAndRegisterKeys(final byte[] captureData, byte[] captureIv,
			final int successMessageRes, final int failureMessageRes) {
		completeCaptureAndRegisterKeys(captureData, captureIv, successMessageRes, failureMessageRes, DELAY_MILLIS);
	}

	protected void completeCaptureAndRegisterKeys(final byte[] captureData, final int successMessageRes,
			final int failureMessageRes, CaptureDelay delay) {
		completeCaptureAndRegisterKeys(captureData, successMessageRes, failureMessageRes, convertToMillis(delay));
	}

	protected void completeCaptureAndRegisterKeys(final byte[] captureData, byte[] captureIv,
			final int successMessageRes, final int failureMessageRes, CaptureDelay delay) {
		completeCaptureAndRegisterKeys(captureData, captureIv, successMessageRes, failureMessageRes,
				convertToMillis(delay));
	}

	protected void completeCaptureAndRegisterKeys(final byte[] captureData, final int successMessageRes,
			final int failureMessageRes, final int completionDelayMillis) {

		// Stores the capture inputs for captureComplete and the event receiver. The key step then
		// runs with zero delay, while the given delay is kept for the TerminateUI success path.
		this.completionDelayMillis = completionDelayMillis;

		this.captureData = captureData;

		this.failureMessageRes = failureMessageRes;
		this.successMessageRes = successMessageRes;

		completeCaptureAndRegisterKeys(successMessageRes, failureMessageRes, 0);
	}

	protected void completeCaptureAndRegisterKeys(final byte[] captureData, byte[] captureIv,
			final int successMessageRes, final int failureMessageRes, final int completionDelayMillis) {

		// Stores the IV and then takes the same path as the overload without an IV.
		this.captureIv = captureIv;

		completeCaptureAndRegisterKeys(captureData, successMessageRes, failureMessageRes, completionDelayMillis);
	}

	/*
	 * Complete capture and call captureComplete(long) to store the capture meta
	 * data
	 */
	protected void completeRegistration(final int successMessageRes, final int failureMessageRes) throws Exception {
		completeRegistration(successMessageRes, failureMessageRes, DELAY_MILLIS);
	}

	protected void completeRegistration(final int successMessageRes, final int failureMessageRes, CaptureDelay delay)
			throws Exception {
		completeRegistration(successMessageRes, failureMessageRes, convertToMillis(delay));
	}

	protected void completeRegistration(final int successMessageRes, final int failureMessageRes, final int delayMillis)
			throws Exception {

		// A new enrolment starts with no failures recorded in the store, before keys are created. A store failure
		// propagates to the caller instead of becoming a capture failure.
		StoreFactory.getDefaultStore(getContext()).resetLockout(getAuthenticatorId());

		// Reached only if the lockout reset succeeded.
		completeCaptureAndRegisterKeys(successMessageRes, failureMessageRes, delayMillis);

	}
	
	public boolean isMessagingEnabled() {
		return messagingEnabled;
	}
	
	/**
	 * Called by the event receiver, by completion and failure notifications, and by onDestroy to
	 * open or close controller messaging.
	 */
	public void setMessagingEnabled(boolean messagingEnabled) {
		this.messagingEnabled = messagingEnabled;
	}
	
}
