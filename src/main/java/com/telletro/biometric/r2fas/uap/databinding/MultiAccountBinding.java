/*
 * Abstract binding for a multi-account screen. The constructor takes four views but keeps only the
 * RecyclerView, as accountsList. Subclasses supply setViewModel, which takes a
 * MultiAccountViewModel.
 */
package com.telletro.biometric.r2fas.uap.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.telletro.biometric.r2fas.uap.MultiAccountViewModel;

public abstract class MultiAccountBinding extends ViewDataBinding {
  @NonNull
  public final RecyclerView accountsList;

  protected MultiAccountBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RecyclerView accountsList, TextView swipText, View textLine, TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    // swipText, textLine and title are accepted but not stored.
    this.accountsList = accountsList;
  }

  public abstract void setViewModel(@Nullable MultiAccountViewModel viewModel);
}
