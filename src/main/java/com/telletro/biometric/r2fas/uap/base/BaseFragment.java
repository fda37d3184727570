package com.telletro.biometric.r2fas.uap.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.Fragment;

import com.telletro.biometric.r2fas.uap.fragment.LoadProgressDialog;
import com.telletro.biometric.r2fas.uap.fragment.SimpleMessageDialogFragment;

/**
 * Base fragment that inflates a data binding layout and binds its view model.
 *
 * @param <T> the binding type
 * @param <V> the view model type
 */
public abstract class BaseFragment<T extends ViewDataBinding, V extends BaseViewModel>
        extends Fragment {

    /**
     * Shared by every subclass, since the field is static; showLoading always shows its dialog
     * under this tag.
     */
    public static String loadingDialogTag = "loading_dialog_tag";
    private BaseActivity callback;
    private T binding;
    private V viewModel;
    private View rootView;
    private LoadProgressDialog loadingDialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a BaseActivity host is kept and notified; any other host leaves callback null, and
        // showMessageDialog then cannot run.
        if (context instanceof BaseActivity) {
            callback = (BaseActivity) context;
            callback.onFragmentAttached();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once per fragment instance, before any view exists, so onViewCreated always has
        // a view model to bind.
        viewModel = createViewModel();
        setHasOptionsMenu(false);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        binding = DataBindingUtil.inflate(inflater, getLayoutId(), container, false);
        rootView = binding.getRoot();
        return rootView;
    }

    /**
     * Creates the view model bound to the layout.
     *
     * @return the view model
     */
    public abstract V createViewModel();

    @Override
    public void onDetach() {
        // Cleared so a detached fragment holds no reference to its activity; showMessageDialog
        // needs it set.
        callback = null;
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Relies on onCreate having set viewModel and onCreateView having set binding.
        // executePendingBindings applies the values now rather than on the next frame.
        binding.setVariable(getBindingVariable(), viewModel);
        binding.executePendingBindings();

    }

    /**
     * Gets fragment layout id.
     *
     * @return the fragment layout id
     */
    public abstract int getLayoutId();

    /**
     * Gets the binding variable id the view model is set to.
     *
     * @return the binding variable id
     */
    public abstract int getBindingVariable();

    /**
     * Gets binding.
     *
     * @return the binding
     */
    public T getBinding() {
        return binding;
    }

    /**
     * Shows or hides the loading dialog.
     *
     * @param flag true to show, false to hide
     */
    public void showLoading(boolean flag) {
        // One dialog instance is reused across calls. Hiding before any show does nothing. Showing
        // needs the fragment attached, since getActivity is used.
        if (flag) {
            if (loadingDialog == null) {
                loadingDialog = new LoadProgressDialog();
            }
            loadingDialog.show(getActivity().getSupportFragmentManager(), loadingDialogTag);
        } else if (loadingDialog != null) {
            loadingDialog.cancel();
        }
    }

    /**
     * Show message dialog.
     *
     * @param message the message
     */
    public void showMessageDialog(String message) {
        // The OK button does nothing, and the listener writes nothing to a parcel. The host must
        // be an attached BaseActivity, because callback supplies the fragment manager.
        SimpleMessageDialogFragment.newInstance(message,
                new SimpleMessageDialogFragment.OnClickListener() {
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
                }).show(callback.getFragmentManager(), "simpleMessageDialog");
    }
}
