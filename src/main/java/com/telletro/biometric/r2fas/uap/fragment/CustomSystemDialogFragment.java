/*
 * A plain Dialog, not a fragment, that shows a title, a message, an optional reference line and
 * one or two buttons in a custom layout. The constructors and setters only store values, and
 * onCreate reads them once when the dialog is first shown, so later changes have no effect. Each
 * button click runs the matching DialogClick callback and then dismisses the dialog.
 */
package com.telletro.biometric.r2fas.uap.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.telletro.biometric.r2fas.uap.R;

public class CustomSystemDialogFragment extends Dialog implements View.OnClickListener {
    private Activity mActivity;
    private Button mBtnConfirm, mBtnCancel;
    private TextView txtTitle, txtMessage, txtRef;
    private DialogClick mClick;

    private String mTitle;
    private String mMessage;
    private String mRef;

    private boolean mHaveCanncel;

    private String mStrOK, mStrCancel;


    /**
     * Message-only form: the default title, no reference line, no cancel button, localized OK and
     * Cancel labels, and callbacks that just close the dialog.
     */
    public CustomSystemDialogFragment(Activity context, String message) {
        super(context);
        mActivity = context;
        mTitle = context.getString(R.string.dialog_title);
        this.mMessage = message;
        this.mRef = "";
        mClick = new DialogClick() {
            @Override
            public void clickOk() {
                CustomSystemDialogFragment.this.dismiss();
            }

            @Override
            public void clickCancel() {
                CustomSystemDialogFragment.this.dismiss();
            }
        };
        mHaveCanncel = false;
        mStrOK = mActivity.getString(R.string.ok);
        mStrCancel = mActivity.getString(R.string.cancel);
    }

    /**
     * Leaves the button labels null, so the layout's own text is kept unless setOKName or
     * setCancelName is called before showing.
     */
    public CustomSystemDialogFragment(Activity context, String title, String message, String ref, DialogClick click, boolean haveCanncel) {
        super(context);
        mActivity = context;
        mTitle = title;
        this.mMessage = message;
        this.mRef = ref;
        this.mClick = click;
        this.mHaveCanncel = haveCanncel;
    }

    public CustomSystemDialogFragment(Activity context, String title, String message, String ref, DialogClick click, boolean haveCanncel, String OKName, String cancelName) {
        super(context);
        mActivity = context;
        mTitle = title;
        this.mMessage = message;
        this.mRef = ref;
        this.mClick = click;

        this.mHaveCanncel = haveCanncel;
        this.mStrOK = OKName;
        this.mStrCancel = cancelName;
    }


    public void setCancelName(String name) {
        mStrCancel = name;
    }

    public void setOKName(String name) {
        mStrOK = name;
    }

    /**
     * Affects the cancel button only if called before onCreate runs.
     */
    public void visibleCancelButton(boolean visible) {
        mHaveCanncel = visible;
    }


    /**
     * Sets the dialog width to a share of the screen width. Multiplying before dividing keeps the
     * integer result, e.g. 1080 px at 90 gives 972 px, whereas 90 / 100 on its own would truncate
     * to 0.
     */
    private void setWindowWidth(int percent) {
        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;

        android.view.WindowManager.LayoutParams params =
                getWindow().getAttributes();
        params.width = width * percent / 100;
        getWindow().setAttributes(params);
    }

    @Override
    public void onClick(View v) {
        int iButton = v.getId();
        if (iButton == R.id.btn_confirm) {
            this.mClick.clickOk();
        } else if (iButton == R.id.btn_cancel) {
            this.mClick.clickCancel();
        }

        // Dismissal follows every click, after the callback, so callbacks need not close the
        // dialog themselves.
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*Remove title bar*/
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_custom);
        // A transparent window background lets the layout's own background shape show at its
        // edges.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setWindowWidth(90);
        setCanceledOnTouchOutside(false);

        mBtnConfirm = findViewById(R.id.btn_confirm);
        mBtnConfirm.setOnClickListener(this);
        mBtnCancel = findViewById(R.id.btn_cancel);
        mBtnCancel.setOnClickListener(this);
        txtTitle = findViewById(R.id.lblPayErrorTitle);
        txtMessage = findViewById(R.id.lblMessage);
        txtRef = findViewById(R.id.lblRef);

        txtTitle.setText(mTitle);
        // mMessage must be non-null here; an empty message hides the message view entirely.
        if (mMessage.isEmpty()) {
            txtMessage.setVisibility(View.GONE);
        }
        txtMessage.setText(mMessage);
        txtRef.setText(mRef);

        if (!mHaveCanncel) {
            mBtnCancel.setVisibility(View.GONE);
        }

        // The reference line may be null or empty and is hidden in both cases.
        if (mRef == null || mRef.equalsIgnoreCase("")) {
            txtRef.setVisibility(View.GONE);
        }

        if (mStrOK != null) {
            mBtnConfirm.setText(mStrOK);
        }
        if (mStrCancel != null) {
            mBtnCancel.setText(mStrCancel);
        }
    }

    /**
     * Callbacks for the two buttons; the dialog dismisses itself after either one runs.
     */
    public interface DialogClick {
        void clickOk();

        void clickCancel();
    }
}
