/*
 * Connects the SMS code layout to its views; the layout has no data expressions to bind. The id
 * table puts 27 views in slots 1 to 27 of a 28-slot array. The constructor passes them to
 * SmsVerificationBinding in its parameter order and keeps slot 0 as the root ConstraintLayout.
 * setVariable routes id 2 to setOtpModel and id 3 to setViewModel; both keep nothing, so the
 * dirty-flag cycle is just invalidateAll setting 0x4 and executeBindings clearing it.
 */
package com.telletro.biometric.r2fas.uap.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.telletro.biometric.r2fas.uap.R;
import com.telletro.biometric.r2fas.uap.account.VerifyOtpFragment;
import com.telletro.biometric.r2fas.uap.account.VerifyOtpPresenter;

public class SmsVerificationBindingImpl extends SmsVerificationBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // The constructor's casts must use these same numbers. For example, buttonKeyPad0 is slot
        // 24, which is passed second, as keyPad0Button.
        sViewsWithIds.put(R.id.smssuccessLayout, 1);
        sViewsWithIds.put(R.id.successTitle, 2);
        sViewsWithIds.put(R.id.tick, 3);
        sViewsWithIds.put(R.id.smsLayout, 4);
        sViewsWithIds.put(R.id.title, 5);
        sViewsWithIds.put(R.id.textView9, 6);
        sViewsWithIds.put(R.id.mainview, 7);
        sViewsWithIds.put(R.id.textView6, 8);
        sViewsWithIds.put(R.id.nameListTV, 9);
        sViewsWithIds.put(R.id.resentSMStv, 10);
        sViewsWithIds.put(R.id.textViewSmsOtp, 11);
        sViewsWithIds.put(R.id.edtextViewSmsOtp, 12);
        sViewsWithIds.put(R.id.gridLayout, 13);
        sViewsWithIds.put(R.id.buttonKeyPad1, 14);
        sViewsWithIds.put(R.id.buttonKeyPad2, 15);
        sViewsWithIds.put(R.id.buttonKeyPad3, 16);
        sViewsWithIds.put(R.id.buttonKeyPad4, 17);
        sViewsWithIds.put(R.id.buttonKeyPad5, 18);
        sViewsWithIds.put(R.id.buttonKeyPad6, 19);
        sViewsWithIds.put(R.id.buttonKeyPad7, 20);
        sViewsWithIds.put(R.id.buttonKeyPad8, 21);
        sViewsWithIds.put(R.id.buttonKeyPad9, 22);
        sViewsWithIds.put(R.id.buttonKeyPadDelete, 23);
        sViewsWithIds.put(R.id.buttonKeyPad0, 24);
        sViewsWithIds.put(R.id.buttonKeyPadOk, 25);
        sViewsWithIds.put(R.id.doneBtn, 26);
        sViewsWithIds.put(R.id.buttonDone, 27);
    }

    public SmsVerificationBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 28 slots: slot 0 for the root plus the 27 ids in the table, numbered 1 to 27.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 28, sIncludes, sViewsWithIds));
    }

    private SmsVerificationBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Argument order follows the superclass constructor. For example, buttonDone (slot 27)
        // comes first as doneButton, and doneBtn (slot 26) arrives as linearLayout and becomes
        // doneLayout. resentSMStv (slot 10) is cast to Button and becomes resendSmsButton.
        super(bindingComponent, root, 0
            , (Button) bindings[27]
            , (Button) bindings[24]
            , (Button) bindings[14]
            , (Button) bindings[15]
            , (Button) bindings[16]
            , (Button) bindings[17]
            , (Button) bindings[18]
            , (Button) bindings[19]
            , (Button) bindings[20]
            , (Button) bindings[21]
            , (Button) bindings[22]
            , (Button) bindings[23]
            , (Button) bindings[25]
            , (LinearLayout) bindings[26]
            , (EditText) bindings[12]
            , (GridLayout) bindings[13]
            , (LinearLayout) bindings[7]
            , (TextView) bindings[9]
            , (Button) bindings[10]
            , (ConstraintLayout) bindings[4]
            , (ConstraintLayout) bindings[1]
            , (TextView) bindings[2]
            , (TextView) bindings[8]
            , (TextView) bindings[6]
            , (TextView) bindings[11]
            , (ImageView) bindings[3]
            , (TextView) bindings[5]
            );
        // Slot 0 has no id entry because it is the layout's root; the cast requires that root to
        // be a ConstraintLayout.
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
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
            // Assigns 0x4, replacing the all-ones start value; it is the only bit this class sets.
            mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // Id 2 takes a VerifyOtpFragment and id 3 a VerifyOtpPresenter. A value of another type
        // under either id fails at the cast, and any other id returns false.
        if (2 == variableId) {
            setOtpModel((VerifyOtpFragment) variable);
        } else if (3 == variableId) {
            setViewModel((VerifyOtpPresenter) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setOtpModel(@Nullable VerifyOtpFragment OtpModel) {
    }

    @Override
    public void setViewModel(@Nullable VerifyOtpPresenter ViewModel) {

    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // No expressions are bound, so the only work is marking the binding clean, which makes
            // hasPendingBindings return false.
            mDirtyFlags = 0;
        }
    }
    /**
     * Overwritten by invalidateAll before the constructor finishes.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
    private final ConstraintLayout rootLayout;

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are bound.
        return false;
    }
}
