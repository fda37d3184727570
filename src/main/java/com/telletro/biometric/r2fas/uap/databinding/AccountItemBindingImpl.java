/*
 * Connects the account row layout to its views; the layout has no data expressions to bind. The
 * static table maps eleven view ids to slots 1 to 11 of the array that mapBindings fills. The
 * constructor hands those slots to AccountItemBinding and keeps slot 0 as the root FrameLayout.
 * The dirty-flag cycle is minimal: invalidateAll sets one bit and requests a rebind,
 * executeBindings only clears the flags, and hasPendingBindings reports whether any bit is still
 * set.
 */
package com.telletro.biometric.r2fas.uap.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.daimajia.swipe.SwipeLayout;
import com.telletro.biometric.r2fas.uap.R;

public class AccountItemBindingImpl extends AccountItemBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // These slot numbers decide where mapBindings puts each view, and the private constructor
        // casts by the same numbers, so the two must change together.
        sViewsWithIds.put(R.id.swipe, 1);
        sViewsWithIds.put(R.id.bottom_wrapper, 2);
        sViewsWithIds.put(R.id.delete, 3);
        sViewsWithIds.put(R.id.layoutView, 4);
        sViewsWithIds.put(R.id.accouuntnum, 5);
        sViewsWithIds.put(R.id.loginName, 6);
        sViewsWithIds.put(R.id.subscriberid, 7);
        sViewsWithIds.put(R.id.accountNo, 8);
        sViewsWithIds.put(R.id.loginTime, 9);
        sViewsWithIds.put(R.id.arrow, 10);
        sViewsWithIds.put(R.id.baseline, 11);
    }

    // views
    @NonNull
    private final FrameLayout rootFrame;

    public AccountItemBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the inflated tree and returns an array of 12 slots: one for the root
        // plus one for each of the 11 ids in sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }

    private AccountItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 is the count of observed local fields, so no observable field is registered. Casts
        // follow the superclass parameter order, not slot order: for example, slot 8 (the
        // accountNo id) is passed first, as accountNo.
        super(bindingComponent, root, 0
            , (TextView) bindings[8]
            , (TextView) bindings[5]
            , (ImageView) bindings[10]
            , (View) bindings[11]
            , (RelativeLayout) bindings[2]
            , (ImageView) bindings[3]
            , (ConstraintLayout) bindings[4]
            , (TextView) bindings[6]
            , (TextView) bindings[9]
            , (TextView) bindings[7]
            , (SwipeLayout) bindings[1]
            );
        // Slot 0 has no entry in the id table because it is the layout's root; the cast requires
        // that root element to be a FrameLayout.
        this.rootFrame = (FrameLayout) bindings[0];
        this.rootFrame.setTag(null);
        // Stores this binding on the root view so it can later be looked up from that view.
        setRootTag(root);
        // Runs last, after every view is in place, so the first executeBindings pass is scheduled
        // against a fully built binding.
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
            // Assigns rather than ORs, replacing any earlier value; 0x1 is the only bit this class
            // sets, and it keeps hasPendingBindings true until executeBindings zeroes it.
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Reports every variable id as set but stores nothing, so BaseFragment's setVariable call
        // returns true whatever id it passes.
        return true;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are bound.
        return false;
    }
}
