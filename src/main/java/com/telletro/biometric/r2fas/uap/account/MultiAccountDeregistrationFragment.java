/*
 * Lists the user's linked accounts in a swipeable RecyclerView and deregisters one after its row
 * is swiped open and the user confirms in a yes/no dialog. The view model is created in
 * createViewModel, bound in onViewCreated and shared with the adapter. onViewCreated then asks the
 * view model for the account list, and showAccounts swaps the adapter's list when data arrives.
 * Each row's swipe listener remembers the position it was bound at, and a Yes in the dialog
 * removes the account at that position through the view model. Inside SettingActivity, the
 * activity's back button is rebound to show the setting options.
 */
package com.telletro.biometric.r2fas.uap.account;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.daimajia.swipe.util.Attributes;
import com.telletro.biometric.r2fas.uap.MultiAccountViewModel;
import com.telletro.biometric.r2fas.uap.R;
import com.telletro.biometric.r2fas.uap.SettingActivity;
import com.telletro.biometric.r2fas.uap.authservice.LoginAccounts;
import com.telletro.biometric.r2fas.uap.authservice.MultipleListAccountDataReceive;
import com.telletro.biometric.r2fas.uap.base.BaseFragment;
import com.telletro.biometric.r2fas.uap.databinding.MultiAccountBinding;
import com.telletro.biometric.r2fas.uap.fragment.SettingOptionFragment;
import com.telletro.biometric.r2fas.uap.fragment.YesNoDialogFragment;

import java.util.ArrayList;

public class MultiAccountDeregistrationFragment extends BaseFragment<MultiAccountBinding, MultiAccountViewModel> {
    private RecyclerView accountsRecyclerView;
    MultiAccountBinding binding;
    MultiAccountViewModel viewModel;
    private AccountListAdapter adapter;
    /**
     * Starts as an empty list handed to the adapter; showAccounts later points both this field and
     * the adapter's field at the received list.
     */
    ArrayList<LoginAccounts> accounts;
    private TextView backButton;

    @Override
    public int getBindingVariable() {
        return 3;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_multiaccountderegistration;
    }

    @Override
    public MultiAccountViewModel createViewModel() {
        // Called from onCreate, so the view model exists before the binding and the adapter take it.
        viewModel = new MultiAccountViewModel(getActivity().getApplicationContext(), this);
        return viewModel;
    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Context context = getActivity();

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);

        binding = getBinding();
        binding.setViewModel(viewModel);

        accountsRecyclerView = binding.accountsList;
        accountsRecyclerView.setLayoutManager(layoutManager);

        //初始化adapter
        accounts = new ArrayList<>();
        // The adapter starts with no rows, so the screen is empty until account data is shown.
        adapter = new AccountListAdapter(getContext(),accounts, viewModel);
        // Single mode in the swipe library lets only one row stay open at a time.
        adapter.setMode(Attributes.Mode.Single);
        accountsRecyclerView.setAdapter(adapter);
        // Only requests the data; rows appear once showAccounts receives a non-null list.
        loadAccounts();

        // The back button belongs to the host activity's layout, so it is looked up and rebound
        // only when that host is SettingActivity.
        if(getActivity() instanceof SettingActivity) {
            backButton = getActivity().findViewById(R.id.buttonBack);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingOptionFragment settingOptionFragment = new SettingOptionFragment();
                    FragmentTransaction trans = getFragmentManager().beginTransaction();
                    trans.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_right_out);
                    trans.replace(R.id.fragment_container, settingOptionFragment);
                    // Allowing state loss lets the replace go through even after the activity has
                    // saved its state.
                    trans.commitAllowingStateLoss();
                }
            });
        }
    }

    public void goBack() {
        getActivity().onBackPressed();
    }

    private void loadAccounts() {
        viewModel.getListAccountData();
    }

    /**
     * A null list is ignored and the current rows stay; otherwise the whole list is replaced and
     * redrawn with notifyDataSetChanged.
     */
    public void showAccounts(MultipleListAccountDataReceive result) {
        if (result.getmListaccount() == null) {
            return;
        }
        accounts = result.getmListaccount();
        adapter.accounts = accounts;
        adapter.notifyDataSetChanged();
    }

    class AccountListAdapter extends RecyclerSwipeAdapter<AccountListAdapter.AccountViewHolder> {
        private Context context;
        ArrayList<LoginAccounts> accounts;
        MultiAccountViewModel viewModel;

        public AccountListAdapter(Context context, ArrayList<LoginAccounts> accounts, MultiAccountViewModel viewModel) {
            this.context = context;
            this.accounts = accounts;
            this.viewModel = viewModel;
        }

        @Override
        public int getSwipeLayoutResourceId(int i) {
            return R.id.swipe;
        }

        @Override
        public AccountViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.item_account, parent, false);

            // Child views are looked up once here and kept in the holder so binding does not
            // search the row again.
            AccountViewHolder accountViewHolder = new AccountViewHolder(view);
            accountViewHolder.nameView = view.findViewById(R.id.accountNo);
            accountViewHolder.subscriberIdView = view.findViewById(R.id.subscriberid);
            View line = view.findViewById(R.id.baseline);
            accountViewHolder.swipeLayout = view.findViewById(R.id.swipe);
            ConstraintLayout layout = view.findViewById(R.id.layoutView);
            return accountViewHolder;
        }

        @Override
        public void onBindViewHolder(AccountViewHolder holder, final int position) {
            // Fills the row with the account's name and account number.
            final LoginAccounts account = accounts.get(position);
            holder.nameView.setText(account.getName());
            holder.subscriberIdView.setText(account.getAccountNo());
            holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
            // The library's item manager tracks the open or closed state per position, so recycled
            // rows do not carry another row's swipe state.
            mItemManger.bind(holder.itemView, position);
            //监听滑动事件
            holder.swipeLayout.addSwipeListener(new AccountSwipeListener(this, position));
        }

        @Override
        public int getItemCount() {
            return accounts.size();
        }

        public class AccountViewHolder extends RecyclerView.ViewHolder {
            public TextView nameView;
            public TextView subscriberIdView;
            public SwipeLayout swipeLayout;

            public AccountViewHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * Captures the adapter and the row's position at bind time; the confirm action later uses
         * that position to pick the account.
         */
        class AccountSwipeListener extends SimpleSwipeListener {
            final AccountListAdapter adapter;
            final int position;

            AccountSwipeListener(AccountListAdapter adapter, int position) {
                this.adapter = adapter;
                this.position = position;
            }

            @Override
            public void onClose(SwipeLayout layout) {
                super.onClose(layout);

            }

            @Override
            public void onOpen(SwipeLayout layout){
           //滑动到最左边，如果对话框打开，关闭它
                android.app.FragmentManager fm = getActivity().getFragmentManager();
                fm.executePendingTransactions();
                DialogFragment fragment = (DialogFragment) fm.findFragmentByTag("yesNoDialog");
                if(fragment!=null) {
                    fragment.dismiss();
                }

                // Shown under the same tag that the lookup above searches for, using the framework
                // fragment manager of the activity.
                YesNoDialogFragment.newInstance(getString(R.string.msg_text_confirm_dereg_all),
                        new DeregisterConfirmListener(this, layout)).show(getActivity().getFragmentManager(), "yesNoDialog");
            }

            /**
             * Carries the swipe listener and the row layout into the dialog. The Parcel methods
             * are required by the dialog's listener interface, and nothing is written to the
             * parcel.
             */
            class DeregisterConfirmListener implements YesNoDialogFragment.OnClickListener {
                final AccountSwipeListener swipeListener;
                final SwipeLayout layout;
                DeregisterConfirmListener(AccountSwipeListener swipeListener, SwipeLayout layout){
                    this.swipeListener = swipeListener;
                    this.layout = layout;
                }

                @Override
                public void onButtonYesClick() {
                    // The position is checked against the current list size because the list may
                    // have been replaced since the row was bound; the row closes whether or not an
                    // account was removed.
                    if (swipeListener.adapter.accounts.size() > swipeListener.position ) {
                        swipeListener.adapter.viewModel.removeAccount(swipeListener.adapter.accounts.get(swipeListener.position));
                    }
                    layout.close();
                }

                @Override
                public void onButtonNoClick() {
                    // Declining only closes the swiped row and leaves the list unchanged.
                    layout.close();
                }

                @Override
                public int describeContents() {
                    return 0;
                }

                @Override
                public void writeToParcel(Parcel dest, int flags) {

                }
            }

        }
    }
}
