package com.samsung.sra.ucsf.gamecore.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.widget.NumberPicker;

/**
 * Wheel of the values minValue..maxValue, shown through a formatter (or as displayedValues), in
 * the given text colour and size, with selection dividers of the given colour and height.
 */
public class CustomNumberPicker extends NumberPicker {

    private final Paint dividerPaint = new Paint();
    private final int dividerHeight;

    /**
     * editable false keeps the soft keyboard away: values change only by scrolling the wheel.
     */
    public CustomNumberPicker(Context context, int minValue, int maxValue, int value,
                              @ColorInt int dividerColor, @ColorInt int textColor, int textSizePx,
                              int dividerHeight, boolean editable, boolean wrapSelectorWheel,
                              @Nullable String[] displayedValues, @Nullable Formatter formatter) {
        super(context);
        this.dividerHeight = dividerHeight;
        dividerPaint.setColor(dividerColor);

        setMinValue(minValue);
        setMaxValue(maxValue);
        setDisplayedValues(displayedValues);
        setFormatter(formatter);
        setValue(value);
        setWrapSelectorWheel(wrapSelectorWheel);
        setDescendantFocusability(editable ? FOCUS_AFTER_DESCENDANTS : FOCUS_BLOCK_DESCENDANTS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setTextColor(textColor);
            setTextSize(textSizePx);
            // The dividers are drawn below, in their own colour.
            setSelectionDividerHeight(0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The wheel shows three rows; the middle one is the selected value.
        final float top = getHeight() / 3f;
        final float bottom = 2 * getHeight() / 3f;
        canvas.drawRect(0, top - dividerHeight, getWidth(), top, dividerPaint);
        canvas.drawRect(0, bottom, getWidth(), bottom + dividerHeight, dividerPaint);
    }
}
