/*
 * Picks an Authenticator by DebugLogger.getType(). When that one reports no hardware, it swaps in
 * the Samsung authenticator if the Samsung SDK class loads. Exceptions are only logged.
 */
package com.qualevik.sdk.device.fingerprint;

import android.content.Context;

import androidx.lifecycle.LifecycleOwner;

import com.qualevik.sdk.device.util.DebugLogger;

public class AuthenticatorFactory {

	public static Authenticator create(Context context, LifecycleOwner lifecycle) {
		Authenticator authenticator = null;
		if (context != null) {
			try {
				switch (DebugLogger.getType()) {
					case 1:
						authenticator = new FingerprintManagerAuthenticator(context);
						break;
					case 2:
						authenticator = new BiometricAuthenticator(context, lifecycle);
						break;
				}
				// Types other than 1 and 2 leave this null, and null is returned.
				if (authenticator != null) {
					if (!authenticator.isHardwareDetected()) {
						// Without the Samsung SDK this throws, so the first authenticator is kept
						// and returned even though it found no hardware.
						Class.forName("com.samsung.android.sdk.pass.SpassFingerprint");
						authenticator = new SamsungFingerprintAuthenticator(context);
					}
					if (authenticator.isHardwareDetected()) {
						return authenticator;
					}
				}
			} catch (Exception e) {
				DebugLogger.log(e.getMessage());
			}
		}
		return authenticator;
	}
}
