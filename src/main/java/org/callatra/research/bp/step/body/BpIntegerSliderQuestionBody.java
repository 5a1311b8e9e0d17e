/*
 * Shows a choice answer format as a slider with the current choice's text above it. The index of
 * the selected choice is restored by matching the saved value and then updated by every progress
 * change. That index gives both the displayed text and the result value. The nested AnswerFormat
 * builds one choice for each whole number in a range.
 */
package org.callatra.research.bp.step.body;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.researchstack.backbone.answerformat.ChoiceAnswerFormat;
import org.researchstack.backbone.model.Choice;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.QuestionStep;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;
import org.callatra.research.bp.R;
import org.callatra.research.bp.seekbar.BpSeekBar;

/**
 * The format's choices on a slider (R.id.seekbar): progress n picks the n-th choice, whose text
 * shows above the slider and whose value is the result. The slider starts on the saved answer,
 * else on the first choice, so there is always an answer.
 */
public class BpIntegerSliderQuestionBody implements StepBody {
    protected QuestionStep step;
    protected StepResult result;
    protected Choice[] choices;
    /**
     * This is an index into choices, not a value; it defaults to 0, the first choice.
     */
    protected int selected;

    public BpIntegerSliderQuestionBody(Step step, StepResult result) {
        this.step = (QuestionStep) step;
        this.result = result != null ? result : new StepResult<>(step);
        choices = ((ChoiceAnswerFormat) this.step.getAnswerFormat()).getChoices();
        // The saved value is matched by equals; if nothing matches it stays 0, and if several
        // match the last one wins.
        for (int i = 0; i < choices.length; i++) {
            if (choices[i].getValue().equals(this.result.getResult())) {
                selected = i;
            }
        }
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        LinearLayout view = new LinearLayout(parent.getContext());
        view.setOrientation(LinearLayout.VERTICAL);
        TextView valueText = new TextView(parent.getContext());
        valueText.setText(choices[selected].getText());
        BpSeekBar seekBar = new BpSeekBar(parent.getContext());
        seekBar.setId(R.id.seekbar);
        // Progress runs from 0 to length - 1, one step per choice; five choices give a maximum of
        // 4.
        seekBar.setMax(choices.length - 1);
        // Progress is set before the listener is attached, so the label is set directly from
        // selected above.
        seekBar.setProgress(selected);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Changes made by the user and by code both move selected, so the result always
                // follows the slider.
                selected = progress;
                valueText.setText(choices[progress].getText());
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        view.addView(valueText);
        view.addView(seekBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    @Override
    public StepResult getStepResult(boolean skipped) {
        // If not skipped, the result is the selected choice's value, never null.
        result.setResult(skipped ? null : choices[selected].getValue());
        return result;
    }

    @Override
    public BodyAnswer getBodyAnswerState() {
        // A choice is always selected, so the answer is always valid.
        return BodyAnswer.VALID;
    }

    /**
     * The whole numbers from min to max as slider choices; the first choice's value is the minimum.
     */
    public static class AnswerFormat extends BpSliderAnswerFormat {
        public AnswerFormat() {
            super();
        }

        public AnswerFormat(int min, int max) {
            // For example, min 1 and max 5 give the choices "1" to "5" with values 1 to 5, and
            // slider progress 2 gives the value 3.
            super(ChoiceAnswerStyle.SingleChoice, range(min, max));
        }

        private static Choice[] range(int min, int max) {
            // max must not be below min; equal bounds give a single choice.
            Choice[] choices = new Choice[max - min + 1];
            for (int value = min; value <= max; value++) {
                choices[value - min] = new Choice<>(String.valueOf(value), value);
            }
            return choices;
        }
    }
}
