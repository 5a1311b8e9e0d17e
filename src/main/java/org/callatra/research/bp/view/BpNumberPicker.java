/*
 * A NumberPicker subclass that restyles its text-entry child whenever a child view is added. Each
 * addView overload calls the matching superclass method first and then passes the same child to
 * customizeView. customizeView loads the bold font and the gunmetal color and applies them, with a
 * text size of 25, only when the child is an EditText. Any other child is added unchanged.
 */
package org.callatra.research.bp.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import org.callatra.research.bp.R;

/**
 * Customized Number Picker that instantiates children views with the Platform stylings
 */
public class BpNumberPicker extends NumberPicker {
    public BpNumberPicker(Context context) {
        super(context);
    }

    public BpNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BpNumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The four-argument NumberPicker constructor exists only from API 21, so this overload must
     * not be called on older platforms.
     */
    @TargetApi(21)
    public BpNumberPicker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    // Intercept calls to #addView so the font properties of the child views can be modified
    @Override
    public void addView(View child) {
        super.addView(child);
        // Styling runs after the superclass has added the child, so the view is already in the
        // hierarchy when it changes.
        customizeView(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        customizeView(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        customizeView(child);
    }

    private void customizeView(View view) {
        // Both resources are resolved on every call, even for children that are not EditText and
        // so never use them.
        Typeface fontFace = ResourcesCompat.getFont(getContext(), R.font.lato_bold);
        int gunMetalColor = ResourcesCompat.getColor(getResources(), R.color.gunmetal, null);
        if (view instanceof EditText) {
            EditText editText = (EditText)view;
            editText.setTypeface(fontFace);
            // With the single-float overload, setTextSize reads 25 as scaled pixels (sp), so the
            // size follows the user's font scale.
            editText.setTextSize(25);
            editText.setTextColor(gunMetalColor);
        }
    }
}
