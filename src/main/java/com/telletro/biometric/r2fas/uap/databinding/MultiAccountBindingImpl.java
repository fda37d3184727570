/*
 * Connects the multi-account layout to its views; the layout has no data expressions to bind.
 * mapBindings fills five slots: slot 0 is the root ConstraintLayout, kept in a private field here,
 * and slots 1 to 4 come from the id table. Variable id 3 routes to setViewModel, which keeps
 * nothing. The dirty-flag cycle therefore only sets 0x2 in invalidateAll and clears it in
 * executeBindings.
 */
package com.telletro.biometric.r2fas.uap.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.telletro.biometric.r2fas.uap.MultiAccountViewModel;
import com.telletro.biometric.r2fas.uap.R;

public class MultiAccountBindingImpl extends MultiAccountBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // For example, accountLayout fills slot 4, which the constructor casts to RecyclerView and
        // passes as accountsList.
        sViewsWithIds.put(R.id.title, 1);
        sViewsWithIds.put(R.id.swip_text, 2);
        sViewsWithIds.put(R.id.textLine, 3);
        sViewsWithIds.put(R.id.accountLayout, 4);
    }

    public MultiAccountBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    private MultiAccountBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (RecyclerView) bindings[4]
            , (TextView) bindings[2]
            , (View) bindings[3]
            , (TextView) bindings[1]
            );
        // The final field rootLayout is declared further down the class; assigning it here is
        // enough, because the public constructor delegates to this one.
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
            // 0x2 is the only bit set; hasPendingBindings treats any nonzero value as pending.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // Any other id returns false. Under id 3, a value that is not a MultiAccountViewModel
        // fails at the cast.
        if (3 == variableId) {
            setViewModel((MultiAccountViewModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setViewModel(@Nullable MultiAccountViewModel ViewModel) {

    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }
    /**
     * This start value is overwritten by invalidateAll before the constructor finishes.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
    private final ConstraintLayout rootLayout;

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are bound.
        return false;
    }
}
