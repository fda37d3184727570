// Stand-in for the SpinnerDatePicker library's DatePicker (not served): day, month and year spinners.
package com.tsongkha.spinnerdatepicker;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

/**
 * Three number pickers hold day, month 1 to 12 and year from 1900; each value change, init and
 * setMaxDate runs clamp, which caps the day at its month's length and pulls a later date back to
 * the maximum.
 */
public class DatePicker extends LinearLayout {

    private final NumberPicker day, month, year;
    private final Calendar max = Calendar.getInstance();

    public DatePicker(Context context) {
        super(context);
        day = add(context, 1, 31);
        month = add(context, 1, 12);
        year = add(context, 1900, max.get(Calendar.YEAR));
    }

    private NumberPicker add(Context context, int min, int maxValue) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(min);
        picker.setMaxValue(maxValue);
        picker.setOnValueChangedListener((p, oldValue, newValue) -> clamp());
        addView(picker);
        return picker;
    }

    /** monthOfYear counts from 0, as in Calendar. */
    public void init(int y, int monthOfYear, int dayOfMonth) {
        year.setValue(y);
        month.setValue(monthOfYear + 1);
        day.setValue(dayOfMonth);
        clamp();
    }

    public void setMaxDate(int y, int monthOfYear, int dayOfMonth) {
        max.set(y, monthOfYear, dayOfMonth);
        year.setMaxValue(y);
        clamp();
    }

    /** Keeps the day within its month and the date at or before the maximum. */
    private void clamp() {
        Calendar c = Calendar.getInstance();
        c.set(year.getValue(), month.getValue() - 1, 1);
        day.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
        c.set(Calendar.DAY_OF_MONTH, day.getValue());
        if (c.after(max)) {
            month.setValue(max.get(Calendar.MONTH) + 1);
            day.setValue(max.get(Calendar.DAY_OF_MONTH));
        }
    }

    public int getYear() {
        return year.getValue();
    }

    public int getMonth() {
        return month.getValue() - 1;
    }

    public int getDayOfMonth() {
        return day.getValue();
    }
}
