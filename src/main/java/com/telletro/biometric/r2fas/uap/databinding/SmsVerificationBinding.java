/*
 * Abstract binding for the SMS code screen. It exposes the ten digit keys, a delete key, an OK
 * key, the done and resend buttons, the code EditText, a name label, the done row and two
 * ConstraintLayouts. The constructor receives twenty-seven views; eight of them (gridLayout,
 * mainview, successTitle, three text views, tick and title) are accepted but not stored.
 * Subclasses supply setViewModel, which takes a VerifyOtpPresenter.
 */
package com.telletro.biometric.r2fas.uap.databinding;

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
import androidx.databinding.ViewDataBinding;

import com.telletro.biometric.r2fas.uap.account.VerifyOtpPresenter;

public abstract class SmsVerificationBinding extends ViewDataBinding {
  @NonNull
  public final Button doneButton;

  @NonNull
  public final Button keyPad0Button;

  @NonNull
  public final Button keyPad1Button;

  @NonNull
  public final Button keyPad2Button;

  @NonNull
  public final Button keyPad3Button;

  @NonNull
  public final Button keyPad4Button;

  @NonNull
  public final Button keyPad5Button;

  @NonNull
  public final Button keyPad6Button;

  @NonNull
  public final Button keyPad7Button;

  @NonNull
  public final Button keyPad8Button;

  @NonNull
  public final Button keyPad9Button;

  @NonNull
  public final Button deleteButton;

  @NonNull
  public final Button keyPadOkButton;

  @NonNull
  public final LinearLayout doneLayout;

  @NonNull
  public final EditText otpEditText;

  @NonNull
  public final TextView nameListText;

  @NonNull
  public final Button resendSmsButton;

  @NonNull
  public final ConstraintLayout smsLayout;

  @NonNull
  public final ConstraintLayout smsSuccessLayout;

  /**
   * Parameters are positional, and the subclass call fixes their order. The digit keys arrive in
   * order 0 to 9 here, even though the layout's slot numbers put key 0 after key 9.
   */
  protected SmsVerificationBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button doneButton, Button keyPad0Button, Button keyPad1Button, Button keyPad2Button,
      Button keyPad3Button, Button keyPad4Button, Button keyPad5Button, Button keyPad6Button,
      Button keyPad7Button, Button keyPad8Button, Button keyPad9Button, Button deletButton,
      Button keyPadOkButton, LinearLayout linearLayout, EditText otpEditText,
      GridLayout gridLayout, LinearLayout mainview, TextView nameListTV, Button resendSmsButton,
      ConstraintLayout smsLayout, ConstraintLayout smssuccessLayout, TextView successTitle,
      TextView textView6, TextView textView9, TextView textViewsms, ImageView tick,
      TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.doneButton = doneButton;
    this.keyPad0Button = keyPad0Button;
    this.keyPad1Button = keyPad1Button;
    this.keyPad2Button = keyPad2Button;
    this.keyPad3Button = keyPad3Button;
    this.keyPad4Button = keyPad4Button;
    this.keyPad5Button = keyPad5Button;
    this.keyPad6Button = keyPad6Button;
    this.keyPad7Button = keyPad7Button;
    this.keyPad8Button = keyPad8Button;
    this.keyPad9Button = keyPad9Button;
    // deletButton is stored as deleteButton, and linearLayout below becomes doneLayout, so
    // matching must go by argument position.
    this.deleteButton = deletButton;
    this.keyPadOkButton = keyPadOkButton;
    this.doneLayout = linearLayout;
    this.otpEditText = otpEditText;
    // nameListTV is stored as nameListText, and smssuccessLayout further down as smsSuccessLayout.
    this.nameListText = nameListTV;
    this.resendSmsButton = resendSmsButton;
    this.smsLayout = smsLayout;
    this.smsSuccessLayout = smssuccessLayout;
  }

  /**
   * The subclass reaches this from setVariable under variable id 3.
   */
  public abstract void setViewModel(@Nullable VerifyOtpPresenter viewModel);
}
