/*
 * Shows an about-us page fetched from the auth service inside a WebView, in the language that
 * matches the device locale. onCreateView hides the WebView behind a progress bar, wires the
 * activity's back button to swap in SettingOptionFragment, and starts getAboutUsMessage with the
 * subscriber id. The request runs on an AsyncTask worker. onPostExecute then runs on the main
 * thread: it either reports a failure through SettingActivity.finishActivity or picks the CN, TW
 * or EN HTML, hides the progress bar and shows the WebView. It uses the views assigned in
 * onCreateView, so they must be set before the request starts.
 */
package com.telletro.biometric.r2fas.uap.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telletro.biometric.r2fas.uap.R;
import com.telletro.biometric.r2fas.uap.SettingActivity;
import com.telletro.biometric.r2fas.uap.authservice.AuthServiceClient;
import com.telletro.biometric.r2fas.uap.authservice.AuthServiceException;
import com.telletro.biometric.r2fas.uap.authservice.GetAboutUsDataReceive;
import com.telletro.biometric.r2fas.uap.authservice.GetTAndCDataSend;
import com.telletro.biometric.r2fas.uap.logging.AppLog;
import com.telletro.biometric.r2fas.uap.logging.Result;
import com.telletro.biometric.r2fas.uap.util.ServiceKeyUtil;

import java.io.IOException;
import java.util.Locale;

public class AboutUsFragment extends Fragment
{
    /**
     * Shown while the request is in flight; it is hidden only when a non-null value arrives.
     */
    private ProgressBar loadingView;
    private WebView aboutUsMessageView;
    private TextView backButton;


    /**
     * Returns at once, and the result arrives later on the main thread. The host activity must be
     * a SettingActivity, because every failure path casts to it.
     */
    public void getAboutUsMessage(GetTAndCDataSend aboutusInfo, int retryCounters)
    {
        new AsyncTask<Void, Void, Result<GetAboutUsDataReceive>>() {
            // Written in doInBackground and read in onPostExecute; AsyncTask's ordering makes the
            // write visible there. A non-null value takes priority over the returned Result.
            private Exception e;

            @Override
            protected Result<GetAboutUsDataReceive> doInBackground(Void... params) {
                try {

                    //讀取關於我們資料
                    GetAboutUsDataReceive getAboutUsDataReceive = AuthServiceClient.requestAboutUs(aboutusInfo);

                    return new Result<>(getAboutUsDataReceive);
                } catch (AuthServiceException | IOException e) {
                    this.e = e;
                    // A Result built from an exception carries no value, so the failure is
                    // reported through the e field instead.
                    return new Result<>(e);
                }
            }

            @Override
            protected void onPostExecute(Result<GetAboutUsDataReceive> aboutUsDataReciever) {

                // The fragment may have been detached while the request ran, and without an
                // activity there is nothing to report to and no locale to read.
                if (getActivity() == null) {
                    return;
                }
                // A request exception is reported first, with its localized message. Otherwise a
                // null Result or null value is reported through the receive-data error string,
                // filled with "null".
                if (e != null) {
                    ((SettingActivity) getActivity()).finishActivity(e.getLocalizedMessage(), e);


                } else if (aboutUsDataReciever == null || aboutUsDataReciever.getValue() == null) {
                    ((SettingActivity) getActivity()).finishActivity(getString(R.string.error_msg_text_receive_data_null, "null"), null);
                } else {
                    // A service-side error is reported with the service's own message text.
                    if (aboutUsDataReciever.getValue().isError()) {
                        ((SettingActivity) getActivity()).finishActivity(aboutUsDataReciever.getValue().getErrorMessage(), null);
                    }

                    // The locale is read when the result arrives, so a language change made while
                    // the request ran is taken into account.
                    Locale locale = getActivity().getBaseContext().getResources().getConfiguration().locale;

                    // Hidden before any HTML loads, so the progress bar goes away even when the
                    // chosen language's text is null.
                    loadingView.setVisibility(View.GONE);

                    // Simplified needs an exact zh_CN match. Traditional takes zh_TW or any locale
                    // whose display language equals Traditional Chinese's, so zh_HK or plain zh
                    // both get the TW text. When the chosen language's text is null, nothing is
                    // loaded and English is not used instead. The HTML goes in as it is, in UTF-8;
                    // loadData would read '#' and '%' in it as URL syntax.
                    if (locale.equals(Locale.SIMPLIFIED_CHINESE)){
                        // 使用簡體中文字串
                        if(aboutUsDataReciever.getValue().getAboutus_cn() != null)
                        {
                            AppLog.info("UserAuthAppLog", "about us message using CN");
                            // A null base URL gives the page an about:blank origin, so relative
                            // links inside the HTML have nothing to resolve against.
                            aboutUsMessageView.loadDataWithBaseURL(null, aboutUsDataReciever.getValue().getAboutus_cn(), "text/html", "UTF-8", null);
                        }
                    }
                    else if (locale.equals(Locale.TRADITIONAL_CHINESE) || locale.equals(Locale.TAIWAN) || locale.getDisplayLanguage().equals(Locale.TRADITIONAL_CHINESE.getDisplayLanguage())){
                        // 使用繁體中文字串

                            if(aboutUsDataReciever.getValue().getAboutus_tw() != null)
                        {
                            AppLog.info("UserAuthAppLog", "about us message using TW");
                            aboutUsMessageView.loadDataWithBaseURL(null, aboutUsDataReciever.getValue().getAboutus_tw(), "text/html", "UTF-8", null);
                        }
                    }
                    else {
                        // 使用其他語系的字串(英文)
                        if(aboutUsDataReciever.getValue().getAboutus_en() != null)
                        {
                            AppLog.info("UserAuthAppLog", "about us message using EN");
                            aboutUsMessageView.loadDataWithBaseURL(null, aboutUsDataReciever.getValue().getAboutus_en(), "text/html", "UTF-8", null);
                        }
                    }
                    AppLog.info("UserAuthAppLog","about us message retived : ");

                    // Shown even when no HTML was loaded, which leaves a blank WebView in that
                    // case.
                    aboutUsMessageView.setVisibility(View.VISIBLE);

                }
            }
        }.execute();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_about_us, container, false);

        loadingView = rootView.findViewById(R.id.intro_progress);
        aboutUsMessageView = rootView.findViewById(R.id.aboutView);

        // Starts in the loading state; onPostExecute reverses both settings once a value arrives.
        aboutUsMessageView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);

        // The back button is part of the host activity's layout, not this fragment's, so it is
        // found through getActivity(). Each new view creation replaces its listener.
        backButton = getActivity().findViewById(R.id.buttonBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //返回上一頁

                Fragment settingOptionFragment = new SettingOptionFragment();

                // Replaces whatever occupies fragment_container, this fragment included, through
                // the manager this fragment was added with.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_right_out);
                transaction.replace(R.id.fragment_container, settingOptionFragment);
                // Allowing state loss lets the tap work even after the activity has saved its
                // state. The cost is that the transaction is dropped if the activity is then
                // recreated.
                transaction.commitAllowingStateLoss();

            }
        });

        // Runs on every view creation, so coming back to this screen requests the text again; the
        // 1 is passed as retryCounters.
        getAboutUsMessage( new GetTAndCDataSend(ServiceKeyUtil.getSubscriberId(getContext())), 1);

        return rootView;
    }
}
