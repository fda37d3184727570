/*
 * Loads the app configuration from the auth service at startup, then moves on to MainActivity.
 * Each fetched parameter goes into a map that is applied wholesale to the AppConfig singleton, and
 * six named flags are also set one by one. A failed or error reply shows a dialog whose OK button
 * reruns the fetch. Both failure cases only do so while AppConfig is not yet loaded.
 * AuthServiceClient.init must run in onCreate before checkConfig.
 */
package com.telletro.biometric.r2fas.uap;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.telletro.biometric.r2fas.uap.authservice.AppConfigParams;
import com.telletro.biometric.r2fas.uap.authservice.AuthServiceClient;
import com.telletro.biometric.r2fas.uap.authservice.AuthServiceException;
import com.telletro.biometric.r2fas.uap.authservice.MultAccountSwitcherDataReceive;
import com.telletro.biometric.r2fas.uap.authservice.MultAccountSwitcherDataSend;
import com.telletro.biometric.r2fas.uap.fragment.SimpleMessageDialogFragment;
import com.telletro.biometric.r2fas.uap.logging.AppConfig;
import com.telletro.biometric.r2fas.uap.logging.Result;
import com.telletro.biometric.r2fas.uap.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SplashActivity extends AppCompatActivity {

	private ProgressBar progress;

	/**
	 * Shows the spinner and fetches the configuration in the background. It is called once from
	 * onCreate and again from each retry.
	 */
	private void checkConfig() {

		progress.setVisibility(View.VISIBLE);

		new AsyncTask<Void, Void, Result<MultAccountSwitcherDataReceive>>() {

			private Exception exception;

			@Override
			protected Result<MultAccountSwitcherDataReceive> doInBackground(Void... params) {
				try {
					MultAccountSwitcherDataSend dataSend = new MultAccountSwitcherDataSend();
					dataSend.setSubscriberId(SplashActivity.this.getString(R.string.sub_id));
					MultAccountSwitcherDataReceive dataReceive = AuthServiceClient.getAppConfig(dataSend, getBaseContext());
					return new Result<MultAccountSwitcherDataReceive>(dataReceive);
				} catch (Exception e) {
					exception = e;
					e.printStackTrace();
					return new Result<MultAccountSwitcherDataReceive>(e);
				}
			}

			@Override
			protected void onPostExecute(Result<MultAccountSwitcherDataReceive> result) {
				// A failure shows the retry dialog only when no configuration has been loaded yet.
				// Otherwise it is dropped and the screen stays as it is.
				if (exception != null) {
					if (!AppConfig.getInstance().isLoaded()) {
						// Skips the dialog if the activity is already finishing.
						if (isFinishing()) return;
						progress.setVisibility(View.GONE);
						showNoNetwork(exception);
					}
					return;
				}
				// The exception is null on this path, so showNoNetwork falls back to the generic
				// message.
				if (result == null || result.getValue() == null || result.getValue().isError()) {
					if (!AppConfig.getInstance().isLoaded()) {
						if (isFinishing()) return;
						progress.setVisibility(View.GONE);
						showNoNetwork(exception);
					}
					return;
				}

				// A null or empty params list returns without hiding the spinner or navigating.
				if (result.getValue().getParams() == null) {
					return;
				}
				if (result.getValue().getParams().size() > 0) {
					SplashActivity.this.progress.setVisibility(View.GONE);
					List<AppConfigParams> mode = new ArrayList();
					mode = result.getValue().getParams();
					// Duplicate parameter names keep the last value. For example, two MULTI_OTP
					// entries with "N" then "Y" leave "Y".
					Map<String, String> paramsList = new HashMap();
					Iterator it = mode.iterator();
					while (it.hasNext()) {
						AppConfigParams map = (AppConfigParams) it.next();
						paramsList.put(map.getParamName(), map.getParamValue());
					}
					AppConfig.getInstance().applyOptions(paramsList);
					// Each flag is set only if its key is present, so a missing key leaves the
					// current AppConfig value unchanged.
					if (paramsList.containsKey("MULTI_ACCOUNT")) {
						boolean multiAccountConfig = CommonUtil.isEnabled(paramsList.get("MULTI_ACCOUNT"));
						AppConfig.getInstance().setMultiAccount(multiAccountConfig);
					}
					if (paramsList.containsKey("REG_BY_BIRTH")) {
						boolean regByBirthConfig = CommonUtil.isEnabled(paramsList.get("REG_BY_BIRTH"));
						AppConfig.getInstance().setRegByBirth(regByBirthConfig);
					}
					if (paramsList.containsKey("MULTI_OTP")) {
						boolean multiOtpConfig = CommonUtil.isEnabled(paramsList.get("MULTI_OTP"));
						AppConfig.getInstance().setMultiOtp(multiOtpConfig);
					}
					if (paramsList.containsKey("OPERATION_HISTORY")) {
						boolean operationHistoryConfig = CommonUtil.isEnabled(paramsList.get("OPERATION_HISTORY"));
						AppConfig.getInstance().setOperationHistory(operationHistoryConfig);
					}
					if (paramsList.containsKey("MAINMENU_DESCRIPTION")) {
						boolean mainMenuDescription = CommonUtil.isEnabled(paramsList.get("MAINMENU_DESCRIPTION"));
						AppConfig.getInstance().setMainMenuDescription(mainMenuDescription);
					}
					if (paramsList.containsKey("PLATFORM_LOGINS")) {
						boolean platformLogins = CommonUtil.isEnabled(paramsList.get("PLATFORM_LOGINS"));
						AppConfig.getInstance().setPlatformLogins(platformLogins);
					}
					// Marking the configuration as loaded makes later fetch failures in this
					// process skip the retry dialog.
					AppConfig.getInstance().setLoaded(true);
					SplashActivity.this.finish();
					Intent intent = new Intent(SplashActivity.this, MainActivity.class);
					SplashActivity.this.startActivity(intent);
				}

			}

		}.execute();

	}

	/**
	 * Picks the certificate message only for an AuthServiceException whose code equals
	 * "certexpired", ignoring case. Any other or null error shows the generic message.
	 */
	private void showNoNetwork(Exception error) {
		String msg = getString(R.string.error_msg_confignotavailable);

		if (error instanceof AuthServiceException && ((AuthServiceException) error).getErrorCode().equalsIgnoreCase("certexpired")) {

			msg = getString(R.string.error_msg_certerror);
		}

		SimpleMessageDialogFragment newFragment = SimpleMessageDialogFragment.newInstance(
				msg,
				new SimpleMessageDialogFragment.OnClickListener() {
					public void onButtonOKClick() {
						// Retry reruns the whole fetch, including showing the spinner again.
						checkConfig();
					}

					public int describeContents() {
						return 0;
					}

					public void writeToParcel(Parcel dest, int flags) {
					}
				}, getString(R.string.error_msg_retry));
		newFragment.show(getFragmentManager(), "simpleMessageDialog");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acticity_splash);
		// Done before checkConfig because the fetch goes through AuthServiceClient.
		AuthServiceClient.init(this);

		progress = findViewById(R.id.progress);
		checkConfig();
	}

}
