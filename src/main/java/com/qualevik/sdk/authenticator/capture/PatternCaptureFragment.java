/*
 * Authenticates a drawn pattern. onCreateView creates the PatternView, reads PatternParameters
 * from the extensions and lets createView place the view in the layout. start asks the view to
 * authenticate, passing this fragment as both its validator and its listener. matchesPattern
 * compares the entry with a stored plain value or an scrypt-derived key, and onVerificationResult
 * completes the capture, shows a cancel message or counts a failure.
 */
package com.qualevik.sdk.authenticator.capture;

import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.loader.AttemptCounter;
import com.qualevik.sdk.authenticator.pattern.PatternParameters;
import com.qualevik.sdk.authenticator.pattern.PatternValidator;
import com.qualevik.sdk.authenticator.pattern.PatternView;
import com.qualevik.sdk.authenticator.storage.StoreFactory;
import com.lambdaworks.crypto.SCrypt;

import java.util.Arrays;

public class PatternCaptureFragment
extends CaptureFragment
implements PatternView.PatternListener, 
PatternValidator
{
	private PatternView patternView;
	private PatternParameters parameters = new PatternParameters();
	private CaptureDelay finishDelay = CaptureDelay.DEFAULT;
		
    protected ViewGroup createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.daon_authenticate_pattern, container, false);
    	
		ViewGroup patternLayout = rootView.findViewById(R.id.layout);
		
		if (patternLayout != null) {
			patternLayout.addView(patternView);
		}

		return rootView;
	}
	
	public CaptureDelay getFragmentFinishDelay() {
		return finishDelay;
	}

	@Override
	protected void start() {
		patternView.perform(PatternView.PatternAction.AUTHENTICATE, this, parameters, this);
	}

	@Override
	public void storePattern(String pattern)  {
		// A pattern is never stored during authentication, so this call always throws.
		throw new RuntimeException ("This pattern cannot be stored during authentication");
	}

	@Override
	public boolean matchesPattern(String pattern) {
		return verifyPattern(pattern);
	}

	private boolean verifyPattern(String pattern) {
		try {

			// A value under daon.pattern is compared as plain text first, and a match returns
			// without reading the hashed entry.
			String v = StoreFactory.getUserStore(getContext(), getAuthenticatorId()).getValue("daon.pattern");

			if ((v != null) && (v.equals(pattern) == true)) {

				return true;
			}

			String stored = StoreFactory.getUserStore(getContext(), getAuthenticatorId()).getValue("daon.pattern2");

			if (stored != null) {

				// The hashed entry must decode to at least 96 bytes; a shorter value throws in
				// arraycopy and ends in the catch below.
				byte[] saltAndKey = Base64.decode(stored, Base64.DEFAULT);

				//The scrypt salt is the first 64 bytes of the stored value
				byte[] salt = new byte[64];
				System.arraycopy(saltAndKey, 0, salt, 0, 64);
				//The derived key is the last 32 bytes of the stored value
				byte[] storedKey = new byte[32];
				System.arraycopy(saltAndKey, 64, storedKey, 0, 32);

				// The entry is derived with scrypt N 64, r 4, p 1 and a 32-byte output; the stored
				// key must use the same settings or every comparison fails.
				byte[] enteredKey = SCrypt.scrypt(pattern.getBytes(), salt, 64, 4, 1, 32);

				return Arrays.equals(storedKey, enteredKey);
			}

			return false;

		}
		catch (Exception e) {
			// Errors are shown with their message and count as a non-match.
			final String replyMessage = String.format(getResources().getString(R.string.pattern_validate_exception), e.getLocalizedMessage());
			showMessage(replyMessage, false);
		}
		
		return false;
	}

	@Override
	public void onVerificationResult(PatternView.PatternEvent event) {

		// Only AUTHENTICATE events are handled; any other action is ignored.
		if (event.getAction() == PatternView.PatternAction.AUTHENTICATE) {

			switch (event.getResult()) {
				case VERIFIED:
					// The counter reset uses the same id that getCounterStorageId returns.
					AttemptCounter.reset(getContext(), "PREFS_DAON_PatternCounter");
					completeCaptureAndRegisterKeys(R.string.pattern_verify_complete, R.string.pattern_verify_failed, getFragmentFinishDelay());
					break;

				case CANCELLED:
					showMessage(R.string.pattern_verify_user_cancelled, false);
					break;

				case NOT_VERIFIED:
					showMessage(R.string.pattern_verify_failed, false);
					final Bundle extras = new Bundle();
					// errorCode carries the ordinal of NOT_VERIFIED into the failure count and
					// lock check.
					extras.putInt("errorCode", event.getResult().ordinal());
					incrementFailuresAndCheckForLock(extras, getFragmentFinishDelay());
					break;

				default:
					break;
			}

		}
	}

	@Override
	protected void onAttempt(int attempt, boolean eventsLow) {
		if (eventsLow) {
			final int replyMessageId = R.string.pattern_verify_warning;
			showMessage(replyMessageId, false);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		patternView = new PatternView(getContext(), null);

		/* Override the default parameters with the authenticator's extensions */
		final Bundle additional = getExtensions();
		// Replaces the default parameters before createView runs; they are applied to the view
		// once it is in the layout.
		parameters = new PatternParameters(additional);
		
    	ViewGroup rootView = createView(inflater, container, savedInstanceState);
    	
		patternView.setParameters(parameters);
		
		return rootView;
	}

	@Override
	protected String getCounterStorageId() {
		return "PREFS_DAON_PatternCounter";
	}

}
