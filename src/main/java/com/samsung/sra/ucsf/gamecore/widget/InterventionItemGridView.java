/*
 * A checkable grid item that shows a title and a subtitle taken from XML attributes. Checking it
 * passes the state on to both text views and adds state_checked to its own drawable state, so
 * state-list backgrounds and text colours react to selection.
 */
package com.samsung.sra.ucsf.gamecore.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.samsung.sra.ucsf.gamecore.R;

public class InterventionItemGridView extends LinearLayout implements Checkable {

    private final static int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    private boolean checked;
    private CheckedTextView titleView;
    private CheckedTextView subtitleView;

    public InterventionItemGridView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public InterventionItemGridView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    public void setChecked(boolean checked) {
        // Acts only on a real change, which avoids needless drawable refreshes.
        if (checked != this.checked) {
            this.checked = checked;
            titleView.setChecked(this.checked);
            subtitleView.setChecked(this.checked);
            // Triggers onCreateDrawableState, so the checked state reaches this view's drawables.
            refreshDrawableState();
        }
    }

    public boolean isChecked() {
        return checked;
    }

    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one spare slot, so the checked state can be merged into the array without
        // overflowing it.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @NonNull
    @Override
    public String toString() {
        // Gives a text such as "Title: Subtitle".
        return titleView.getText() + ": " + subtitleView.getText();
    }

    private void initView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_intervention_item_grid, this);
        titleView = view.findViewById(R.id.text_item_title);
        subtitleView = view.findViewById(R.id.text_item_subtitle);

        // Reads the title and subtitle from the view's XML attributes or from the given default
        // style; the typed array is recycled in finally even if setting the text throws.
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.InterventionItemGridView, defStyleAttr, 0);
        try {
            titleView.setText(array.getString(R.styleable.InterventionItemGridView_title));
            subtitleView.setText(array.getString(R.styleable.InterventionItemGridView_subtitle));
        } finally {
            array.recycle();
        }

        view.setLayoutParams(new LayoutParams(0, 0));
        setOrientation(LinearLayout.VERTICAL);
    }
}
