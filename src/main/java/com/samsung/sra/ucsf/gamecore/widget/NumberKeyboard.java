/*
 * A two-row number keypad. Each key in the inflated rows gets this view as its click listener. A
 * click reads the first character of the key's tag: '0' is reported through onZeroClicked, and any
 * other character through onDigitClicked.
 */
package com.samsung.sra.ucsf.gamecore.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.samsung.sra.ucsf.gamecore.R;

public class NumberKeyboard extends LinearLayout implements View.OnClickListener {

    private OnKeyPressListener listener;

    public NumberKeyboard(Context context) {
        super(context);

        initView(context);
    }

    public NumberKeyboard(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    public NumberKeyboard(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context);
    }

    public void setListener(OnKeyPressListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Every key needs a non-empty tag, since its first character decides the callback.
        char n = v.getTag().toString().charAt(0);
        if (listener != null) {
            if (n == '0') {
                listener.onZeroClicked();
            } else {
                listener.onDigitClicked(n);
            }
        }
    }

    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_keyboard_dhl_number, this);
        setOrientation(LinearLayout.VERTICAL);

        ViewGroup row1 = view.findViewById(R.id.keyboard_row_1);
        ViewGroup row2 = view.findViewById(R.id.keyboard_row_2);

        // The loop uses the child count of row 1, so row 2 must have at least as many keys.
        for (int i = 0; i < row1.getChildCount(); i++) {
            row1.getChildAt(i).setOnClickListener(this);
            row2.getChildAt(i).setOnClickListener(this);
        }
    }

    public interface OnKeyPressListener {
        void onZeroClicked();
        /**
         * Receives the tag character of any key other than '0'.
         */
        void onDigitClicked(char d);
    }
}
