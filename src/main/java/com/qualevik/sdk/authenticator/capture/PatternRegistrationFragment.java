/*
 * Registers a drawn pattern by storing a salted scrypt hash of it. onCreateView builds the
 * PatternView and its parameters from the extensions before createView adds the view to the
 * layout. start() launches the enroll action with this fragment as both listener and validator.
 * The view reports progress to onVerificationResult, which only shows messages, and hands the
 * final pattern to storePattern, which hashes and saves it and then completes or fails the
 * capture.
 */
package com.qualevik.sdk.authenticator.capture;

import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.pattern.PatternValidator;
import com.qualevik.sdk.authenticator.pattern.PatternParameters;
import com.qualevik.sdk.authenticator.pattern.PatternView;
import com.qualevik.sdk.authenticator.pattern.PatternView.PatternAction;
import com.qualevik.sdk.authenticator.pattern.PatternView.PatternEvent;
import com.qualevik.sdk.authenticator.pattern.PatternView.PatternListener;
import com.qualevik.sdk.authenticator.storage.StoreFactory;
import com.lambdaworks.crypto.SCrypt;

import java.security.SecureRandom;

/**
 * Pattern registration fragment.
 */
public class PatternRegistrationFragment extends CaptureFragment implements PatternListener, PatternValidator {

	/**
	 * Created in onCreateView; createView and start() both use it, so start() depends on the view
	 * having been created.
	 */
	private PatternView patternView;
	private PatternParameters patternParams;
	private CaptureDelay fragmentFinishDelay = CaptureDelay.DEFAULT;

	private void savePattern(String pattern) throws Exception {
		// A new random salt for each save, so saving the same pattern twice stores different
		// values.
		int saltLength = 64;
		byte[] salt = new byte[saltLength];
		SecureRandom rng = new SecureRandom();
		rng.nextBytes(salt);

		int outlen = 32;
		// Used as scrypt N = 64, r = 4 and p = 1, giving a 32-byte derived key.
		int cost = 1 << 6;
		int block_size = 4;
		int parallel = 1;
		byte[] encodePass = pattern.getBytes();

		byte[] dk = SCrypt.scrypt(encodePass, salt, cost, block_size, parallel, outlen);

		// Stored value: salt followed by the derived key.
		byte[] encodedData = new byte[64 + outlen];
		// With a 64-byte salt and a 32-byte key, the array is 96 bytes: bytes 0 to 63 hold the
		// salt and 64 to 95 the key, Base64-encoded under the user store for this authenticator.
		System.arraycopy(salt, 0, encodedData, 0, salt.length);
		System.arraycopy(dk, 0, encodedData, salt.length, outlen);

		StoreFactory.getUserStore(this.getContext(), getAuthenticatorId())
				.putValue("daon.pattern2", Base64.encodeToString(encodedData, Base64.DEFAULT));
	}

    protected ViewGroup createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    
		ViewGroup view = (ViewGroup)inflater.inflate(R.layout.daon_register_pattern, container, false);
        ViewGroup layout = view.findViewById(R.id.layout);
        
    	if (layout != null) {
    		layout.addView(patternView);
    	}
    	
        return view;
    }

	public CaptureDelay getFragmentFinishDelay() {
		return fragmentFinishDelay;
	}

	/**
	 * Registration only has this to satisfy the validator interface; any call throws.
	 */
	@Override
	public boolean matchesPattern(String pattern) {
		throw new RuntimeException("The pattern cannot be validated in the case of registration");
	}

	@Override
	public void onVerificationResult(PatternEvent event) {
		// Process enrollment events.
		if (event.getAction() == PatternAction.ENROLL) {
			// Events from other actions are ignored; finishing or failing the capture happens in
			// storePattern, not here.
			switch (event.getResult()) {
				case ENROLLED:
					showMessage(R.string.pattern_enroll_complete, false);
					break;
				case FIRST_ENROLLMENT_COMPLETE:
					showMessage(R.string.pattern_reentry, false);
					break;
				case INVALID_CONFIRMATION_ENROLLMENT:
					showMessage(R.string.pattern_reenetry_invalid, false);
					break;
				case CANCELLED:
					showMessage(R.string.pattern_enroll_user_cancelled, false);
					break;
				case INVALID_ENROLMENT_MIN_SIZE: {
					// The limit from the parameters fills the message placeholder; a minimum of 4,
					// for example, is inserted as the text 4.
					int minSize = patternParams.getMinSize();
					String minPatternLengthStr = String.format(
							getResources().getString(R.string.pattern_enroll_less_than_min),
							new Integer(minSize).toString());
					showMessage(minPatternLengthStr, false);
					break;
				}
				case INVALID_ENROLMENT_MAX_SIZE: {
					int maxSize = patternParams.getMaxSize();
					String maxPatternLengthStr = String.format(
							getResources().getString(R.string.pattern_enroll_more_than_max),
							new Integer(maxSize).toString());
					showMessage(maxPatternLengthStr, false);
					break;
				}
				case INVALID_ENROLMENT_WEAK_PATTERN:
					showMessage(R.string.pattern_enroll_weak_pattern, false);
					break;
				case ERROR:
					showMessage(R.string.pattern_enroll_failed, false);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Register the pattern code received.
	 * @param pattern Pattern.
	 */
	@Override
	public void storePattern(String pattern) {
        try {
			savePattern(pattern);

			// NB. This method must always complete the capture lifecycle.
			completeRegistration(R.string.pattern_enroll_complete, R.string.pattern_enroll_failed,
					getFragmentFinishDelay());
		} catch (final Exception e) {
			// Any failure in hashing or storing still ends the capture, with code 2002 and the
			// exception's message.
			showMessage(R.string.pattern_enroll_failed, false);

			// NB. This method must always complete the capture lifecycle.
			captureFailed(2002, e.getLocalizedMessage(),
					getFragmentFinishDelay());
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// View and parameters exist before createView so the layout can add the view.
		patternView = new PatternView(getContext(), null);

		Bundle extensions = getExtensions();
		patternParams = new PatternParameters(extensions);

		ViewGroup view = createView(inflater, container, savedInstanceState);
		patternView.setParameters(patternParams);
		patternView.setEnabled(true);

		return view;
	}
    
    @Override
    public void start() {
    	patternView.perform(PatternAction.ENROLL, this, patternParams, this);
    }

	public PatternListener getCallback() {
		return this;
	}
}
