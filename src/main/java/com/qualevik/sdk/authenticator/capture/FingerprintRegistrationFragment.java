/*
 * Drives fingerprint registration inside a capture flow. Lifecycle and visibility callbacks
 * (onStart, onResume, onVisible, setMenuVisibility) set a pending flag and call start(), which
 * runs authenticate() once per pending request and only until authentication completes.
 * authenticate() checks for enrolled fingerprints, decides whether this is an initial registration
 * and builds key flags. It then either creates the auth key silently through KeyPairSigner or
 * prompts through a BiometricSigner whose callback reports attempts, errors and success. Failures
 * pass through endCaptureWithAuthenticationFailure and captureFailed, which may cancel the prompt
 * on lockout, and pausing or hiding calls stop(), which cancels the prompt and can delete an
 * unfinished auth key.
 */
package com.qualevik.sdk.authenticator.capture;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.UsageCounter;
import com.qualevik.sdk.authenticator.authenticators.FingerprintAuthenticator;
import com.qualevik.sdk.authenticator.loader.AttemptCounter;
import com.qualevik.sdk.crypto.SecureKeyStore;
import com.qualevik.sdk.crypto.SecureStorageFactory;
import com.qualevik.sdk.crypto.exception.CryptoStateException;
import com.qualevik.sdk.device.AuthenticationCallback;
import com.qualevik.sdk.device.BiometricSigner;
import com.qualevik.sdk.device.KeyPairSigner;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.UnrecoverableKeyException;

/**
 * Finger capture fragment
 */
public class FingerprintRegistrationFragment extends CaptureFragment {
    
	/**
	 * Running prompt, or null when none is running; cancelFingerprintAuthentication() cancels and
	 * clears it, so a second cancel does nothing.
	 */
	protected BiometricSigner fp;
	/**
	 * Delay given to completeCaptureAndRegisterKeys on success and to lock counting in
	 * notifyVerificationAttemptFailed.
	 */
	private CaptureDelay fragmentFinishDelay = CaptureDelay.DEFAULT;
	
	/**
	 * Set by cancelFragmentOnLockout for codes 7 and 2003 and cleared by each start(); while set,
	 * a later code 7 from the prompt is ignored so the lockout is not handled twice.
	 */
	protected boolean lockedOutBySdk;
    /**
     * Nothing in this class sets it back to false, so once set, start() stops launching
     * authentication and stop() neither cancels the capture nor deletes the auth key.
     */
    protected boolean isAuthenticationComplete = false;
	
	/**
	 * Keeps start() and stop() paired across pause, resume and visibility changes; below Lollipop
	 * the error callback only reports failures while it is true.
	 */
	private boolean showing;
	/**
	 * Set when onPause stops a showing fragment, so the next onStart restarts it even in a managed
	 * context.
	 */
	private boolean stoppedByPause;
	
	/**
	 * Each caller sets this before start(), and start() clears it, so a repeated start() without a
	 * new request does nothing.
	 */
	private boolean startPending; 

	/**
	 * Set in onStart() so that the following onResume() does not start again.
	 */
	private boolean started;
	
	/**
	 * Last attempt value from the prompt callback, published in the info extensions and the
	 * failure bundle.
	 */
	protected int attempt;

	/**
	 * Cached key store answer, with null meaning not yet checked; nothing here resets it, so the
	 * first answer holds for the fragment's life.
	 */
	private Boolean authKeyPresent = null;

	/**
	 * True when a key exists but no fingerprint auth key yet; the auth key is then deleted if
	 * registration fails or is interrupted.
	 */
	private boolean initialRegistration;

	/**
	 * Set once a failure is reported so stop() skips cancelling and cleanup; cleared at the top of
	 * authenticate().
	 */
	private boolean authFailed = false;

	/**
	 * Code 0 means success to onAuthenticationResult; any other value is treated as an error code
	 * for getStatusMessage.
	 */
	class AuthenticationResult {

		private final int code;

		AuthenticationResult(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}
	
	/**
	 * Check for keys and authenticate.
	 */
	protected void authenticate() {
		Log.d("fingerfragment", "authenticate()");

		authFailed = false;
		setMessagingEnabled(true);
		
	    // Check if there are fingerprints enrolled.
		if (!BiometricSigner.hasEnrolledFingerprints(getContext())) {
	    	endCaptureWithError(1001, getString(R.string.error_no_prints));
			return;
		}
		
		// Register with just the canary key or with the canary key and a new auth key.
		try {
			// If the lookup throws UnrecoverableKeyException, initialRegistration keeps the value
			// it already had.
			initialRegistration =  (getKey() != null && !isFingerprintAuthKeyPresent());
		} catch (final UnrecoverableKeyException e) {
			// A corrupted canary key is not reported as an error; processing continues.
			Log.w("DAON", "Canary key corrupted. Continue processing.");
		} catch (final Exception e) {
			endCaptureWithError(2, "");
			return;
		}

        Log.d("fingerfragment", "authenticate(): initialReg = " + initialRegistration);

		// Base flag bits for the signer constructors; more bits are ORed in below, depending on
		// key presence, the invalidation extension and silent mode.
		int flags = 24;

		// Without a key, an extra bit is added before either signer is built.
		if (getKey() == null) {
			flags |= 2;
		}

		try {
			// Defaults to true, so the bit is set unless the extension explicitly turns it off.
			if (getBooleanExtension("enrollment.invalidate", true)) {
				// Check if the fingerprint keys should be created with 
				// invalidation upon change of the fingerprints.
				flags |= 0x40;
			}

		    // Silent mode creates the auth key with KeyPairSigner and completes at once with no
		    // prompt, so no callback is registered and fp stays null.
		    if (isSilentRegistration()) {
		        try {
	                flags |= 4;
	                new KeyPairSigner(getActivity(), FingerprintAuthenticator.getAuthKeyAlias(getContext()), flags, null);
	                this.isAuthenticationComplete = true;
	                this.completeCaptureAndRegisterKeys(0);
	            }
	            catch (UnrecoverableKeyException e) {
	                // An unrecoverable alias is replaced by a freshly generated one and the key is
	                // created again; a second failure reaches the outer catch and ends with code
	                // 2.
	                FingerprintAuthenticator.generateAuthKeyAlias(getContext());
	                new KeyPairSigner(getActivity(), FingerprintAuthenticator.getAuthKeyAlias(getContext()), flags, null);
	                this.isAuthenticationComplete = true;
	                this.completeCaptureAndRegisterKeys(0);
	            }
		     }
			else {
	            try {
	                // Prompting path: the signer is bound to this fragment and the current alias.
	                fp = new BiometricSigner(this, FingerprintAuthenticator.getAuthKeyAlias(getContext()), flags, null);
	            }
	            catch (UnrecoverableKeyException e) {
	                // Without a key, an unrecoverable alias ends the capture with 1002; with a
	                // key, a new alias is generated and the signer is built again.
	                if (getKey() == null) {
	                    endCaptureWithError(1002, getString(R.string.error_device_lock_disabled));
	                    return;
	                }

	                FingerprintAuthenticator.generateAuthKeyAlias(getContext());
	                fp = new BiometricSigner(this, FingerprintAuthenticator.getAuthKeyAlias(getContext()), flags, null);
	            }
	            // The signer gets a fixed byte challenge before the prompt starts.
	            fp.setChallenge("challenge".getBytes());

	            fp.authenticate(new AuthenticationCallback() {
	                @Override
	                public void onAttemptFailed(int attemptValue) {
	                    Log.d("fingerfragment", "onAuthenticationAttempt(" + attemptValue + ")");
	                    // Stored so notifyVerificationAttemptFailed can publish it; the
	                    // no-argument form counts an ordinary failed attempt.
	                    attempt = attemptValue;
	                    notifyVerificationAttemptFailed();
	                }

	                @Override
	                public void onError(int errCode, CharSequence errString) {
	                    Log.d("fingerfragment", "onAttemptFailed(" + errCode + ")");
	                    // From Lollipop on, each error goes to
	                    // endCaptureWithAuthenticationFailure; on older levels an error is dropped
	                    // once the fragment stops showing.
	                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
	                        // On older API levels only report the failure while showing.
	                        if(showing) {
	                            endCaptureWithAuthenticationFailure(errCode);
	                        }
	                    } else {
	                        endCaptureWithAuthenticationFailure(errCode);
	                    }
	                }

	                @Override
	                public void onSuccess(byte[] signature) {
	                    Log.d("fingerfragment", "onAuthenticationComplete()");
	                    isAuthenticationComplete = true;

	                    // Clears the counter store that getCounterStorageId names; skipped when
	                    // detached.
	                    if (getContext() != null) AttemptCounter.reset(getContext(), "PREFS_DAON_FingerprintCounter");

	                    // Check if cancel fingerprint dialog should be linked to scan completion or after processing completion
	                    if(getBooleanExtension("cancelFragmentOnAuthComplete", false)) {
	                        cancelFingerprintAuthentication();
	                    }

	                    // Code 0 shows the enrollment-complete message before completion is
	                    // scheduled with the finish delay.
	                    onAuthenticationResult(new AuthenticationResult(0));
	                    completeCaptureAndRegisterKeys(0, 0, getFragmentFinishDelay());
	                }

	            });
		    }
		} catch (final IllegalStateException | InvalidAlgorithmParameterException e) {
			// These two exceptions map to the device-lock message (1002); any other exception is
			// logged and reported as code 2 with an empty message.
			endCaptureWithError(1002, getString(R.string.error_device_lock_disabled));
		} catch (final Exception e) {
			Log.e("DAON", "Finger authenticate exception: " + e.getMessage(), e);
			endCaptureWithError(2, "");
		}
	}

	/**
	 * Fails with code 5, which getStatusMessage maps to the cancel text, with no message and no
	 * delay.
	 */
	protected void cancelCapture() {
		// Cancel the fingerprint authentication
		cancelFingerprintAuthentication();

		// finish the capture
		this.captureFailed(5, null, 0L);
	}

	/**
	 * Returns true only for code 7 or 2003 in a managed context, yet either code sets
	 * lockedOutBySdk; for example, code 7 when unmanaged sets the flag and returns false.
	 */
	protected boolean cancelFragmentOnLockout(int errorCode) {
		if (errorCode == 7
				|| errorCode == 2003) {

			Log.d("fingerfragment", "cancel fragment on lockout");

			lockedOutBySdk = true;

			// Not interested in cancelling on lock-out if not in a managed context.
			if (isManaged()) {
				return true;
			}

		}
		return false;
	}

	@Override
	protected void captureFailed(int errorCode, String errorMsg, long delay) {
		// Closes the prompt on a managed lockout before the superclass handles the failure.
		if (cancelFragmentOnLockout(errorCode)) {
			Log.d("fingerfragment", "Cancel fingerprint dialog on lock.");
			cancelFingerprintAuthentication();
		}

		super.captureFailed(errorCode, errorMsg, delay);
	}

	/**
	 * Failures are logged rather than thrown, so the error and stop paths that call this keep
	 * going.
	 */
	protected void deleteFingerprintAuthKey() {
        try {
            Log.d("fingerfragment", "deleteFingerprintAuthKey()");
			getAuthKeyStore().deleteKey(FingerprintAuthenticator.getAuthKeyAlias(getContext()));
		} catch (final KeyStoreException e) {
			Log.w("DAON",
				"Failed to remove " + FingerprintAuthenticator.getAuthKeyAlias(getContext()) + " probably because it has been invalidated by the OS");
		} catch (final Exception e) {
			Log.e("DAON",
				"Failed to remove " + FingerprintAuthenticator.getAuthKeyAlias(getContext()) + ".", e);
		}
	}


	/**
	 * Shows the error text, may count a failed attempt, and then fails the capture unless the user
	 * cancelled with code 5.
	 */
	protected void endCaptureWithAuthenticationFailure(int errorCode) {
		authFailed = true;

		onAuthenticationResult(new AuthenticationResult(errorCode));

	    String errorMessage = getStatusMessage(errorCode);

	    // Cancels (5 or 10) count as failed attempts only when verificationAttemptOnCancel is set;
	    // every other code counts, so code 3, for example, always notifies.
	    if (this.isVerificationAttemptOnCancel() ||
                !(errorCode == 5 || errorCode == 10)) {
	    	notifyVerificationAttemptFailed(true, errorCode);
	    }

		// Retry is refused only for a cancel (5 or 10) in a managed context.
		boolean retryInd =  !(isManaged() && (errorCode == 5 || errorCode == 10));

        if (errorCode == 7) {
			// If cancelFragmentOnLockout already handled a lockout, nothing more is done;
			// otherwise the prompt is cancelled and the failure continues.
			if (!lockedOutBySdk) {
				Log.d("fingerfragment", "Cancel fingerprint dialog on lock.");
				cancelFingerprintAuthentication();
			} else {
				Log.d("fingerfragment", "Already locked out by SDK. Don't process failure.");
				return;
			}
		}

		// Code 5 stops here without calling captureFailed; code 10 still reaches it.
		if (errorCode != 5) {
			captureFailed(errorCode, errorMessage, 0L, retryInd);
		}

	}
	
	protected void endCaptureWithError(int errorCode, String errorMessage) {
		captureFailed(errorCode, errorMessage, 0L);
	}
	
	/**
	 * Get the authentication keystore implementation.
	 * @return key store.
	 */
	protected SecureKeyStore getAuthKeyStore() throws CryptoStateException {
		// Each call builds a new store from the factory with the EC algorithm property.
		String algorithm = "EC";
		Bundle params = new Bundle();
		params.putString("key.property.algorithm", algorithm);
		return SecureStorageFactory.createSecureKeyStore(getContext(), params);
	}

	public CaptureDelay getFragmentFinishDelay() {
		return fragmentFinishDelay;
	}
	
	/**
	 * Gets the fingerprint status message based on the status result code.
	 * @param statusCode status result code.
	 * @return message.
	 */
	protected String getStatusMessage(int statusCode) {
		
		String message = null;
        // Returns null when detached, because getString needs an attached fragment;
        // onAuthenticationResult then passes that null to showMessage.
        if (getActivity() == null || !isAdded()) {
            return message;
        }
		
		switch (statusCode) {
		case 3:
			message = getString(R.string.error_timeout);
			break;
		case 5:
		case 10:
			message = getString(R.string.error_cancel);
			break;
		case 7:
			message = getString(R.string.error_lockout);
			break;
		case 9:
			message = getString(R.string.error_permanent_lockout);
			break;
		case 1:
			message = getString(R.string.error_hw_unavailable);
			break;
		case 1001:
			message = getString(R.string.error_no_prints);
			break;
        case 1002:
			message = getString(R.string.error_device_lock_disabled);
			break;
        case 1003:
			message = getString(R.string.error_no_private_key);
			break;
        case 1004:
			message = getString(R.string.error_no_challenge);
			break;
        case 1005:
			message = getString(R.string.error_no_keys);
			break;
        case 1006:
			message = getString(R.string.error_sign);
			break;
        case 1007:
			message = getString(R.string.error_keys_invalidated);
			break;
        case 1008:
			message = getString(R.string.error_user_not_authenticated);
			break;
        case 1009:
			message = getString(R.string.error_permission_denied);
			break;
		// Codes not listed, such as 2 and 2003, fall back to the cancel text.
		default:
			message = getString(R.string.error_cancel);
			break;
		}
		return message;
	}

	/**
	 * When true, and no exception occurred, the usage counter is not incremented; a keyless
	 * failure then goes to incrementFailuresAndCheckForLock.
	 */
	protected boolean isFingerSdkLocking() {
		return getBooleanExtension("sdk.locking", false);
	}

	/**
	 * Is there a finger key by the name provided?
	 * @return true if key is present
	 */
	protected boolean isFingerprintAuthKeyPresent() throws Exception {
		if(authKeyPresent == null) {
			this.authKeyPresent = getAuthKeyStore().containsKey(FingerprintAuthenticator.getAuthKeyAlias(getContext()));
		}
		return this.authKeyPresent;
	}

	/**
	 * Indicates whether or not the fragment is showing.
	 * @return true if showing<br>
	 * <br>false if not showing
	 */
	protected boolean isShowing() {
		return showing;
	}
	
	public boolean isSilentRegistration() {
	    // Both extensions default to false; either one enables silent mode, but only when a key is
	    // present.
	    return (getBooleanExtension("silent.registration", false)
				|| getBooleanExtension("silent", false))
				&& getKey() != null;
	}

	public boolean isVerificationAttemptOnCancel() {
		return getBooleanExtension("verificationAttemptOnCancel", false);
	}
	
	protected void notifyVerificationAttemptFailed() {
		notifyVerificationAttemptFailed(false, 0);
	}

	@Override
	protected void onAttempt(int attemptCount, boolean isLast) {
		// Update the UI (application should display appropriate message to the user)
		if(isLast) {
			// Only the last allowed attempt shows a warning; earlier attempts show nothing here.
			showMessage(R.string.fingerprint_verify_warning, false);
		}
	}
	
	protected void onAuthenticationError() {
		// Remove the auth key created for an unfinished initial registration
		if (initialRegistration) {
			deleteFingerprintAuthKey();
		}
	}
	
	protected void onAuthenticationResult(AuthenticationResult result) {
	    // For errors, any initial-registration auth key is deleted first; a cancel (5) then shows
	    // no message, and other codes show their mapped text.
	    if (result.getCode() == 0) {
	    	// Enrollment complete.
	    	showMessage(R.string.fingerprint_enroll_complete, false);
	    }
	    else {
	    	onAuthenticationError();
	    	if (result.getCode() != 5) {
				String message = getStatusMessage(result.getCode());
				showMessage(message, false);
			}
	    }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.daon_fingerprint, container, false);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only a showing fragment is stopped; stoppedByPause lets the next onStart restart it.
		if (showing) {
			// Fragment is paused therefore dismiss dialog.
			showing = false;
			stoppedByPause = true;
			stop();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// onStart sets started, so the onResume right after it only clears the flag; a resume
		// after a pause restarts when unmanaged or visible in its container.
		if (!started && (!isManaged() || mManagedVisible)) {
			// The activity is implicitly visible in this case.
			showing = true;
			stoppedByPause = false;
			startPending = true;
			start();
		}
		else {
			started = false;
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();

		started = true;
		
		// Unmanaged fragments start at once; managed ones wait for onVisible unless a pause
		// stopped them.
		if (!isManaged() || stoppedByPause) {
			// The activity is implicitly visible in this case.
			showing = true;
			stoppedByPause = false;
			startPending = true;
			start();
		}
	}

	@Override
	protected void onVisible(boolean isVisible) {
		// The activity is visible.
		Log.d("fingerfragment", "onVisible(). visible = " + isVisible + ", showing = " + showing);
		// The showing check keeps repeated visibility reports from calling start() or stop()
		// twice.
		if (isVisible) {
			if (!showing) {
				showing = true;
				startPending = true;
				start();
			}
		}
		else {
			if (showing) {
				showing = false;
				stop();
			}
		}
	}
	
	public void setFragmentFinishDelay(CaptureDelay fragmentFinishDelay) {
		this.fragmentFinishDelay = fragmentFinishDelay;
	}

	@Override
	public void setMenuVisibility(final boolean visible) {
		Log.d("fingerfragment", "setMenuVisibility(). visible = " + visible);
		super.setMenuVisibility(visible);
		// Set before the checks so that hiding the fragment ends a pending wait loop below.
		mManagedVisible = visible;
		if (visible) {
			if (isFragmentUIActive()) {
				onVisible(true);
			}
			else {
				// This thread waits for the fragment to be ready and then posts the event back to the UI thread.
				new Thread(new Runnable() {
	    			public void run() {
	    				try {
	    					// Polls every 500 ms until the UI is active, or until the fragment is
	    					// hidden or destroyed. An exception such as an interrupt ends the wait,
	    					// and the event is still posted.
	    					while (!isFragmentUIActive() && mManagedVisible) {
	    						synchronized (semaphore) {
	    							semaphore.wait(500L);
	    						}
	    					}
	    				}
	    				catch (Exception e) {
	    					Log.e(
	    						"DAON",
	    						"THREAD: " + e.getMessage()
		    				);
	    				}
	    				
	    				// Send the visibility back to the UI thread.
	    				handler.post(new Runnable() {
		    			    public void run() {
		    			    	// The event is dropped if the fragment was hidden while waiting.
		    			    	if (mManagedVisible) {
		    			    		onVisible(true);
		    			    	}
		    			    }
	    				});
	    			}
	    		}).start();
			}
		}
		else {
			if (isFragmentUIActive()) {
				onVisible(false);
			}
		}
	}
	
	@Override
    protected void start() {
		// Needs a pending request and unfinished authentication; clears the lockout flag and
		// starts the stopwatch before authenticate().
		if (startPending && !isAuthenticationComplete) {
			lockedOutBySdk = false;
			startPending = false;
			Log.d("fingerfragment", "start()");
			super.start();
		    stopWatch.start();
		    Log.d("fingerfragment", "call authenticate with no delay");
		    authenticate();
		}
    }
    
    protected void stop() {
		Log.d("fingerfragment", "stop()");
		// After a reported failure, the failure path has already cancelled and cleaned up, so
		// nothing is done here.
		if (!authFailed) {
			cancelFingerprintAuthentication();

			// With cancelOnLoseFocus, losing focus before completion reports a cancel (5), which
			// also deletes an initial-registration key, and fails the capture unless the parent
			// activity cancelled.
			if (getBooleanExtension("cancelOnLoseFocus", false) && !isAuthenticationComplete && !isCancelledByParentActivity()) {
				Log.d("fingerfragment", "Cancel on pause");
				onAuthenticationResult(new AuthenticationResult(5));
				cancelCapture();
			} else if (initialRegistration && !isAuthenticationComplete) {
				// Remove auth key as enrollment not completed.
				deleteFingerprintAuthKey();
			}
		}
    }

	private void cancelFingerprintAuthentication() {
		Log.d("fingerfragment", "cancelFingerprintAuthentication");

		// When detached, fp is left unchanged.
		if(fp != null && getActivity() != null) {
			fp.cancel();
			fp = null;
		}
	}

	/**
	 * exceptionOccurred is true for errors from endCaptureWithAuthenticationFailure and false for
	 * ordinary failed attempts.
	 */
	protected void notifyVerificationAttemptFailed(boolean exceptionOccurred, int errorCode) {
		boolean fingerSdkLocking = isFingerSdkLocking();

		if (!exceptionOccurred && !fingerSdkLocking)
			UsageCounter.getInstance().increment();

        getInfoExtensions().putInt("info.attempts", attempt);

		Bundle extensions = new Bundle();

		// Add code of error if exception occurred
		if (exceptionOccurred) {
			extensions.putInt("errorCode", errorCode);
		}

        extensions.putInt("attempt", attempt);
        extensions.putInt("globalAttempt", UsageCounter.getInstance().getCount());

        // No key, no error and SDK locking on go to lock counting with the finish delay; any other
        // combination notifies with no delay.
        if (getKey() != null || exceptionOccurred || !fingerSdkLocking) {
			// Case for verify with keys OR SDK verify without Daon lock OR SDK exception.
            notifyVerificationAttemptFailed(getHandlerID(), extensions, 0L);
        }
        else {
			// Case for verify without keys AND Daon SDK locking.
			incrementFailuresAndCheckForLock(extensions, getFragmentFinishDelay());
        }
	}

	@Override
	protected String getCounterStorageId() {
		// The same store that onSuccess resets.
		return "PREFS_DAON_FingerprintCounter";
	}
}
