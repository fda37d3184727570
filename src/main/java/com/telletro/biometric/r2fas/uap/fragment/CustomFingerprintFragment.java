/*
 * Customizes the SDK's fingerprint authentication screen. Each capture failure code and each
 * status message id is passed to SharedPreferencesHelper.saveErrorCode before the base class
 * handles it. When the user already has saved data, onCreateView hides the title texts and makes
 * the background transparent. Otherwise the base layout keeps its defaults.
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

import com.qualevik.sdk.authenticator.capture.FingerprintCaptureFragment;
import com.telletro.biometric.r2fas.uap.R;
import com.telletro.biometric.r2fas.uap.logging.AppLog;
import com.telletro.biometric.r2fas.uap.util.SharedPreferencesHelper;

public class CustomFingerprintFragment extends FingerprintCaptureFragment{

    /**
     * 儲存錯誤代碼
     */
    @Override
    protected void captureFailed(int authenticationFailureCode, String reason, long failedCount) {
        // The code is passed as a decimal string; for example, code 7 becomes "7".
        SharedPreferencesHelper.saveErrorCode(String.valueOf(authenticationFailureCode), getActivity());
        super.captureFailed(authenticationFailureCode, reason, failedCount);
    }

    /**
     * 儲存錯誤代碼
     */
    @Override
    protected String getStatusMessage(int errMsgId) {
        // Status message ids go through the same saveErrorCode as failure codes, so a value read
        // back may be either kind.
        SharedPreferencesHelper.saveErrorCode(String.valueOf(errMsgId), getActivity());
        return super.getStatusMessage(errMsgId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Only portrait supported below API26.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // As in the passcode fragment, this second call wins, so pre-API-26 devices end up in
            // sensor portrait.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        AppLog.info("UserAuthAppLog", "Auth Finger fragemnt");
        View v;

        v = super.onCreateView(inflater, container, savedInstanceState);
        // These ids must exist in the base class's layout, because the results are used without
        // null checks when user data exists.
        RelativeLayout fingerBg = v.findViewById(R.id.background);
        TextView text_title = v.findViewById(R.id.title);
        TextView text_top = v.findViewById(R.id.textView9);
        TextView text_bottom = v.findViewById(R.id.textView6);

        Boolean hasUserData = SharedPreferencesHelper.hasUserData(getContext());

        // With saved user data the capture view is shown bare, with no title or hint texts;
        // without it nothing here is changed.
        if (hasUserData) {
            fingerBg.setBackgroundResource(R.color.transparent);
            text_title.setVisibility(View.GONE);
            text_top.setVisibility(View.GONE);
            text_bottom.setVisibility(View.GONE);
        }

        return v;
    }

}
