/*
 * Binds the login list item layout to typed view fields in AccountSwipeBinding without binding any
 * variables. The constructor maps the inflated tree into an eight-slot array and passes the slots
 * to the superclass in its own parameter order. Slot 0 holds the root swipe layout and slots 1 to
 * 7 hold the views listed in sViewsWithIds. The dirty-flag methods only set and clear one value,
 * so a rebind does no work beyond clearing it.
 */
package com.telletro.biometric.r2fas.uap.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.daimajia.swipe.SwipeLayout;
import com.telletro.biometric.r2fas.uap.R;

public class LoginListItemBinding extends AccountSwipeBinding  {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each view id to its slot in the bindings array. These numbers must match the indexes
     * cast in the private constructor; for example, R.id.arrow goes to slot 6, which becomes the
     * first view argument.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.bottom_wrapper, 1);
        sViewsWithIds.put(R.id.delete, 2);
        sViewsWithIds.put(R.id.layoutView, 3);
        sViewsWithIds.put(R.id.loginName, 4);
        sViewsWithIds.put(R.id.loginTime, 5);
        sViewsWithIds.put(R.id.arrow, 6);
        sViewsWithIds.put(R.id.baseline, 7);
    }
    /**
     * Starts with all bits set, so hasPendingBindings reports true until the first executeBindings
     * clears it.
     */
    private long mDirtyFlags = -1L;

    public LoginListItemBinding(DataBindingComponent bindingComponent, View root) {
        // The 8 is the slot count: the root at slot 0 plus the seven ids above.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private LoginListItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // initialize components
        super(bindingComponent, root, 0
            , (ImageView) bindings[6]
            , (View) bindings[7]
            , (RelativeLayout) bindings[1]
            , (ImageView) bindings[2]
            , (ConstraintLayout) bindings[3]
            , (TextView) bindings[4]
            , (TextView) bindings[5]
            , (SwipeLayout) bindings[0]
        );
        // Clears the root's tag before setRootTag stores this binding on the root view, so the
        // view can later be resolved back to this binding.
        this.swipeLayout.setTag(null);
        setRootTag(root);
        // Marks the binding dirty and asks for a rebind, so the first frame passes through
        // executeBindings.
        invalidateAll();
    }
    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Nothing is bound, so executing the bindings only clears the pending state.
            mDirtyFlags = 0;
        }
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
                return mDirtyFlags != 0;
        }
    }
    /**
     * The flag is set under the lock and requestRebind() is called after the lock is released.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 1;
        }
        requestRebind();
    }
    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Returns true for any id, so callers setting a variable are never refused, although
        // nothing is stored.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are bound.
        return false;
    }
}
