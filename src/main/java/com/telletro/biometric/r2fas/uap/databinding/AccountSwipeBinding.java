/*
 * Abstract binding for a swipeable account row. Of the eight views its constructor receives, only
 * the SwipeLayout is kept, exposed as swipeLayout; the rest are not stored.
 */
package com.telletro.biometric.r2fas.uap.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.daimajia.swipe.SwipeLayout;

public abstract class AccountSwipeBinding extends ViewDataBinding {

  @NonNull
  public final SwipeLayout swipeLayout;

  protected AccountSwipeBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView arrow, View baseline, RelativeLayout bottomWrapper, ImageView delete,
      ConstraintLayout layoutView, TextView loginName, TextView loginTime, SwipeLayout swipe) {
    super(_bindingComponent, _root, _localFieldCount);
    // The parameter is named swipe, but the public field is swipeLayout.
    this.swipeLayout = swipe;
  }

}
