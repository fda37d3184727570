/*
 * Shows the user's authentication history in a pull-to-refresh RecyclerView driven by
 * AuthHistoryPresenter. onCreate builds the presenter with the application context and this
 * fragment. onViewCreated binds the presenter as the layout's view model, turns the spinner on and
 * starts the first load with presenter.refresh. A pull gesture calls presenter.fetchJwt instead.
 * The presenter answers through showOperations, which installs a new adapter and stops the
 * spinner. It also reads swipeRefresh directly to stop the spinner on failures.
 */
package com.telletro.biometric.r2fas.uap.authhistory;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telletro.biometric.r2fas.uap.R;
import com.telletro.biometric.r2fas.uap.authservice.Operations;
import com.telletro.biometric.r2fas.uap.base.BaseFragment;
import com.telletro.biometric.r2fas.uap.databinding.AccountListBinding;

import java.util.List;

public class AuthHistoryFragment extends BaseFragment<AccountListBinding, AuthHistoryPresenter> implements SwipeRefreshLayout.OnRefreshListener {
    AuthHistoryPresenter presenter;
    AccountListBinding binding;
    /**
     * Package-visible because the presenter switches this spinner off itself on every failure
     * path.
     */
    SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private OperationsAdapter adapter;

    public static AuthHistoryFragment newInstance() {
        Bundle args = new Bundle();
        AuthHistoryFragment fragment = new AuthHistoryFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onRefresh() {
        // A pull reloads through the token path, not the FIDO authentication path that the first
        // display uses.
        presenter.fetchJwt();
    }

    @Override
    public int getBindingVariable() {
        return 3;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_authhistory;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before onViewCreated binds it, so the binding always receives a built
        // presenter.
        presenter = new AuthHistoryPresenter(getActivity().getApplicationContext(), this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding = getBinding();
        binding.setViewModel(presenter);

        recyclerView = binding.accountList;
        swipeRefresh = binding.swipeRefresh;
        swipeRefresh.setOnRefreshListener(this);
        // The presenter's result paths turn the spinner off. If no user data is stored, refresh
        // returns without touching it.
        swipeRefresh.setRefreshing(true);
        // The first load goes through FIDO authentication (see authenticateAndLoad).
        presenter.refresh();
    }


    @Override
    public AuthHistoryPresenter createViewModel() {
        return presenter;
    }

    /**
     * Runs in the presenter's onPostExecute on the main thread. Each call creates a new layout
     * manager and adapter, so the whole list is replaced rather than updated.
     */
    public void showOperations(List<Operations> operations) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        binding.accountList.setLayoutManager(layoutManager);
        adapter = new OperationsAdapter(getContext(), operations, presenter);
        recyclerView.setAdapter(adapter);
        swipeRefresh.setRefreshing(false);
    }


    class OperationsAdapter extends RecyclerView.Adapter<OperationsAdapter.OperationViewHolder> {

        private Context context;
        /**
         * Held by reference. From the presenter it is an Arrays.asList view, which is fixed-size
         * and backed by the server's array.
         */
        private List<Operations> operations;

        public OperationsAdapter(Context context, List<Operations> operations, AuthHistoryPresenter presenter) {
            this.context = context;
            this.operations = operations;
        }


        @Override
        public void onBindViewHolder(OperationViewHolder viewHolder, int position) {
            // The RecyclerView asks only for positions from 0 to getItemCount() minus 1, so get
            // never goes out of range here.
            Operations operation = operations.get(position);
            viewHolder.userId.setText(operation.getSubscriberApplicationUserId());
            viewHolder.status.setText(operation.getOperationStatus());
            viewHolder.date.setText(operation.getCreated());
        }

        @Override
        public OperationViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.item_loginoperations, parent, false);
            // The three views are looked up once per holder, so binding a row only sets text.
            OperationViewHolder viewHolder = new OperationViewHolder(view);
            viewHolder.userId = view.findViewById(R.id.userid);
            viewHolder.status = view.findViewById(R.id.loginstatus);
            viewHolder.date = view.findViewById(R.id.logindate);
            return viewHolder;
        }

        @Override
        public int getItemCount() {
            return operations.size();
        }

        class OperationViewHolder extends RecyclerView.ViewHolder {
            public TextView userId;
            public TextView status;
            public TextView date;

            public OperationViewHolder(View itemView) {
                super(itemView);
            }
        }
    }


}
