/*
 * Builds a row of number pickers for choosing a time of day: hour and minute, plus an AM/PM picker
 * when the device uses a 12-hour clock. The hour and minute pickers each carry one extra value
 * past their real range, and that value shows as an empty entry. The minute picker counts in
 * five-minute steps. Every change in any picker lands in onValueChange, which reads all pickers
 * together and reports either an hour of 0–23 with minutes, or -1, -1 while any picker sits on its
 * empty value. setHour, setMinute and setAmPm move the pickers from a 24-hour time, and
 * updateTimeFormat rebuilds them when the system clock format changes.
 */
package com.samsung.sra.ucsf.gamecore.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.samsung.sra.ucsf.gamecore.R;

import java.util.Locale;

public class CustomTimePicker extends LinearLayout
        implements NumberPicker.OnValueChangeListener {

    private CustomNumberPicker hourPicker;
    private CustomNumberPicker minutePicker;
    private CustomNumberPicker amPmPicker;

    private OnCustomTimeSetListener listener;

    /**
     * Clock format the current pickers were built for; it is compared with the system setting in
     * updateTimeFormat and decides how hourPicker values are read.
     */
    private boolean is24Hour;

    public CustomTimePicker(Context context) {
        super(context);
        initPickers(context);
    }

    public CustomTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPickers(context);
    }

    public CustomTimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPickers(context);
    }

    /**
     * Rebuilds the pickers only when the system 24-hour setting differs from the one they were
     * built for, and returns true in that case. The new pickers are fresh, so values chosen before
     * are not carried over, while the registered listener is kept.
     */
    public boolean updateTimeFormat(Context context) {
        if (DateFormat.is24HourFormat(context) != is24Hour) {
            removeAllViews();
            initPickers(context);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Appends new picker views to this layout, so it expects no pickers to be present yet: the
     * constructors call it on an empty layout, and updateTimeFormat clears the children first.
     */
    public void initPickers(Context context) {
        is24Hour = DateFormat.is24HourFormat(context);
        // Weight sum equals the number of pickers added below, each with weight 1, so they share
        // the width equally.
        setWeightSum(is24Hour ? 2 : 3);
        setOrientation(HORIZONTAL);

        // Real hours are 0–23 in 24-hour mode and 1–12 in 12-hour mode; the extra top value, 24 or
        // 13, is the empty entry that formatHour blanks out.
        hourPicker = new CustomNumberPicker(
                context,
                is24Hour ? 0 : 1,
                is24Hour ? 24 : 13,
                is24Hour ? 24 : 13,
                ContextCompat.getColor(getContext(), R.color.dhl_custom_time_picker_divider),
                ContextCompat.getColor(getContext(), R.color.dhl_text_dark),
                getResources().getDimensionPixelSize(R.dimen.dhl_text_trial_small),
                1,
                false, true,
                null,
                value -> formatHour(value)
        );

        LayoutParams hourPickerParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        hourPickerParams.setMargins(
                getResources().getDimensionPixelSize(R.dimen.dhl_margin_secondary),
                0,
                getResources().getDimensionPixelSize(R.dimen.dhl_margin_secondary),
                0
        );

        hourPicker.setLayoutParams(hourPickerParams);
        hourPicker.setOnValueChangedListener(this);
        addView(hourPicker);

        // Values 0–11 stand for minutes 0, 5, …, 55, and value 12 is the empty entry; for example,
        // value 7 shows as 35.
        minutePicker = new CustomNumberPicker(
                context,
                0,
                12,
                12,
                ContextCompat.getColor(getContext(), R.color.dhl_custom_time_picker_divider),
                ContextCompat.getColor(getContext(), R.color.dhl_text_dark),
                getResources().getDimensionPixelSize(R.dimen.dhl_text_trial_small),
                1,
                false, true,
                null,
                value -> formatMinute(value)
        );

        minutePicker.setOnValueChangedListener(this);
        // Reuses the hour picker's params, so all pickers get the same margins and weight.
        minutePicker.setLayoutParams(hourPickerParams);
        addView(minutePicker);

        if (!is24Hour) {
            // Value 0 is AM and 1 is PM, matching formatAmPm and the hour arithmetic in
            // onValueChange.
            amPmPicker = new CustomNumberPicker(
                    context,
                    0,
                    1,
                    0,
                    ContextCompat.getColor(getContext(), R.color.dhl_custom_time_picker_divider),
                    ContextCompat.getColor(getContext(), R.color.dhl_text_dark),
                    getResources().getDimensionPixelSize(R.dimen.dhl_text_trial_small),
                    1,
                    false,
                    false,
                    null,
                    value -> formatAmPm(value)
            );

            amPmPicker.setOnValueChangedListener(this);
            amPmPicker.setLayoutParams(hourPickerParams);
            addView(amPmPicker);
        }
    }

    private String formatHour(int value) {
        if (is24Hour && value == 24) {
            return getResources().getString(R.string.custom_time_picker_empty_value);
        } else if (!is24Hour && value == 13) {
            return getResources().getString(R.string.custom_time_picker_empty_value);
        } else {
            // Zero-padded in 24-hour mode, so 7 shows as 07 there and as 7 on a 12-hour clock.
            return String.format(Locale.getDefault(), is24Hour ? "%02d" : "%d", value);
        }
    }

    private String formatMinute(int value) {
        if (value == 12) {
            return getResources().getString(R.string.custom_time_picker_empty_value);
        } else {
            return String.format(Locale.getDefault(), "%02d", value * 5);
        }
    }

    private String formatAmPm(int value) {
        if (value == 0) {
            return getResources().getString(R.string.custom_time_picker_am);
        } else {
            return getResources().getString(R.string.custom_time_picker_pm);
        }
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        if (listener != null) {
            if (is24Hour && hourPicker.getValue() == 24) {
                listener.onTimeSelected(-1, -1);
            } else if (!is24Hour && hourPicker.getValue() == 13) {
                listener.onTimeSelected(-1, -1);
            } else if (minutePicker.getValue() == 12) {
                listener.onTimeSelected(-1, -1);
            } else {
                // On a 12-hour clock, 12 AM gives 12 and is mapped to 0, 12 PM gives 24 and is
                // mapped to 12, and 3 PM, for example, gives 3 + 12 = 15.
                int hour;

                if (is24Hour) {
                    hour = hourPicker.getValue();
                } else {
                    if (amPmPicker.getValue() == 0) {
                        hour = hourPicker.getValue();
                    } else {
                        hour = hourPicker.getValue() + 12;
                    }

                    if (hour == 12 && amPmPicker.getValue() == 0) {
                        hour = 0;
                    }

                    if (hour == 24 && amPmPicker.getValue() == 1) {
                        hour = 12;
                    }
                }

                int minutes = minutePicker.getValue() * 5;
                listener.onTimeSelected(hour, minutes);
            }
        }
    }

    public void setOnCustomTimePickerListener(OnCustomTimeSetListener listener) {
        this.listener = listener;
    }

    /**
     * Takes an hour of 0–23. On a 12-hour clock, 0 becomes 12 AM, 12 stays 12 PM and 15, for
     * example, becomes 3 PM; in 24-hour mode the value is passed through unchanged.
     */
    public void setHour(int hour) {
        if (is24Hour) {
            hourPicker.setValue(hour);
        } else {
            if (hour >= 12) {
                hourPicker.setValue(hour == 12 ? 12 : hour - 12);
                amPmPicker.setValue(1);
            } else {
                hourPicker.setValue(hour == 0 ? 12 : hour);
                amPmPicker.setValue(0);
            }
        }
    }

    public void setMinute(int minute) {
        // Integer division rounds down to the five-minute step, so 37 selects value 7, which
        // displays as 35.
        minutePicker.setValue(minute / 5);
    }

    /**
     * Has no effect on a 24-hour clock, where no AM/PM picker exists.
     */
    public void setAmPm(boolean isAm) {
        if (!is24Hour) {
            amPmPicker.setValue(isAm ? 0 : 1);
        }

    }

    /**
     * Receives an hour of 0–23 and minutes in multiples of five, or -1 for both while a picker
     * shows its empty entry.
     */
    public interface OnCustomTimeSetListener {
        void onTimeSelected(int hour, int minute);
    }
}
