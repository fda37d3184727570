/*
 * Abstract binding for an account row layout. Its constructor takes eleven views, including a
 * SwipeLayout, but stores none of them as fields. It forwards only the component, root and field
 * count to ViewDataBinding.
 */
package com.telletro.biometric.r2fas.uap.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.daimajia.swipe.SwipeLayout;

public abstract class AccountItemBinding extends ViewDataBinding {


  protected AccountItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView accountNo, TextView accouuntnum, ImageView arrow, View baseline,
      RelativeLayout bottomWrapper, ImageView delete, ConstraintLayout layoutView,
      TextView loginName, TextView loginTime, TextView subscriberid, SwipeLayout swipe) {
    super(_bindingComponent, _root, _localFieldCount);
  }


}
