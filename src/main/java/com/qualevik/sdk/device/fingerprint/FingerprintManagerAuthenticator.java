/*
 * Drives the platform FingerprintManager, API 23 and later, to authenticate with a signature.
 * authenticate installs a fresh CancellationSignal and an inner callback. That callback reads the
 * shared succeeded, cancelRequested and retryPending flags to drop late errors and cancels nobody
 * asked for. cancel sets cancelRequested before signalling, so the resulting cancel error is
 * forwarded. probeFingerprint is a separate static helper that starts an authentication and
 * cancels it shortly after.
 */
package com.qualevik.sdk.device.fingerprint;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.hardware.fingerprint.FingerprintManager.AuthenticationCallback;
import android.hardware.fingerprint.FingerprintManager.AuthenticationResult;
import android.hardware.fingerprint.FingerprintManager.CryptoObject;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import java.security.Signature;

public class FingerprintManagerAuthenticator extends Authenticator {

	private FingerprintManager manager;
	private CancellationSignal cancelSignal = null;
	private boolean succeeded = false;
	private boolean cancelRequested;
	private boolean retryPending;

	@TargetApi(Build.VERSION_CODES.M)
	public FingerprintManagerAuthenticator(Context context) {
		// Below API 23 the manager stays null. The hardware and enrollment checks then return
		// false, and authenticate reports an error.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	public static void probeFingerprint(Context context, Signature crypto)
			throws Exception {
		FingerprintManager manager = (FingerprintManager)
				context.getSystemService(Context.FINGERPRINT_SERVICE);
		// Returns without doing anything when the device has no fingerprint service.
		if (manager == null) {
			return;
		}
		CryptoObject cryptoObject = null;
		if (crypto != null) {
			cryptoObject = new CryptoObject(crypto);
		}
		AuthenticationCallback cb = new AuthenticationCallback() {
			@Override
			public void onAuthenticationSucceeded(
					AuthenticationResult result) {
			}

			@Override
			public void onAuthenticationError(int errMsgId,
											  CharSequence errString) {
			}

			@Override
			public void onAuthenticationFailed() {
			}

			@Override
			public void onAuthenticationHelp(int helpMsgId,
											 CharSequence helpString) {
			}
		};
		CancellationSignal cs = new CancellationSignal();
		Object lock = new Object();
		CryptoObject finalCryptoObject = cryptoObject;
		boolean[] issued = {false};
		new Thread(() -> {
			// The worker thread needs its own Looper because new Handler() with no arguments binds
			// to the current thread's Looper.
			Looper.prepare();
			manager.authenticate(
					finalCryptoObject, cs, 0, cb, new Handler());
			synchronized (lock) {
				issued[0] = true;
				lock.notifyAll();
			}
		}).start();
		synchronized (lock) {
			// Blocks the caller until the worker has issued the authenticate call, even when it
			// did so before this wait began.
			while (!issued[0]) {
				lock.wait();
			}
		}
		// The attempt stays active for 500 ms after it is issued and is then cancelled; the
		// callback ignores every outcome.
		Thread.sleep(500);
		cs.cancel();
	}
	
	@Override
	public void cancel() {
        cancelRequested = true;
        if (cancelSignal != null) {
            cancelSignal.cancel();
            // Clearing the signal turns a second cancel into a no-op until authenticate installs a
            // new one.
            cancelSignal = null;
        }
	}

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void authenticate (Signature crypto, Bundle parameters, AuthCallback callback)
		throws IllegalArgumentException {
		// Each attempt gets a fresh signal and cleared flags, so state from an earlier attempt
		// cannot leak into this one.
		cancelSignal = new CancellationSignal();
		succeeded = false;
		cancelRequested = false;
		retryPending = false;
		CryptoObject cryptoObject = null;
		if (crypto != null) {
			cryptoObject = new CryptoObject(crypto);
		}
		setAuthenticating(true);
		try {
			// Any exception thrown here, including one from a null manager, is reported as
			// FINGERPRINT_ERROR_UNABLE_TO_PROCESS.
			manager.authenticate(cryptoObject, cancelSignal, 0, new FingerprintCallback(callback), null);
		} catch (Exception e) {
			if (callback != null) {
				callback.onError(FingerprintManager.FINGERPRINT_ERROR_UNABLE_TO_PROCESS, e.getLocalizedMessage());
			}
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public boolean hasEnrolledFingerprints() throws SecurityException {
		return (manager != null) && manager.hasEnrolledFingerprints();
	}

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public boolean isHardwareDetected() throws SecurityException {
		return (manager != null) && manager.isHardwareDetected();
	}

	@TargetApi(Build.VERSION_CODES.M)
	private class FingerprintCallback extends AuthenticationCallback {

		private AuthCallback callback;

		FingerprintCallback(AuthCallback callback) {
			this.callback = callback;
		}

		@Override
		public void onAuthenticationError(int errorCode, CharSequence errString) {
			// Once a success has been delivered, any later error is ignored.
			if (succeeded) {
				return;
			}
            setAuthenticating(false);
			// A cancel that was not requested through cancel() is swallowed without notifying the
			// callback.
			if ((errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED)
					&& !cancelRequested) {
				return;
			}
			if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
				// When retryPending is set, a requested cancel is reported as
				// FINGERPRINT_ERROR_USER_CANCELED.
				if (retryPending) {
					retryPending = false;
					errorCode = FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED;
				}
			}
			if (callback != null) {
				callback.onError(errorCode, errString);
			}
		}

		@Override
		public void onAuthenticationFailed() {
			if (callback != null) {
				callback.onFailed();
			}
		}
		@Override
		public void onAuthenticationSucceeded(AuthenticationResult result) {
			succeeded = true;
            setAuthenticating(false);
            if (callback != null) {
				callback.onSucceeded();
			}
		}

	}

}
