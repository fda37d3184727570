/*
 * Customizes the SDK's fingerprint registration screen: it locks devices below API 26 to portrait
 * and forces a white background with the title and both hint texts visible. It uses the same view
 * ids that CustomFingerprintFragment hides when user data exists. Registration therefore always
 * shows them, whatever that fragment does.
 */
package com.telletro.biometric.r2fas.uap.fragment;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualevik.sdk.authenticator.capture.FingerprintRegistrationFragment;
import com.telletro.biometric.r2fas.uap.R;
import com.telletro.biometric.r2fas.uap.logging.AppLog;

public class CustomRegFingerprintFragment extends FingerprintRegistrationFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Only portrait supported below API26.
            getActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        AppLog.info("UserAuthAppLog", "reg Finger fragemnt");
        View v;
        v = super.onCreateView(inflater, container, savedInstanceState);
        // All four ids must exist in the base layout, because each result is used without a null
        // check.
        RelativeLayout fingerBg = v.findViewById(R.id.background);
        TextView text_title = v.findViewById(R.id.title);
        TextView text_top = v.findViewById(R.id.textView9);
        TextView text_botton = v.findViewById(R.id.textView6);
        // Set every time, unlike the authentication screen, where these settings depend on saved
        // user data.
        fingerBg.setBackgroundResource(R.color.white);
        text_title.setVisibility(View.VISIBLE);
        text_top.setVisibility(View.VISIBLE);
        text_botton.setVisibility(View.VISIBLE);

        return v;
    }

}
