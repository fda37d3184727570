// Stand-in for the SpinnerDatePicker library's DatePickerDialog (not served): a DatePicker with OK and Cancel.
package com.tsongkha.spinnerdatepicker;

import android.app.AlertDialog;
import android.content.Context;

/**
 * OK hands the picker's date to the listener if one is set, with the month counted from 0; Cancel
 * does nothing.
 */
public class DatePickerDialog extends AlertDialog {

    public interface OnDateSetListener {
        void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    DatePickerDialog(Context context, final OnDateSetListener callback, final DatePicker picker) {
        super(context);
        setView(picker);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (dialog, which) -> {
            if (callback != null) {
                callback.onDateSet(picker, picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (dialog, which) -> { });
    }
}
