/*
 * Sends the code check and the code resend for VerifyOtpFragment to AuthServiceClient on AsyncTask
 * background threads, and turns the replies into screen updates. Each request is built from the
 * saved user's FIDO id and the fragment's getters, so the fragment must have read its arguments
 * before either call. onPostExecute handles replies in a fixed order: an exception or missing
 * reply goes to showError, a service error flag to a message dialog, and otherwise the numeric
 * result code chooses success, a message or navigation. The fragment serves both as the view and,
 * through setNavigator, as the navigator.
 */
package com.telletro.biometric.r2fas.uap.account;

import android.content.Context;
import android.os.AsyncTask;

import com.telletro.biometric.r2fas.uap.R;
import com.telletro.biometric.r2fas.uap.authservice.AuthServiceClient;
import com.telletro.biometric.r2fas.uap.authservice.AuthServiceException;
import com.telletro.biometric.r2fas.uap.authservice.MultipleAccountDataReceive;
import com.telletro.biometric.r2fas.uap.authservice.MultipleAccountDataSend;
import com.telletro.biometric.r2fas.uap.base.BaseViewModel;
import com.telletro.biometric.r2fas.uap.logging.AppConfig;
import com.telletro.biometric.r2fas.uap.util.CommonUtil;
import com.telletro.biometric.r2fas.uap.util.SharedPreferencesHelper;

import java.io.IOException;

public class VerifyOtpPresenter extends BaseViewModel<AddAccountNavigator> {

    public Context context;
    public VerifyOtpFragment view;

    public VerifyOtpPresenter(Context context, VerifyOtpFragment view) {

        this.context = context;
        this.view = view;

    }

    /**
     * The typed code is passed through CommonUtil.hashByKeccakDigest512, and only that result goes
     * into the request, alongside the FIDO id and account number. The loading indicator is shown
     * before the background call and hidden in onPostExecute.
     */
    public void verifyOtp(String otpstr) {

        final MultipleAccountDataSend data = new MultipleAccountDataSend();
        data.setFidoId(SharedPreferencesHelper.getUserData(context).getFidoId());
        data.setAccountNo(this.view.getAccountNum());
        data.setOtp(CommonUtil.hashByKeccakDigest512(otpstr));

        this.view.showLoading(true);

        //Invoke async operation
        new AsyncTask<Void, Void, MultipleAccountDataReceive>() {
            // Set on the background thread and read later in onPostExecute to choose the error
            // path.
            private Exception exception;

            @Override
            protected MultipleAccountDataReceive doInBackground(Void... params) {
                try {

                    return AuthServiceClient.addAccountwithOTP(data, context);

                } catch (AuthServiceException | IOException e) {
                    this.exception = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(MultipleAccountDataReceive result) {

                view.showLoading(false);
                // Re-enabled after every reply, because enterDigit disabled OK when the sixth
                // digit arrived.
                view.binding.keyPadOkButton.setEnabled(true);

                String errorMsg;
                // As in resendOtp, an exception or no reply ends the screen through showError.
                if (this.exception != null) {
                    getNavigator().showError(this.exception);

                } else if (result == null) {
                    getNavigator().showError(exception);

                } else if (result.isError()) {
                    // The service's message is shown, and the user stays here to try again.
                    view.showMessageDialog(result.getErrorMessage());

                } else if (result != null) {
                    // A code of 0 shows the success layouts. A code of -1 keeps the screen open
                    // with a wrong-code message. Any other code, such as 2 or -3, leaves through
                    // goBack.
                    if (result.getResult() == 0) {
                        getNavigator().clearError();

                    } else if (result.getResult() == -1) {
                        errorMsg = context.getString(R.string.registration__OTP_Wrong);
                        view.showMessageDialog(errorMsg);

                    } else {
                        getNavigator().goBack();
                    }
                }
            }
        }.execute();

    }

    /**
     * Builds a fresh request with the current locale code and the partial document id. Unlike
     * verifyOtp it does not show the loading indicator first, but it hides it when the reply
     * arrives.
     */
    public void resendOtp() {
        final MultipleAccountDataSend data = new MultipleAccountDataSend();
        data.setFidoId(SharedPreferencesHelper.getUserData(context).getFidoId());
        data.setAccountNo(this.view.getAccountNum());

        // The request carries birthday or name according to the regByBirth flag, matching the
        // argument the fragment read for that flag.
        data.setLang(CommonUtil.getCurrentLocaleCode(context));
        if (AppConfig.getInstance().regByBirth) {
            data.setBirth(this.view.getBirthday());
        } else {
            data.setName(this.view.getUsername());
        }

        // Taken from the "userhkid" argument the fragment read in onViewCreated.
        data.setPartialDocId(this.view.getUserHkid());

        new AsyncTask<Void, Void, MultipleAccountDataReceive>() {

            private Exception exception;

            @Override
            protected MultipleAccountDataReceive doInBackground(Void... params) {
                try {
                    return AuthServiceClient.resentOtp(data, context);
                } catch (AuthServiceException | IOException e) {
                    this.exception = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(MultipleAccountDataReceive result) {

                String errorMsg;
                view.showLoading(false);
                if (this.exception != null) {
                    getNavigator().showError(this.exception);

                } else if (result == null) {
                    getNavigator().showError(exception);

                } else if (result.isError()) {
                    // Nothing was sent: the service's message is shown and the user may ask again.
                    view.showMessageDialog(result.getErrorMessage());

                } else if (result != null) {
                    // Codes 0 and 1 both call navigateToConfirmation, which does nothing in the
                    // fragment. Codes -1 to -6 each show their own localized message. Any other
                    // code goes to showError, and because the exception branch was handled
                    // earlier, the exception passed here is null.
                    switch (result.getResult()) {
                        case 0:
                        case 1:
                            getNavigator().navigateToConfirmation();
                            break;
                        case -1:
                            errorMsg = context.getString(R.string.error_msg_accountnotfound);
                            view.showMessageDialog(errorMsg);
                            break;
                        case -2:
                            errorMsg = context.getString(R.string.error_msg_phoneno);
                            view.showMessageDialog(errorMsg);
                            break;
                        case -3:
                            errorMsg = context.getString(R.string.error_msg_serviceprovider);
                            view.showMessageDialog(errorMsg);
                            break;
                        case -4:
                            errorMsg = context.getString(R.string.error_msg_devicenotfound);
                            view.showMessageDialog(errorMsg);
                            break;
                        case -5:
                            errorMsg = context.getString(R.string.error_msg_mappingexist);
                            view.showMessageDialog(errorMsg);
                            break;
                        case -6:
                            errorMsg = context.getString(R.string.error_msg_maxmappingreach);
                            view.showMessageDialog(errorMsg);
                            break;
                        default:
                            getNavigator().showError(exception);
                            break;
                    }
                    // Any result code, success or error, clears the entry and restarts the
                    // 60-second wait; the exception, null and service-error paths do neither.
                    view.clearPin();
                    view.startResendCountdown();
                }
            }
        }.execute();
    }
}
