/*
 * Shows the settings list and sends taps on its rows to the about, add-account and deregistration
 * screens. onAttach copies the multiAccount flag into isAddAccountEnable. onCreateView then builds
 * the full row list and, through checkAccountEnable, swaps in a shorter list when the flag is off.
 * Each onResume starts a background server query whose callback updates isMaxAcct, which the
 * add-account tap reads later. Whether the user is registered is read from SharedPreferencesHelper
 * on every tap, not cached.
 */
package com.telletro.biometric.r2fas.uap.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telletro.biometric.r2fas.uap.AddAccountActivity;
import com.telletro.biometric.r2fas.uap.R;
import com.telletro.biometric.r2fas.uap.authservice.AuthServiceClient;
import com.telletro.biometric.r2fas.uap.authservice.AuthServiceException;
import com.telletro.biometric.r2fas.uap.authservice.MultipleAccountDataSend;
import com.telletro.biometric.r2fas.uap.authservice.MultipleListAccountDataReceive;
import com.telletro.biometric.r2fas.uap.logging.AppConfig;
import com.telletro.biometric.r2fas.uap.logging.AppLog;
import com.telletro.biometric.r2fas.uap.account.MultiAccountDeregistrationFragment;
import com.telletro.biometric.r2fas.uap.util.SharedPreferencesHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Settings screen. The rows come from the string array options_text_setting, and each click is
 * routed by comparing the row's text against string resources. When multiAccount is off, the
 * second-to-last row is removed.
 */
public class SettingOptionFragment extends Fragment{

    /**
     * Assigned in onCreateView before checkAccountEnable runs; checkAccountEnable still checks it
     * for null before attaching its adapter.
     */
    RecyclerView optionList;
    SettingOptionAdapter mAdapter;
    /**
     * Copied from AppConfig.multiAccount in onAttach and false before that. It decides both
     * whether a row is dropped and which deregistration screen opens.
     */
    boolean isAddAccountEnable = false;
    /**
     * Only checkMaxAccount's callback sets this, from the server's answer. Until that callback
     * runs, the add-account click treats the account limit as not reached.
     */
    public boolean isMaxAcct = false;

    /**
     * Does nothing when the flag is true, leaving the full adapter from onCreateView in place.
     * Otherwise it rebuilds the rows from the resource array and replaces the adapter.
     */
    private void checkAccountEnable(boolean isAddAccountEnable){
        if(!isAddAccountEnable){
            String[] settingOption =getResources().getStringArray(R.array.options_text_setting);
            // Copied into an ArrayList because the list from Arrays.asList is fixed-size and would
            // throw on remove.
            ArrayList<String> list = new ArrayList<String>(Arrays.asList(settingOption));
            // For a four-row array this removes index 2 and leaves rows 0, 1 and 3. The array
            // needs at least two rows, or the index is negative and remove throws
            // IndexOutOfBoundsException.
            list.remove(list.size()-2);
            mAdapter = new SettingOptionAdapter(getContext(),list);
            if(optionList!=null){
                optionList.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
            }

        }
    }

    private void checkConfig(){
        // Read once per attach, so a change to AppConfig takes effect only when the fragment is
        // attached again.
        isAddAccountEnable =  AppConfig.getInstance().multiAccount;
        AppLog.error("CONFIG", "CONFIGFARG"+ isAddAccountEnable);
    }
    /**
     * Runs only when multiAccount is set and user data is stored. It asks the server, off the main
     * thread, whether the stored FIDO id has reached its account limit.
     */
    private void checkMaxAccount(){
        boolean active = AppConfig.getInstance().multiAccount;
        if(active && SharedPreferencesHelper.hasUserData(getContext())){
            // The request carries only the stored FIDO id, read from SharedPreferencesHelper.
            final MultipleAccountDataSend dataSend = new MultipleAccountDataSend();
            dataSend.setFidoId(SharedPreferencesHelper.getUserData(getContext()).getFidoId());

            // doInBackground runs the network call on a worker thread, while onPostExecute runs on
            // the main thread. isMaxAcct is therefore written on the same thread that handles row
            // clicks.
            AsyncTask<Void, Void, MultipleListAccountDataReceive> task = new AsyncTask<Void, Void, MultipleListAccountDataReceive>() {
                private Exception e;

                @Override
                protected MultipleListAccountDataReceive doInBackground(Void... voids) {
                    MultipleListAccountDataReceive result;

                    try {
                        result = AuthServiceClient.getAccounts(dataSend,getContext());
                    } catch (AuthServiceException  | IOException e){
                        // Kept so onPostExecute can tell a failed call apart; the exception is
                        // neither logged nor shown.
                        this.e = e;
                        return null;
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(MultipleListAccountDataReceive data) {
                    // On failure or a null answer, isMaxAcct keeps whatever value it had before
                    // this query.
                    if(e!=null){
                        return;
                    }

                    if(data==null){
                        return;
                    }

                    // A result of 0 counts as success, and only then does isMaxAcc == 1 set the
                    // flag or another value clear it. Any other result code is only logged.
                    if(data.getResult()==0){
                        isMaxAcct = data.getIsMaxAcc()==1;
                    }else {
                        AppLog.error("", "result"+data.getResult());
                    }

                }
            };

            // Runs on every onResume, so a new query is started each time the screen returns to
            // the foreground.
            task.execute();
        }
    }

    @Override
    public void onAttach(Context context) {
        // Sets isAddAccountEnable before onCreateView reads it through checkAccountEnable.
        checkConfig();
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_setting_option, container, false);
        FragmentActivity activity = getActivity();

        optionList = view.findViewById(R.id.setting_option_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        optionList.setLayoutManager(layoutManager);


        String[] settingOption = getResources().getStringArray(R.array.options_text_setting);
        // The full list is attached first; checkAccountEnable below may replace it with the
        // shortened one.
        mAdapter = new SettingOptionAdapter(getContext(),new ArrayList<>(Arrays.asList(settingOption)));
        optionList.setAdapter(mAdapter);

        // The back and gear buttons are looked up in the hosting activity's layout, not in this
        // fragment's view, so that activity must contain both ids.
        TextView buttonBack = getActivity().findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Closes the whole activity rather than popping the fragment back stack.
                getActivity().finish();
            }
        });

        ImageButton buttonGear = getActivity().findViewById(R.id.buttonSettingGear);
        // Hides the activity's gear button while this screen is showing.
        buttonGear.setVisibility(View.GONE);
        // Must come after optionList is assigned so the shortened adapter is actually attached.
        checkAccountEnable(isAddAccountEnable);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back from AddAccountActivity also passes through here, so the account limit is
        // queried again after an account is added.
        checkMaxAccount();
    }

    /**
     * Binds row strings to item_setting_option views and handles each row's click.
     */
    class SettingOptionAdapter extends RecyclerView.Adapter<SettingOptionAdapter.ViewHolder> {

        private ArrayList<String> mSettingOptions;
        private Context context;
        /**
         * Keeps a reference to the given list, not a copy.
         */
        public SettingOptionAdapter(Context context, ArrayList<String> settingOptions) {
            this.context = context;
            this.mSettingOptions = settingOptions;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.item_setting_option, parent, false);
            ViewHolder vh = new ViewHolder(view);
            // Child views are found once per holder here and reused on every bind.
            vh.settingOptionName = view.findViewById(R.id.setting_action);
            vh.baseline = view.findViewById(R.id.baseline);
            vh.view = view.findViewById(R.id.layoutView);

            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            String settingOptionName = mSettingOptions.get(position);
            holder.settingOptionName.setText(settingOptionName);

            // The last row hides its baseline divider.
            if (position == getItemCount()-1) {
                holder.baseline.setVisibility(View.GONE);
            }

            // The listener is set again on every bind and uses the position captured at bind time.
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at click time, so registering elsewhere takes effect without rebuilding
                    // the list.
                    boolean isRegister = SharedPreferencesHelper.hasUserData(getContext());

                    // Rows are matched by case-insensitive text; a row whose text matches none of
                    // the three strings does nothing when tapped.
                    if (mSettingOptions.get(position).equalsIgnoreCase(getString(R.string.setting_option_fragment__about_us))) {
                        AboutUsFragment aboutUsFragment = new AboutUsFragment();
                        FragmentTransaction aboutUsfragmentTransaction = getFragmentManager().beginTransaction();

                        aboutUsfragmentTransaction.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out);
                        // Added to the back stack so Back returns to this list;
                        // commitAllowingStateLoss does not throw if state was already saved.
                        aboutUsfragmentTransaction.addToBackStack("tag");
                        aboutUsfragmentTransaction.replace(R.id.fragment_container, aboutUsFragment).commitAllowingStateLoss();
                    } else if (mSettingOptions.get(position).equalsIgnoreCase(getString(R.string.setting_option_fragment_add_account))) {

                        if (!isRegister) {
                            // An unregistered user only sees a message, and its OK button does
                            // nothing beyond closing the dialog.
                            SimpleMessageDialogFragment.newInstance(getString(R.string.error_msg_registerbeforeaddaccount), new SimpleMessageDialogFragment.OnClickListener() {
                                @Override
                                public void onButtonOKClick() {

                                }

                                @Override
                                public int describeContents() {
                                    return 0;
                                }

                                @Override
                                public void writeToParcel(Parcel dest, int flags) {

                                }
                            }).show(getActivity().getFragmentManager(), "simpleMessageDialog");
                        }else{
                            if(!isMaxAcct){
                                Intent intent = new Intent(getActivity(), AddAccountActivity.class);
                                // Request code 600 marks this launch when the result comes back
                                // through this fragment's onActivityResult.
                                startActivityForResult(intent, 600);
                            }else{
                                SimpleMessageDialogFragment.newInstance(getString(R.string.error_msg_maxmappingreach), new SimpleMessageDialogFragment.OnClickListener() {
                                    @Override
                                    public void onButtonOKClick() {

                                    }

                                    @Override
                                    public int describeContents() {
                                        return 0;
                                    }

                                    @Override
                                    public void writeToParcel(Parcel dest, int flags) {

                                    }
                                }).show(getActivity().getFragmentManager(), "simpleMessageDialog");
                            }


                        }

                    } else if (mSettingOptions.get(position).equalsIgnoreCase(getString(R.string.setting_option_fragment__deregistration))) {

                        if (isRegister) {

                            // The same multiAccount flag that trims the list also chooses the
                            // multi-account deregistration screen.
                            if(isAddAccountEnable){
                                MultiAccountDeregistrationFragment multi = new MultiAccountDeregistrationFragment();
                                FragmentTransaction deregistrationfragmentTransaction = getFragmentManager().beginTransaction();
                                deregistrationfragmentTransaction.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out);
                                deregistrationfragmentTransaction.addToBackStack("tag");
                                deregistrationfragmentTransaction.replace(R.id.fragment_container, multi).commitAllowingStateLoss();
                            }else{
                                DeregistrationFragment deregistrationFragment = new DeregistrationFragment();
                                FragmentTransaction deregistrationfragmentTransaction = getFragmentManager().beginTransaction();
                                deregistrationfragmentTransaction.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out);
                                deregistrationfragmentTransaction.addToBackStack("tag");
                                deregistrationfragmentTransaction.replace(R.id.fragment_container, deregistrationFragment).commitAllowingStateLoss();
                            }


                        } else {
                            // Shown when deregistration is tapped with no stored user data.
                            SimpleMessageDialogFragment.newInstance(getString(R.string.addaccount__msg__registerwarn), new SimpleMessageDialogFragment.OnClickListener() {
                                @Override
                                public void onButtonOKClick() {

                                }

                                @Override
                                public int describeContents() {
                                    return 0;
                                }

                                @Override
                                public void writeToParcel(Parcel dest, int flags) {

                                }
                            }).show(getActivity().getFragmentManager(), "simpleMessageDialog");
                        }
                    }
                }
            });


        }

        @Override
        public int getItemCount() {
            return mSettingOptions.size();
        }

        /**
         * Its fields are filled in by onCreateViewHolder, not by the constructor.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            public ConstraintLayout view;
            public TextView settingOptionName;
            public View baseline;

            public ViewHolder(View itemView) {
                super(itemView);
            }
        }

    }
}
