/*
 * Follow-up form step tied to one feeling-grid quadrant. It is shown only when the earlier grid
 * answer includes that quadrant. When bpTaskResult runs, it colours the word after "feeling" in
 * the title with the quadrant's colour and tints the step body with the same colour at low
 * opacity. The layout accepts only its nested Step, which carries the grid result id and the
 * quadrant name; SurveyItem holds the same two fields under their JSON keys.
 */
package org.callatra.research.bp.step;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.QuestionStep;
import org.researchstack.backbone.task.NavigableOrderedTask;
import org.researchstack.backbone.utils.StepResultHelper;
import org.callatra.research.bp.R;

public class BpFeelingGridFollowUpStepLayout extends BpFormStepLayout implements BpResultListener {

    /**
     * Set by validateAndSetBpFeelingGridFollowUpStep during initialize; bpTaskResult reads the
     * quadrant and title from it.
     */
    protected BpFeelingGridFollowUpStepLayout.Step bpFeelingGridFollowUpStep;

    public BpFeelingGridFollowUpStepLayout(Context context) {
        super(context);
    }

    public BpFeelingGridFollowUpStepLayout(
            Context context,
            AttributeSet attrs) {
        super(context, attrs);
    }

    public BpFeelingGridFollowUpStepLayout(
            Context context,
            AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BpFeelingGridFollowUpStepLayout(
            Context context,
            AttributeSet attrs,
            int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void initialize(org.researchstack.backbone.step.Step step, StepResult result) {
        // Throws IllegalStateException for any other step type, before the parent builds the form.
        validateAndSetBpFeelingGridFollowUpStep(step);
        //@IMPORTANT cannot call super until after step has been initialized
        super.initialize(step, result);
    }

    protected void validateAndSetBpFeelingGridFollowUpStep(org.researchstack.backbone.step.Step step) {
        if (!(step instanceof BpFeelingGridFollowUpStepLayout.Step)) {
            throw new IllegalStateException(
                    "BpFeelingGridFollowUpStepLayout only works with BpFeelingGridFollowUpStepLayout.Step");
        }
        this.bpFeelingGridFollowUpStep = (BpFeelingGridFollowUpStepLayout.Step) step;
    }

    @Override
    public void bpTaskResult(TaskResult result) {
        int colorId;
        // Quadrant names must match these strings exactly; any other value falls back to the same
        // orange as "Positive and Activated".
        switch (bpFeelingGridFollowUpStep.feelingGridQuadrant) {
            case "Positive and Activated":
                colorId = R.color.dullOrange;
                break;
            case "Positive and Not Activated":
                colorId = R.color.purplish;
                break;
            case "Negative and Activated":
                colorId = R.color.tomato;
                break;
            case "Negative and Not Activated":
                colorId = R.color.denim;
                break;
            default:
                colorId = R.color.dullOrange;
        }

        // The same colour is used for the title span and, with its alpha reduced, for the body
        // background.
        int color = ResourcesCompat.getColor(getResources(), colorId, null);

        String formTitleString = bpFeelingGridFollowUpStep.getTitle();
        Spannable spannable = new SpannableString(formTitleString);

        // color the text after "feeling ", up to the last character
        String matchString = "feeling";
        // The span starts one character past "feeling", skipping the space, and ends before the
        // last character. For example, in "How are you feeling today?", indexOf gives 12, so the
        // start is 12 + 7 + 1 = 20 and the end is 25, which colours "today" but not "?".
        int wordStartIndex = formTitleString.indexOf(matchString) + matchString.length() + 1;
        int wordEndIndex = formTitleString.length() - 1;
        spannable.setSpan(new ForegroundColorSpan(color), wordStartIndex,
                wordEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The mask below keeps the RGB bits and limits alpha to at most 0x19, which is 25 of 255,
        // or about 10%.
        formTitleTextview.setText(spannable, TextView.BufferType.SPANNABLE);

        // color the background, it is 10% opacity
        stepBodyContainer.setBackgroundColor(color & 0x19ffffff);
    }

    public static class Step extends BpFormStep implements NavigableOrderedTask.NavigationSkipRule {

        /**
         * Identifier of the earlier grid step, whose result is read as a String array of selected
         * quadrant names.
         */
        public String feelingGridResultId;
        /**
         * Quadrant this follow-up covers; it drives both the skip decision and the colour choice.
         */
        public String feelingGridQuadrant;

        public Step() {
        }

        public Step(String identifier, String title, String text) {
            super(identifier, title, text);
        }

        public Step(String identifier, String title, String text,
                List<QuestionStep> questionSteps) {
            super(identifier, title, text, questionSteps);
        }

        @Override
        public Class getStepLayoutClass() {
            return BpFeelingGridFollowUpStepLayout.class;
        }

        @Override
        public boolean shouldSkipStep(TaskResult result, List<TaskResult> additionalTasks) {
            String[] selectedFeelingGridQuadrants = (String[]) StepResultHelper.findStepResult(result,
                    this.feelingGridResultId).getResult();
            // A null array counts as no selection, so the step is skipped.
            if (selectedFeelingGridQuadrants != null) {
                for (int i = 0; i < selectedFeelingGridQuadrants.length; i++) {
                    String selectedQuadrant = selectedFeelingGridQuadrants[i];
                    // For example, a selection of {"Negative and Activated"} with quadrant
                    // "Positive and Activated" finds no match, so the method returns true and the
                    // step is skipped.
                    if (feelingGridQuadrant.equals(selectedQuadrant)) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    public static class SurveyItem extends BpFormSurveyItem {

        /**
         * Gson fills both fields from JSON keys of the same names.
         */
        @SerializedName("feelingGridResultId")
        public String feelingGridResultId;
        @SerializedName("feelingGridQuadrant")
        public String feelingGridQuadrant;
    }

}
