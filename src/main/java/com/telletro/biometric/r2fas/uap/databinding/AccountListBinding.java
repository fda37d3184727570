/*
 * Abstract binding for an account list screen with three views: the RecyclerView for the list, the
 * ConstraintLayout root and a SwipeRefreshLayout. Subclasses supply setViewModel, which takes an
 * AuthHistoryPresenter.
 */
package com.telletro.biometric.r2fas.uap.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telletro.biometric.r2fas.uap.authhistory.AuthHistoryPresenter;

public abstract class AccountListBinding extends ViewDataBinding {
  @NonNull
  public final RecyclerView accountList;

  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  protected AccountListBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RecyclerView accountList, ConstraintLayout rootLayout, SwipeRefreshLayout swipeRefresh) {
    super(_bindingComponent, _root, _localFieldCount);
    this.accountList = accountList;
    this.rootLayout = rootLayout;
    this.swipeRefresh = swipeRefresh;
  }

  /**
   * BaseFragment reaches this only through setVariable, so the subclass decides which variable id
   * routes here.
   */
  public abstract void setViewModel(@Nullable AuthHistoryPresenter viewModel);
}
