/*
 * Hosts the settings screen in a fragment container and runs a "deregister all" flow started from
 * a Yes/No confirmation dialog. On Yes, a background task asks the auth service for a
 * deregistration request using the stored FIDO id. The reply goes through
 * FidoOperation.doFidoCombinedAuthentication. The signed DeregistrationResponse is posted back in
 * a second background task. The requests the server returns are handed to
 * FidoOperation.doDeregistration, and success clears all user data and shows the options fragment
 * again. Most failures end the activity with a result for the caller, through finishActivity or
 * with the FIDO exception's error code.
 */
package com.telletro.biometric.r2fas.uap;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.telletro.biometric.r2fas.uap.authservice.AuthServiceClient;
import com.telletro.biometric.r2fas.uap.authservice.AuthServiceException;
import com.telletro.biometric.r2fas.uap.authservice.DeregistrationDataReceive;
import com.telletro.biometric.r2fas.uap.authservice.DeregistrationRequestResponse;
import com.telletro.biometric.r2fas.uap.authservice.DeregistrationResponse;
import com.telletro.biometric.r2fas.uap.base.BaseActivity;
import com.telletro.biometric.r2fas.uap.authservice.FidoID;
import com.telletro.biometric.r2fas.uap.logging.AppLog;
import com.telletro.biometric.r2fas.uap.logging.Result;
import com.telletro.biometric.r2fas.uap.fragment.DeregistrationFragment;
import com.telletro.biometric.r2fas.uap.fragment.SettingOptionFragment;
import com.telletro.biometric.r2fas.uap.fragment.YesNoDialogFragment;
import com.telletro.biometric.r2fas.uap.util.SharedPreferencesHelper;

import java.io.IOException;

public class SettingActivity extends BaseActivity implements FidoOperationCallback<Void> {

	/**
	 * Stays null when the layout has no act_tittle view, which is why setsActionBarTitle checks it
	 * before use.
	 */
	private TextView actionTitle;

	/**
	 * Puts the options fragment back with a slide animation after a deregistration outcome.
	 * commitAllowingStateLoss lets this run from async callbacks even after the activity state has
	 * been saved.
	 */
	private void switchSettingOption() {

		SettingOptionFragment fragmentObj = new SettingOptionFragment();
		FragmentTransaction fragmentManagerObj = getSupportFragmentManager().beginTransaction();
		fragmentManagerObj.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_right_out);
		fragmentManagerObj.replace(R.id.fragment_container, fragmentObj);
		fragmentManagerObj.commitAllowingStateLoss();
	}

	/**
	 * Confirms first and only then runs the deregistration chain. The FIDO id read here is
	 * captured by the later callbacks, while the Yes handler reads it again for the first request.
	 */
	public void doDeregAll(View view) {

		// Captured when the dialog is shown, then used as the login on the posted response and
		// passed to combined authentication.
		final String fidoId = SharedPreferencesHelper.getUserData(SettingActivity.this).getFidoId();
		YesNoDialogFragment.newInstance(getString(R.string.msg_text_confirm_dereg_all), new YesNoDialogFragment.OnClickListener() {
			@Override
			public void onButtonYesClick() {
				// Without stored user data, Yes starts no request and the activity stays as it is.
				if (SharedPreferencesHelper.hasUserData(SettingActivity.this)) {

					final FidoID dataSend = new FidoID(SharedPreferencesHelper.getUserData(SettingActivity.this).getFidoId());
					// The first network call runs off the main thread. The caught exception is
					// kept in a field so onPostExecute can tell a failure apart from an empty
					// reply.
					new AsyncTask<Void, Void, Result<DeregistrationRequestResponse>>() {
						private Exception exception;

						protected Result<DeregistrationRequestResponse> doInBackground(Void... params) {

							Result<DeregistrationRequestResponse> result;
							try {
								DeregistrationRequestResponse data = AuthServiceClient.degistrationRequest(dataSend);
								result = new Result<DeregistrationRequestResponse>(data);
							} catch (AuthServiceException | IOException e) {
								this.exception = e;
								result = new Result<DeregistrationRequestResponse>(e);
							}
							return result;
						}

						protected void onPostExecute(Result<DeregistrationRequestResponse> result) {
							// Service or I/O failures end the activity with the exception
							// attached, which gives result 10020.
							if (this.exception != null) {
								SettingActivity.this.finishActivity(this.exception.getLocalizedMessage(), this.exception);
								return;
							}
							if (result != null && result.getValue() != null) {
								// A server-side error flag stops the flow before any FIDO step
								// runs.
								if (result.getValue().isError()) {
									SettingActivity.this.finishActivity(result.getValue().getErrorMessage(), null);
									return;
								}

								// Example: "use_passcode" stored as true gives "PIN". False or
								// missing, which defaults to false, gives "FINGERPRINT".
								String authType = "PIN";
								if (!SharedPreferencesHelper.loadBoolean("use_passcode", Boolean.valueOf(false), SettingActivity.this).booleanValue()) {
									authType = "FINGERPRINT";
								}
								FidoOperation.doFidoCombinedAuthentication(result.getValue(), fidoId, new FidoOperationCallback<DeregistrationResponse>() {
									// Here the FIDO error code itself becomes the activity result
									// code, and the message is wrapped in a new Exception under
									// OUT_EXCEPTION instead of going through finishActivity.
									public void operationException(FidoOperationException exception) {
										Intent returnIntent = new Intent();
										returnIntent.putExtra("OUT_EXCEPTION", new Exception(exception.getErrorMessage()));
										SettingActivity.this.setResult(exception.getErrorCode(), returnIntent);
										SettingActivity.this.finish();
									}

									public void operationDone(DeregistrationResponse deregistrationResponse) {
										new AsyncTask<Void, Void, Result<DeregistrationDataReceive>>() {
											private Exception exception;

											protected Result<DeregistrationDataReceive> doInBackground(Void... params) {
												try {
													// The login is set on the response before it is
													// posted, using the id captured when the dialog
													// opened.
													deregistrationResponse.setLogin(fidoId);
													DeregistrationDataReceive data = AuthServiceClient.degistrationResponse(deregistrationResponse);
													return new Result(data);
												} catch (AuthServiceException | IOException e) {
													AppLog.info("TAG", "Error");
													this.exception = e;
													return new Result(e);
												}
											}

											protected void onPostExecute(Result<DeregistrationDataReceive> result) {
												// A failed response upload still removes partial
												// user data and resets the passcode flag.
												if (this.exception != null) {
													AppLog.info("TAG", "Error");
													// If the application context is null, nothing is
													// cleared and the activity stays open.
													if (SettingActivity.this.getApplicationContext() != null) {
														SharedPreferencesHelper.removePartialUserData(SettingActivity.this.getApplicationContext());
														SharedPreferencesHelper.saveBoolean("use_passcode", false, SettingActivity.this);
														SettingActivity.this.setResult(RESULT_CANCELED);
														SettingActivity.this.finish();
													}
													return;
												} else if (result == null || result.getValue() == null) {
													// A missing reply body ends the activity with the
													// receive-data-null message formatted with "{null}",
													// giving result 10010.
													SettingActivity.this.finishActivity(SettingActivity.this.getString(R.string.error_msg_text_receive_data_null, new Object[]{"{null}"}), null);
													return;
												} else if (result.getValue().isError()) {
													SettingActivity.this.finishActivity(result.getValue().getErrorMessage(), null);
													return;
												} else if (result == null || result.getValue().getFido_id() == null || result.getValue().getFido_id().isEmpty() || result.getValue() == null) {
													AppLog.info("TAG", "Error, id is null ");
													SharedPreferencesHelper.removePartialUserData(SettingActivity.this);
													SharedPreferencesHelper.saveBoolean("use_passcode", false, SettingActivity.this);
													SettingActivity.this.switchSettingOption();
													return;
												}
												// The server's deregistration requests are applied
												// locally, and this activity is passed as the third
												// argument.
												FidoOperation.doDeregistration(result.getValue().getFidoDeregistrationRequests(), new FidoOperationCallback<Void>() {
													public void operationException(FidoOperationException exception) {
														Intent returnIntent = new Intent();
														returnIntent.putExtra("OUT_EXCEPTION", new Exception(exception.getErrorMessage()));
														SettingActivity.this.setResult(exception.getErrorCode(), returnIntent);
														SettingActivity.this.finish();
													}

													public void operationDone(Void dataReceive) {
														// Only this fully successful path removes all user
														// data rather than partial data.
														SharedPreferencesHelper.removeAllUserData(SettingActivity.this);
														SharedPreferencesHelper.saveBoolean("use_passcode", false, SettingActivity.this);
														SettingActivity.this.switchSettingOption();
													}
												}, SettingActivity.this);
											}
										}.execute(new Void[0]);
									}
								}, authType, true, new DeregistrationResponse());
								return;
							}

							// A reply without a value ends the activity with the receive-data-null
							// message and result 10010.
							SettingActivity.this.finishActivity(SettingActivity.this.getString(R.string.error_msg_text_receive_data_null, "{null}"), null);
							return;


						}
					}.execute(new Void[0]);


				}
			}

			// Declining swaps in DeregistrationFragment without animation and leaves the activity
			// open.
			public void onButtonNoClick() {
				DeregistrationFragment fragmentObj = new DeregistrationFragment();

				FragmentTransaction fragmentManagerObj = SettingActivity.this.getSupportFragmentManager().beginTransaction();
				fragmentManagerObj.replace(R.id.fragment_container, fragmentObj);
				fragmentManagerObj.commitAllowingStateLoss();
			}

			// The dialog listener carries Parcelable methods. writeToParcel writes nothing, so no
			// listener state goes into a parcel.
			public int describeContents() {
				return 0;
			}

			public void writeToParcel(Parcel dest, int flags) {
			}
		}).show(getFragmentManager(), "yesNoDialog");
	}

	/**
	 * This is the callback registered by FidoOperation.init in onCreate. Its errors end the
	 * activity with the exception attached.
	 */
	@Override
	public void operationException(FidoOperationException e) {
		finishActivity(e.getLocalizedMessage(), e);

	}

	/**
	 * Always finishes. The message goes under OUT_ERROR_MESSAGE. When an exception is given it is
	 * also added under OUT_EXCEPTION with result 10020; otherwise the result is 10010.
	 */
	public void finishActivity(String errMsg, Exception exception) {
		AppLog.error("UserAuthAppLog", errMsg);
		Intent returnIntent = new Intent();
		returnIntent.putExtra("OUT_ERROR_MESSAGE", errMsg);

		if (exception != null) {
			returnIntent.putExtra("OUT_EXCEPTION", exception);
			this.setResult(10020, returnIntent);
		} else {
			this.setResult(10010, returnIntent);
		}
		this.finish();
	}

	/**
	 * Success on the registered callback is ignored, because the deregistration chain reports
	 * through its own callbacks.
	 */
	@Override
	public void operationDone(Void results) {

	}

	@Override
	public void onBackPressed() {
		// No result is set here, so the caller gets whatever result was set earlier, or
		// RESULT_CANCELED if none was.
		finish();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this activity as the context and callback before the layout is set.
		FidoOperation.init(this, this);
		setContentView(R.layout.activity_setting);

		if (findViewById(R.id.act_tittle) != null) {
			actionTitle = findViewById(R.id.act_tittle);
		}

		// The options fragment is added only when the layout has the container.
		if (findViewById(R.id.fragment_container) != null) {
			SettingOptionFragment fragmentObj = new SettingOptionFragment();
			FragmentTransaction fragmentManagerObj = getSupportFragmentManager().beginTransaction();
			fragmentManagerObj.replace(R.id.fragment_container, fragmentObj);
			fragmentManagerObj.commitAllowingStateLoss();
		}
	}

	/**
	 * Null titles are ignored, and the call does nothing when the layout has no title view.
	 */
	public void setsActionBarTitle(String actionTitleStr) {
		if (actionTitleStr == null) {
			return;
		}

		if (actionTitle != null) {
			actionTitle.setText(actionTitleStr);
		}
	}
}
