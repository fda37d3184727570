/*
 * Wraps AndroidX BiometricPrompt behind the Authenticator contract and needs a signature and a
 * Fragment or FragmentActivity host. authenticate clears the per-attempt flags and builds a fresh
 * prompt. The prompt's inner callback turns prompt errors into AuthCallback calls. cancel marks
 * the cancel as requested, so the cancel error that follows is forwarded rather than dropped. On
 * Android Q and later a lockout is latched, so later rejected fingers are not reported.
 */
package com.qualevik.sdk.device.fingerprint;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.qualevik.sdk.device.R;

import java.security.Signature;
import java.util.concurrent.Executor;

public class BiometricAuthenticator extends Authenticator {

	private final LifecycleOwner host;
	private Context context;
	private BiometricPrompt prompt;
	/**
	 * Set on lockout errors and blocks onFailed for rejected fingers until the next authenticate
	 * clears it.
	 */
	private boolean lockedOut;
	private boolean cancelRequested;
	/**
	 * When set, a requested cancel is reported as ERROR_USER_CANCELED instead of ERROR_CANCELED.
	 */
	private boolean pendingRetry;

	BiometricAuthenticator(Context context, LifecycleOwner host) {
		this.host = host;
		this.context = context;
	}

	/**
	 * Bundle.getString falls back to the resource string when the key is absent, so a null bundle
	 * and a missing key both give the default text.
	 */
	private String getStringOrDefault(Bundle parameters, String key, int id) {
		if (parameters != null) {
			return parameters.getString(key, context.getString(id));
		}
		return context.getString(id);
	}

	@Override
	public void cancel() {
		// Without a prompt from an earlier authenticate there is nothing to cancel, and the flag
		// stays unset.
		if (prompt != null) {
			cancelRequested = true;
			prompt.cancelAuthentication();
		}
	}

	@Override
	public void authenticate(Signature crypto, Bundle parameters, AuthCallback callback) throws IllegalArgumentException {
		if(callback == null){
			throw new IllegalArgumentException();
		}
		// Flags from the previous attempt are cleared before a new prompt is created.
		cancelRequested = false;
		pendingRetry = false;
		lockedOut = false;
		Executor executor = ContextCompat.getMainExecutor(context);
		// The prompt must attach to a Fragment or FragmentActivity, so a null host is rejected
		// after the flags are reset.
		if (host == null) {
			throw new IllegalArgumentException("No Fragment or FragmentActivity provided");
		} else if (host instanceof Fragment) {
			prompt = new BiometricPrompt(((Fragment) host), executor, new BiometricCallback(callback));
		} else if (host instanceof FragmentActivity) {
			prompt = new BiometricPrompt(((FragmentActivity) host), executor, new BiometricCallback(callback));
		}
		BiometricPrompt.CryptoObject cryptoObject = null;
		if (crypto != null) {
			cryptoObject = new BiometricPrompt.CryptoObject(crypto);
		}
		// A null signature reaches the else branch and throws IllegalStateException, so callers
		// must always pass one.
		if (cryptoObject != null) {
			setAuthenticating(true);
			BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder();
			if (parameters != null) {
				builder.setConfirmationRequired(parameters.getBoolean("confirmation"));
			}
			// The bundle keys title, negative, description and subtitle override the resource
			// defaults; an empty description or subtitle is left unset.
			builder.setTitle(getStringOrDefault(parameters, "title", R.string.biometric_title));
			builder.setNegativeButtonText(getStringOrDefault(parameters, "negative", R.string.biometric_negative_button));
			String description = getStringOrDefault(parameters, "description", R.string.biometric_description);
			if ((description != null) && !description.isEmpty()) {
				builder.setDescription(description);
			}
			String subtitle = getStringOrDefault(parameters, "subtitle", R.string.biometric_subtitle);
			if ((subtitle != null) && !subtitle.isEmpty()) {
				builder.setSubtitle(subtitle);
			}
			BiometricPrompt.PromptInfo promptInfo = builder.build();
			prompt.authenticate(promptInfo, cryptoObject);
		} else {
			throw new IllegalStateException();
		}
	}

	@Override
	public boolean hasEnrolledFingerprints() throws SecurityException {
		int supportedAuthentication = BiometricManager
				.from(context)
				.canAuthenticate();
		return supportedAuthentication == BiometricManager.BIOMETRIC_SUCCESS;
	}

	@Override
	public boolean isHardwareDetected() throws SecurityException {
		int supportedAuthentication = BiometricManager
				.from(context)
				.canAuthenticate();
		return supportedAuthentication != BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE
				&& supportedAuthentication != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
	}

	private class BiometricCallback extends BiometricPrompt.AuthenticationCallback {

		private final AuthCallback callback;

		BiometricCallback(AuthCallback callback) {
			this.callback = callback;
		}

		@Override
		public void onAuthenticationError(int errorCode, CharSequence errString) {
			super.onAuthenticationError(errorCode, errString);
			setAuthenticating(false);
			// A cancel that the caller did not request is dropped without notifying the callback.
			if (!((errorCode == BiometricPrompt.ERROR_CANCELED) && !cancelRequested)) {
				// For example, tapping the negative button arrives as ERROR_NEGATIVE_BUTTON and is
				// reported as ERROR_USER_CANCELED.
				if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
					errorCode = BiometricPrompt.ERROR_USER_CANCELED;
				}
				if (errorCode == BiometricPrompt.ERROR_CANCELED) {
					if (pendingRetry) {
						pendingRetry = false;
						errorCode = BiometricPrompt.ERROR_USER_CANCELED;
					}
				}
				callback.onError(errorCode, errString);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// A lockout is reported twice, as onError and then onFailed, and is latched so
					// later onAuthenticationFailed calls are suppressed.
					if ((errorCode == BiometricPrompt.ERROR_LOCKOUT)
							|| (errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT)) {
						lockedOut = true;
						callback.onFailed();
					}
				}
				prompt.cancelAuthentication();
			}
		}

		@Override
		public void onAuthenticationFailed() {
			super.onAuthenticationFailed();
			if (!lockedOut) {
				callback.onFailed();
			}
		}

		@Override
		public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
			super.onAuthenticationSucceeded(result);
			setAuthenticating(false);
			callback.onSucceeded();
		}

	}

}
