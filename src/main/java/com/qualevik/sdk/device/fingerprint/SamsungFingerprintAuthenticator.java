/*
 * Runs fingerprint identification through the Samsung Pass SDK's system dialog on Lollipop and
 * later. authenticate stores the callback in a field that the shared identifyListener reads when
 * the dialog finishes. Each status becomes AuthCallback calls through one of two helpers:
 * failWithError also reports onFailed, and reportError does not.
 */
package com.qualevik.sdk.device.fingerprint;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.qualevik.sdk.device.R;
import com.qualevik.sdk.device.util.DebugLogger;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

import java.security.Signature;

/**
 * Authenticates using the Samsung Fingerprint sensor
 */
public class SamsungFingerprintAuthenticator extends Authenticator {

	private Context context;
	protected SpassFingerprint spassFingerprint;
	protected Spass spass;
	private AuthCallback callback;

	/**
	 * spass.initialize can throw SsdkUnsupportedException, so construction fails when the SDK is
	 * not supported.
	 */
	public SamsungFingerprintAuthenticator(Context context) throws SsdkUnsupportedException {
		this.context = context;
		spassFingerprint = new SpassFingerprint(context);
		spass = new Spass();
		spass.initialize(context);
	}

	private void failWithError(int errorId, int errorMessageId) {
		if (callback != null) {
			callback.onFailed();
			// A message id of zero or below gives a null message.
			callback.onError(errorId, (errorMessageId > 0 ? context.getResources().getString(errorMessageId) : null));
		}
	}

	private void reportError(int errorId, int errorMessageId) {
		if (callback != null) {
			callback.onError(errorId, (errorMessageId > 0 ? context.getResources().getString(errorMessageId) : null));
		}
	}

	@Override
	public void cancel() {
		try {
			spassFingerprint.cancelIdentify();
			// Below Lollipop an error is reported straight away; any exception from the SDK is
			// only logged.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				reportError(8, R.string.error_cancel);
			}
		} catch (Exception e) {
			DebugLogger.log("Identify: Cancel: " + e.getMessage());
		}
	}

	@Override
	public void authenticate(Signature crypto, Bundle parameters, AuthCallback callback) {
		// Stored before the checks so that the listener and both error helpers reach this caller.
		this.callback = callback;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (hasEnrolledFingerprints()) {
				spassFingerprint.startIdentifyWithDialog(context, identifyListener, false);
			} else {
				// Without an enrolled finger the dialog is never shown, and error 11 is reported
				// after onFailed.
				failWithError(11, R.string.error_no_prints);
			}
		} else {
			failWithError(1, R.string.error_hw_unavailable);
		}
	}

	protected SpassFingerprint.IdentifyListener identifyListener = new SpassFingerprint.IdentifyListener() {
		@Override
		public void onFinished(int status) {
			DebugLogger.log("Identify: Finished: " + status);
			setAuthenticating(false);
			// Results that arrive with no callback stored are dropped.
			if (callback == null) {
				return;
			}
			// Maps Spass identify status codes to SDK error codes
			switch (status) {
				case 8:
				// Only these two statuses skip onFailed. Statuses 0 and 100 report success, and
				// any status not listed becomes error 5.
				case 13:
					reportError(10, R.string.error_cancel);
					break;
				case 7:
					failWithError(1, R.string.error_hw_unavailable);
					break;
				case 4:
					failWithError(3, R.string.error_timeout);
					break;
				case 12:
					failWithError(2, R.string.error_unable_to_process);
					break;
				case 0:
				case 100:
					callback.onSucceeded();
					break;
				case 51:
					failWithError(7, R.string.error_lockout);
					break;
				default:
					failWithError(5, R.string.error_cancel);
			}
		}

		@Override
		public void onReady() {
			DebugLogger.log("Identify: Ready");
			// Marks authentication as active once the dialog is ready; onFinished clears it again.
			setAuthenticating(true);
		}

		@Override
		public void onStarted() {
			DebugLogger.log("Identify: User touched fingerprint sensor");
		}

		@Override
		public void onCompleted() {
			DebugLogger.log("Identify: Complete");
		}


	};

	@Override
	public boolean hasEnrolledFingerprints() {
		return spassFingerprint.hasRegisteredFinger();
	}


	@Override
	public boolean isHardwareDetected() {
		try {
			// Below Lollipop, or when the check throws, the result is false; exceptions are only
			// logged.
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					&& (spass != null)) {
				return spass.isFeatureEnabled(0);
			}
        } catch (Exception e) {
	        DebugLogger.log(e.getMessage());
        }
        return false;
	}
}
