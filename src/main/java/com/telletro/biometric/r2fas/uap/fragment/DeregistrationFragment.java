/*
 * Settings screen that shows the stored account number and display name and starts deregistration
 * of everything through the host SettingActivity. Pressing the button swaps the content for a
 * progress indicator before calling the activity, which handles the rest of the flow. Both the
 * activity's back control and the hardware Back key replace this screen with
 * SettingOptionFragment, using the same slide animation.
 */
package com.telletro.biometric.r2fas.uap.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telletro.biometric.r2fas.uap.R;
import com.telletro.biometric.r2fas.uap.SettingActivity;
import com.telletro.biometric.r2fas.uap.util.SharedPreferencesHelper;

public class DeregistrationFragment extends Fragment {
    TextView userAccount, userName, loginName, backTextView;
    Button deregistrationBtn;
    ProgressBar mWaitView;
    ConstraintLayout mNormalView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_deregistration, container, false);

        // init UI
        userAccount = view.findViewById(R.id.accouuntnumValue);
        userName = view.findViewById(R.id.loginNameValue);
        loginName = view.findViewById(R.id.loginName);
        deregistrationBtn = view.findViewById(R.id.buttonDereg);
        mWaitView = view.findViewById(R.id.waitingView);
        mNormalView = view.findViewById(R.id.normalView);

        // The gear button lives in the activity's layout, not this fragment's, and is hidden while
        // this screen is shown.
        ImageButton settingImageButton = getActivity().findViewById(R.id.buttonSettingGear);
        settingImageButton .setVisibility(View.GONE);
        SharedPreferencesHelper.UserData userData  = SharedPreferencesHelper.getUserData(getContext());

        // Without stored user data there is nothing to deregister, so the button is disabled and
        // the fields keep their layout text.
        if (SharedPreferencesHelper.hasUserData(getContext())){
            userAccount.setText(userData.getAccountNum());

            if(!TextUtils.isEmpty(userData.getUserDisplayName())){
                userName.setText(userData.getUserDisplayName());
            }else {
                // INVISIBLE rather than GONE keeps the space of the name row, so the rest of the
                // layout does not shift.
                loginName.setVisibility(View.INVISIBLE);
                userName.setVisibility(View.INVISIBLE);
            }

        }else{
            deregistrationBtn.setEnabled(false);
        }

        deregistrationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mNormalView.setVisibility(View.GONE);
                mWaitView.setVisibility(View.VISIBLE);

                // The host activity must be a SettingActivity; any other host makes this cast
                // throw.
                SettingActivity sa =(SettingActivity) getActivity();
                sa.doDeregAll(view);

            }
        });

        // The back control is also in the activity's layout; its listener is set again each time
        // this fragment creates its view.
        backTextView = getActivity().findViewById(R.id.buttonBack);
        backTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new SettingOptionFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_right_out);
                transaction.replace(R.id.fragment_container, fragment);
                // commitAllowingStateLoss lets the swap go through even if the activity state has
                // already been saved.
                transaction.commitAllowingStateLoss();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getView() ==null){
            return;
        }
        // The root view must be focusable and focused to receive key events such as Back.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener( new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                // Acts only on release and returns true, so the activity does not also handle the
                // same Back press.
                if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK )
                {
                    Fragment fragment = new SettingOptionFragment();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_right_out);
                    transaction.replace(R.id.fragment_container, fragment);
                    transaction.commitAllowingStateLoss();
                    return true;
                }
                return false;
            }
        } );
    }
}
