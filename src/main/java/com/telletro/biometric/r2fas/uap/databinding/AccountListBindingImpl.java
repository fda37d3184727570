/*
 * Connects the account list layout to its three views. mapBindings fills a three-slot array: slot
 * 0 is the root ConstraintLayout, and the id table puts the refresh layout in slot 1 and the list
 * in slot 2. Variable id 3 routes to setViewModel, which keeps nothing, so executeBindings has no
 * expressions to evaluate and only clears the dirty flags.
 */
package com.telletro.biometric.r2fas.uap.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telletro.biometric.r2fas.uap.R;
import com.telletro.biometric.r2fas.uap.authhistory.AuthHistoryPresenter;

public class AccountListBindingImpl extends AccountListBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Keys are the layout's view ids, not the field names. For example, loginAccountLayout
        // fills slot 2, which the constructor casts to RecyclerView and stores as accountList.
        sViewsWithIds.put(R.id.simpleSwipeRefreshLayout, 1);
        sViewsWithIds.put(R.id.loginAccountLayout, 2);
    }

    public AccountListBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private AccountListBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (RecyclerView) bindings[2]
            , (ConstraintLayout) bindings[0]
            , (SwipeRefreshLayout) bindings[1]
            );
        // rootLayout is slot 0 and is set by the superclass constructor, so its tag can be cleared
        // only after super returns.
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
            // 0x2 is the only bit this binding sets; any nonzero value keeps hasPendingBindings
            // true until executeBindings zeroes it.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // Any other id returns false. Under id 3, a value that is not an AuthHistoryPresenter
        // throws ClassCastException at the cast.
        if (3 == variableId) {
            setViewModel((AuthHistoryPresenter) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setViewModel(@Nullable AuthHistoryPresenter ViewModel) {

    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }
    /**
     * The all-ones start value never survives construction: field initializers run right after the
     * superclass constructor returns, and invalidateAll then overwrites it.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are bound.
        return false;
    }
}
