/*
 * A checkable list row for a follow-up option that shows either its description or, while the
 * option is being edited, an input field. bind fills the row from an InterventionFollowUpOption.
 * The row is registered as the field's text watcher and reports each typed change, together with
 * itself, to the OnItemChangeListener. Focus and key listeners set on the row are forwarded to the
 * input field. Checking the row checks the description text and adds state_checked to the row's
 * drawable state.
 */
package com.samsung.sra.ucsf.gamecore.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.data.InterventionFollowUpOption;

public class InterventionItemListView extends FrameLayout implements TextWatcher, Checkable {

    private final static int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    private boolean checked;
    private CheckedTextView descriptionView;
    private EditText editText;
    private OnItemChangeListener itemChangeListener;

    public InterventionItemListView(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public InterventionItemListView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public InterventionItemListView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void setChecked(boolean checked) {
        // Only a real change updates the description view and refreshes the drawable state.
        if (checked != this.checked) {
            this.checked = checked;
            descriptionView.setChecked(this.checked);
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
        // One spare slot holds the merged checked state.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // no op
    }

    /**
     * Fires for each edit and passes the full current text of the field, not just the changed
     * part.
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        if (itemChangeListener != null) {
            itemChangeListener.onItemChanged(this, charSequence.toString());
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // no op
    }

    /**
     * This is not an override; it sends focus callbacks to the input field instead of the row.
     */
    public void setOnFocusChangeListener(OnFocusChangeListener onFocusChangeListener) {
        editText.setOnFocusChangeListener(onFocusChangeListener);
    }

    public void setOnItemChangeListener(OnItemChangeListener itemChangeListener) {
        this.itemChangeListener = itemChangeListener;
    }

    @Override
    public void setOnKeyListener(OnKeyListener onKeyListener) {
        // Key events are taken from the input field, not from the row.
        editText.setOnKeyListener(onKeyListener);
    }

    public void bind(InterventionFollowUpOption option, boolean hideFullDescription) {
        // The watcher is removed while text is set from code, so filling the row reports no change
        // to the listener; it is added back once the field is filled.
        editText.removeTextChangedListener(this);

        if (option.isEditable && option.userDescription != null) {
            // An editable option with user text shows that text when it is checked or when
            // hideFullDescription is set, and otherwise shows its original description; the field
            // is prefilled with the user's text and the cursor is placed at its end.
            descriptionView.setText((option.isChecked || hideFullDescription) ? option.userDescription : option.description);
            editText.setText(option.userDescription);
            editText.setSelection(option.userDescription.length());
        } else {
            // Without user text, or when the option is not editable, the original description is
            // shown and the field is cleared.
            descriptionView.setText(option.description);
            editText.setText("");
        }

        // The original description stays visible as the field's hint.
        editText.setHint(option.description);

        editText.addTextChangedListener(this);

        setChecked(option.isChecked);
        setEditing(option.isEditing);
    }

    /**
     * Shows exactly one of the two views; entering edit mode also requests focus for the field.
     */
    private void setEditing(boolean editing) {
        if (editing) {
            descriptionView.setVisibility(GONE);
            editText.setVisibility(VISIBLE);
            editText.requestFocus();
        } else {
            descriptionView.setVisibility(VISIBLE);
            editText.setVisibility(GONE);
        }
    }

    private void initView(@NonNull Context context) {
        // With this view as the root, the inflate call returns this view, so the height,
        // background and padding below apply to the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.view_intervention_item_list, this);
        descriptionView = view.findViewById(R.id.text_item_description);
        editText = view.findViewById(R.id.edit_text_item_description);

        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.height = context.getResources().getDimensionPixelSize(R.dimen.dhl_list_item_height);
        view.setBackgroundResource(R.drawable.bg_item_intervention_list);
        view.setLayoutParams(params);

        int padding = getResources().getDimensionPixelSize(R.dimen.dhl_list_item_padding);
        view.setPadding(padding, 0, padding, 0);
    }

    /**
     * value is the full current text of the input field.
     */
    public interface OnItemChangeListener {
        void onItemChanged(InterventionItemListView view, String value);
    }
}
