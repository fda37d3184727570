/*
 * Drives fingerprint capture. authenticate hands off to the superclass flow when a key is already
 * available. Otherwise it checks for enrolled fingerprints and builds key flags and properties
 * from the authenticator extensions. It then either records key information silently and completes
 * at once, or creates a BiometricSigner and waits for its callback. Errors end the capture through
 * the inherited endCapture methods, and onAuthenticationResult turns a result code into the
 * on-screen message.
 */
package com.qualevik.sdk.authenticator.capture;

import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.loader.AttemptCounter;
import com.qualevik.sdk.device.AuthenticationCallback;
import com.qualevik.sdk.device.BiometricSigner;
import com.qualevik.sdk.device.KeyPairSigner;

import java.security.UnrecoverableKeyException;

public class FingerprintCaptureFragment extends FingerprintRegistrationFragment {
		
	@Override
	protected void authenticate() {
        boolean keyPresent;
        // Default key alias, used unless getKey supplies one.
        String fingerprintKey = "daon.fingerprint";

        setMessagingEnabled(true);

        try {
			if (getKey() != null || isFingerprintAuthKeyPresent()) {
                keyPresent = true;
            } else {
                keyPresent = false;
            }
		}
		catch(UnrecoverableKeyException e) {

			// The key can no longer be recovered, so the capture has to end
			endCaptureWithError(1007, getString(R.string.error_keys_invalidated));

			return;
		}
		catch(Exception e) {
			endCaptureWithError(2,"");
			return;
		}


		// With a key available, the superclass performs authentication; the branch below prepares
		// a key from the extensions instead.
		if(keyPresent){

			Log.d("DAON","noFLAM");

			super.authenticate();

		}
		else {
			try {

				Log.d("DAON","FLAM");

				if (!BiometricSigner.hasEnrolledFingerprints(getContext())) {
					endCaptureWithError(1001, getString(R.string.error_no_prints));
					return;
				}

				if (getKey() != null) {
					fingerprintKey = getKey();
				}

				// Flags start at 16 and become 88 when enrollment.invalidate is set; storeKeyInfo
				// later ORs in 4.
				int keyFlags = 16;
				Bundle keyProperties = new Bundle();

				String attestationChallenge = getExtension("key.attestation.challenge", null);
				if (attestationChallenge != null) {
					// The attestation challenge arrives Base64-encoded in the extensions and is
					// handed to the key properties as raw bytes.
					byte[] challenge = Base64.decode(attestationChallenge, Base64.DEFAULT);
					keyProperties.putByteArray("key.property.attestation.challenge", challenge);
				}

				String keyStoreOrder = getExtension("keyStoreOrder", null);

				if (keyStoreOrder != null) {
					keyProperties.putString("keyStoreOrder", keyStoreOrder);
				}

				if (getBooleanExtension("enrollment.invalidate", false)) {
					keyFlags = 88;
				}

				// Silent registration skips the fingerprint prompt: key information is recorded
				// and the capture completes with zero delay.
				if(isSilentRegistration()){

					storeKeyInfo(fingerprintKey, keyFlags, keyProperties, attestationChallenge);

					captureComplete(0L);

				}
				else {

					fp = new BiometricSigner(this, fingerprintKey, keyFlags, keyProperties);

					// Provider and platform names go into the info extensions, plus the
					// attestation when a challenge was supplied, with "p" stored when the signer
					// returns none.
					if(getKey()!=null) {
						getInfoExtensions().putString("keyStoreType", fp.getProviderName());
						getInfoExtensions().putString("dataStoreType", fp.getPlatformName());

						if (attestationChallenge != null) {
							String keyAttestation = fp.getKeyAttestation(getKey());
							if (keyAttestation != null) {
								getInfoExtensions().putString("key.attestation", keyAttestation);
							} else {
								getInfoExtensions().putString("key.attestation", "p");
							}
						}
					}

					fp.setChallenge("challenge".getBytes());
					fp.authenticate(new AuthenticationCallback() {
						@Override
						public void onAttemptFailed(int attempt) {
							// Keeps the attempt number reported by the signer before notifying of
							// the failed attempt.
							FingerprintCaptureFragment.this.attempt = attempt;
							notifyVerificationAttemptFailed();
						}
						@Override
						public void onError(int code, CharSequence message) {
							// Below Lollipop an error ends the capture only while the fragment is
							// showing; on later versions every error ends it.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
								if (isShowing() == true) {
									endCaptureWithAuthenticationFailure(code);
								}
							} else {
								endCaptureWithAuthenticationFailure(code);
							}
						}
						@Override
						public void onSuccess(byte[] signature) {

							// On success the attempt counter is reset and the signer is cancelled
							// if cancelFragmentOnAuthComplete is set. A code 0 result then shows
							// the completion message, and the capture completes after the finish
							// delay.
							FingerprintCaptureFragment.this.isAuthenticationComplete = true;
							AttemptCounter.reset(getContext(), "PREFS_DAON_FingerprintCounter");

							if (getBooleanExtension("cancelFragmentOnAuthComplete", false) == true) {
								fp.cancel();
							}
							onAuthenticationResult(new AuthenticationResult(0));
							captureComplete(getFragmentFinishDelay());
						}
					});

				}

			}
			catch(IllegalStateException ise) {
				// An IllegalStateException during signer setup ends the capture with code 1002 and
				// the device-lock message.
				endCaptureWithError(1002, getString(R.string.error_device_lock_disabled));
			}
			catch (Exception e) {
				Log.e("DAON","Finger authenticate exception: " + e.getMessage(),e);
				endCaptureWithError(2,"");
			}

		}

	}


	/**
	 * Creates a KeyPairSigner with 4 ORed into the flags and records its provider, platform and
	 * attestation details in the same way as the interactive branch, without asking for a
	 * fingerprint.
	 */
	private void storeKeyInfo(String fingerprintKey, int keyFlags, Bundle keyProperties, String attestationChallenge) throws Exception {

		KeyPairSigner kps = new KeyPairSigner(getActivity(), fingerprintKey, keyFlags | 4, keyProperties);

		getInfoExtensions().putString("keyStoreType", kps.getProviderName());
		getInfoExtensions().putString("dataStoreType", kps.getPlatformName());

		if (attestationChallenge != null) {
			String keyAttestation = kps.getKeyAttestation(getKey());
			if (keyAttestation != null) {
				getInfoExtensions().putString("key.attestation", keyAttestation);
			} else {
				getInfoExtensions().putString("key.attestation", "p");
			}
		}
	}


	@Override
	protected void onAuthenticationResult(AuthenticationResult result) {
		// Code 0 shows the completion message; any other code runs onAuthenticationError and,
		// except for code 5, also shows the status message for that code.
		if (result.getCode() == 0) {
			showMessage(R.string.fingerprint_verify_complete,false);
		} else {
			onAuthenticationError();
			if (result.getCode() != 5) {
				showMessage(getStatusMessage(result.getCode()), false);
			}
		}
	}
}
