/*
 * Wires the add-account form to an AddAccountPresenter through two click listeners. The
 * constructor maps fifteen slots, creates one PositionClickListener per button with this class as
 * the callback, and calls invalidateAll, which sets 0x4. The next executeBindings sees 0x4 and
 * attaches both listeners. Later view model changes set only 0x2, which requests a rebind but does
 * not reattach the listeners. On a click, onItemAction reads the current viewModel field, so a
 * newly set presenter takes effect without rebinding the buttons.
 */
package com.telletro.biometric.r2fas.uap.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.telletro.biometric.r2fas.uap.R;
import com.telletro.biometric.r2fas.uap.account.AddAccountPresenter;
import com.telletro.biometric.r2fas.uap.ui.listener.PositionClickListener;
import com.telletro.biometric.r2fas.uap.logging.AppConfig;

public class AddAccountBindingImpl extends AddAccountBinding implements PositionClickListener.ItemClickCallback {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Slot numbers start at 3 because slot 0 is the root, and slots 1 and 2 are cast to the
        // primary and secondary buttons, which have no entry in this table.
        sViewsWithIds.put(R.id.title, 3);
        sViewsWithIds.put(R.id.addAccountdesc, 4);
        sViewsWithIds.put(R.id.editTextAcctnum, 5);
        sViewsWithIds.put(R.id.usernamedesc, 6);
        sViewsWithIds.put(R.id.editusername, 7);
        sViewsWithIds.put(R.id.birthdayLabel, 8);
        sViewsWithIds.put(R.id.birthday, 9);
        sViewsWithIds.put(R.id.birthdaydivder, 10);
        sViewsWithIds.put(R.id.birthdayDesc, 11);
        sViewsWithIds.put(R.id.useriddesc, 12);
        sViewsWithIds.put(R.id.edituserid, 13);
        sViewsWithIds.put(R.id.linearLayout, 14);
    }

    // views
    @NonNull
    private final ConstraintLayout rootLayout;
    // listeners
    @Nullable
    private final android.view.View.OnClickListener primaryClickListener;
    @Nullable
    private final android.view.View.OnClickListener secondaryClickListener;

    public AddAccountBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 15, sIncludes, sViewsWithIds));
    }

    private AddAccountBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the superclass parameter order, not slot order. For example, slot 2
        // becomes secondaryButton, slot 1 becomes primaryButton, and slot 3 (the title id) is
        // passed twelfth, as title.
        super(bindingComponent, root, 0
            , (TextView) bindings[4]
            , (TextView) bindings[9]
            , (TextView) bindings[11]
            , (TextView) bindings[8]
            , (View) bindings[10]
            , (Button) bindings[2]
            , (Button) bindings[1]
            , (EditText) bindings[5]
            , (EditText) bindings[13]
            , (EditText) bindings[7]
            , (LinearLayout) bindings[14]
            , (TextView) bindings[3]
            , (TextView) bindings[12]
            , (TextView) bindings[6]
            );
        // Only the views in slots 0 to 2, the two buttons and the root, have their tags cleared.
        this.secondaryButton.setTag(null);
        this.primaryButton.setTag(null);
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        // The numbers 1 and 2 are the cases onItemAction switches on. Building the listeners once
        // here means executeBindings attaches the same objects on every pass.
        this.primaryClickListener = new PositionClickListener(this, 1);
        this.secondaryClickListener = new PositionClickListener(this, 2);
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0L;
        }
    }

    @Override

    public void invalidateAll() {
        synchronized (this) {
            // Sets only 0x4 and drops any pending 0x2; executeBindings needs 0x4 to attach the
            // click listeners.
            mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // BaseFragment's onViewCreated passes its view model through setVariable, so for this
        // binding the id it supplies must be 3 to reach setViewModel. Id 1 goes to setEventModel,
        // which keeps nothing.
        if (1 == variableId) {
            setEventModel((AppConfig) variable);
        } else if (3 == variableId) {
            setViewModel((AddAccountPresenter) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setEventModel(@Nullable AppConfig EventModel) {
    }

    @Override
    public void setViewModel(@Nullable AddAccountPresenter ViewModel) {
        this.viewModel = ViewModel;
        synchronized (this) {
            // ORs rather than assigns, so a pending 0x4 from invalidateAll survives. For example,
            // flags 0x4 become 0x6, and the next executeBindings still attaches the listeners.
            mDirtyFlags |= 0x2L;
        }
        // Notifies observers of property id 3 before the rebind is requested.
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // Copies and clears the flags under the lock, then works from the copy. A change made
            // while binding runs therefore sets fresh bits for the next pass instead of being
            // lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // For example, flags of 0x2 alone give 0x2 & 0x4 == 0, so a presenter change skips this
        // block and the listeners already attached stay in place.
        if ((dirtyFlags & 0x4L) != 0) {
            this.secondaryButton.setOnClickListener(this.secondaryClickListener);
            this.primaryButton.setOnClickListener(this.primaryClickListener);
        }
    }

    // Dispatches clicks: 1 is the primary button, 2 the secondary one
    @Override
    public final void onItemAction(int number, android.view.View caller) {
        switch(number) {
            case 1: {
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;



                // The presenter is read at click time; if none has been set, the click does
                // nothing.
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    viewModel.submitAddAccount();
                }
                break;
            }
            case 2: {
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    // Same guard as case 1; the secondary button leads to onBackClicked.
                    viewModel.onBackClicked();
                }
                break;
            }
        }
    }
    // dirty flags: 0x2L view model changed, 0x4L click listeners to bind
    private  long mDirtyFlags = 0xffffffffffffffffL;

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are bound.
        return false;
    }
}
