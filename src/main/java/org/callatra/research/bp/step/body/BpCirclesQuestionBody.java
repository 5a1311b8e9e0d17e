/*
 * Shows a single choice as a horizontal row of round buttons. It reuses the parent's list,
 * selection and result handling, and only changes each button's look and layout.
 */
package org.callatra.research.bp.step.body;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.researchstack.backbone.model.Choice;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.callatra.research.bp.R;

/**
 * A single choice shown as a row of round buttons, each with its choice's text, such as the points
 * of a scale.
 */
public class BpCirclesQuestionBody extends BpChoiceQuestionBody {

    public BpCirclesQuestionBody(Step step, StepResult result) {
        super(step, result);
        // This is set after the parent has read the answer style, so getBodyView always builds a
        // RadioGroup; that makes the cast below hold and keeps at most one value selected.
        multipleChoice = false;
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        RadioGroup row = (RadioGroup) super.getBodyView(viewType, inflater, parent);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < row.getChildCount(); i++) {
            RadioButton circle = (RadioButton) row.getChildAt(i);
            // Removes the radio indicator, so the circle background with the choice text is the
            // whole button.
            circle.setButtonDrawable(null);
            circle.setBackgroundResource(R.drawable.bp_circle_choice);
            circle.setGravity(android.view.Gravity.CENTER);
            // Width 0 with weight 1 makes every circle take an equal share of the row.
            circle.setLayoutParams(new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        return row;
    }
}
