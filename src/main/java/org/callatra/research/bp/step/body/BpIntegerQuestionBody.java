/*
 * Extends the library's integer body so the form hears about every edit. A text watcher is
 * attached after the parent has built the view, and each finished change calls the form listener
 * with this body. The form can then recheck the answer state that the parent computes from the
 * answer format's range.
 */
package org.callatra.research.bp.step.body;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.IntegerQuestionBody;
import org.callatra.research.bp.step.BpFormStepLayout;
import org.callatra.research.bp.step.BpQuestionBodyResultChangedListener;

/**
 * A typed whole number, checked by its answer format's range; the form is told of each change,
 * so that its Next button follows whether the number is accepted.
 */
public class BpIntegerQuestionBody extends IntegerQuestionBody implements BpFormStepLayout.BpFormResultChangedListener {

    /**
     * Stays null until the form sets it, and until then edits notify no one.
     */
    private BpQuestionBodyResultChangedListener resultChangedListener;

    public BpIntegerQuestionBody(Step step, StepResult result) {
        super(step, result);
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        View view = super.getBodyView(viewType, inflater, parent);
        // The watcher is attached to the inherited editText only after super.getBodyView has built
        // the view.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // afterTextChanged runs once per edit, after the text is updated, so the listener
                // sees the new value.
                notifyResultChangedListeners();
            }
        });
        return view;
    }

    protected void notifyResultChangedListeners() {
        if (resultChangedListener != null) {
            resultChangedListener.onResultChanged(this);
        }
    }

    @Override
    public void setBpFormResultChangedListener(BpQuestionBodyResultChangedListener listener) {
        this.resultChangedListener = listener;
    }
}
