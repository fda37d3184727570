/*
 * Abstract binding for the add-account form. It exposes the text labels, the birthday row, two
 * buttons and three edit fields as public final fields, plus a bindable AddAccountPresenter that
 * subclasses set. The constructor takes fourteen views in a fixed order, and several fields are
 * renamed on the way in. Parameters must therefore be matched by position, not by field name.
 */
package com.telletro.biometric.r2fas.uap.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.telletro.biometric.r2fas.uap.account.AddAccountPresenter;

/**
 * Only some constructor views become fields. linearLayout and userIdDesc are accepted but not
 * stored.
 */
public abstract class AddAccountBinding extends ViewDataBinding {
  @NonNull
  public final TextView addAccountDesc;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView birthday;

  @NonNull
  public final TextView birthdayDesc;

  @NonNull
  public final TextView birthdayLabel;

  @NonNull
  public final View birthdayDivider;

  @NonNull
  public final Button secondaryButton;

  @NonNull
  public final Button primaryButton;

  @NonNull
  public final EditText accountNumberEdit;

  @NonNull
  public final EditText userIdEdit;

  @NonNull
  public final EditText usernameEdit;

  @NonNull
  public final TextView usernameDesc;

  @Bindable
  protected AddAccountPresenter viewModel;

  protected AddAccountBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView addAccountDesc, TextView birthday, TextView birthdayDesc, TextView birthdayLabel,
      View birthdayDivider, Button secondaryButton, Button primaryButton,
      EditText accountNumberEdit, EditText userIdEdit, EditText usernameEdit,
      LinearLayout linearLayout, TextView title, TextView userIdDesc, TextView usernameDesc) {
    super(_bindingComponent, _root, _localFieldCount);
    this.addAccountDesc = addAccountDesc;
    // The parameter title is stored as titleText; it comes twelfth in the argument list, right
    // after linearLayout.
    this.titleText = title;
    this.birthday = birthday;
    this.birthdayDesc = birthdayDesc;
    this.birthdayLabel = birthdayLabel;
    this.birthdayDivider = birthdayDivider;
    this.secondaryButton = secondaryButton;
    this.primaryButton = primaryButton;
    this.accountNumberEdit = accountNumberEdit;
    this.userIdEdit = userIdEdit;
    this.usernameEdit = usernameEdit;
    this.usernameDesc = usernameDesc;
  }

  public abstract void setViewModel(@Nullable AddAccountPresenter viewModel);
}
