/*
 * Shows a date question as a read-only text field whose taps open a separate date picker body in
 * the form's bottom area. The constructor turns the original step into a text question seeded with
 * any earlier answer as a localized date string, and keeps an inner BpDateQuestionBody that owns
 * the real answer. Each change in the inner body is formatted into the text field, and
 * getStepResult returns the inner body's result, not the text. The form layout must call
 * onBpFormStepAvailable first, since taps do nothing until the bottom controller is set.
 */
package org.callatra.research.bp.step.body;

import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import org.researchstack.backbone.answerformat.TextAnswerFormat;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.QuestionStep;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.TextQuestionBody;
import org.researchstack.backbone.utils.FormatHelper;
import org.callatra.research.bp.R;
import org.callatra.research.bp.step.BpFormStepLayout;
import org.callatra.research.bp.step.BpFormStepLayoutBottomController;

public class BpBottomDateQuestionBody extends TextQuestionBody implements BpFormStepLayout.BpFormStepBottomStepBody {

    private BpDateQuestionBody dateQuestionBody;
    private BpFormStepLayoutBottomController bottomController;

    public BpBottomDateQuestionBody(Step step, StepResult result)
    {
        // The parent text body gets only converted copies of the step and result; the inner date
        // body below gets the originals.
        super(createTextStep(step), createTextStepResult(step, result));

        dateQuestionBody = new BpDateQuestionBody(step, result);
        dateQuestionBody.setResultChangedListener(() ->
        {
            StepResult stepResult = dateQuestionBody.getStepResult(false);
            // Only Long results are shown, read as epoch milliseconds for Date; any other type
            // leaves the field unchanged.
            if (stepResult != null && stepResult.getResult() != null && (stepResult.getResult() instanceof Long))
            {
                String text = DateFormat.getDateInstance().format(new Date ((Long)stepResult.getResult()));
                getEditText().setText(text);
            }
        });
    }

    // Turn this into a regular text question step
    private static QuestionStep createTextStep(Step step) {
        TextAnswerFormat answerFormat = new TextAnswerFormat();
        QuestionStep questionStep = new QuestionStep(step.getIdentifier(), step.getTitle(), answerFormat);
        questionStep.setText(step.getText());
        return questionStep;
    }


    /**
     * Returns null when there is no earlier answer, so the text field starts empty. A Long is
     * formatted directly, and a String is first parsed with FormatHelper.DEFAULT_FORMAT; any other
     * type, or a String that fails to parse, gives a StepResult with no value set.
     */
    private static StepResult<String> createTextStepResult(Step step, StepResult result)
    {
        if (result != null && result.getResult() != null)
        {
            // Turn in to a string result.
            StepResult<String> textResult = new StepResult<>(step);
            Object raw = result.getResult();
            if ( raw instanceof Long )
            {
                textResult.setResult(DateFormat.getDateInstance().format(new Date ((Long)raw)));
            }
            else if ( raw instanceof String )
            {
                try
                {
                    Date date = FormatHelper.DEFAULT_FORMAT.parse((String) raw);
                    textResult.setResult(DateFormat.getDateInstance().format(date));
                } catch (ParseException e)
                {
                    e.printStackTrace();
                }
            }
            return textResult;
        }
        else
        {
            return null;
        }
    }


    /**
     * Applies the same formatting as the change listener, for callers that need the text in step
     * with the inner result without waiting for a change event.
     */
    public void refreshDateTextFromDateResult()
    {
        if (dateQuestionBody == null)
            return;

        StepResult stepResult = dateQuestionBody.getStepResult(false);
        if (stepResult != null && stepResult.getResult() != null && (stepResult.getResult() instanceof Long))
        {
            String text = DateFormat.getDateInstance().format(new Date ((Long)stepResult.getResult()));
            getEditText().setText(text);
        }
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        View view = super.getBodyView(viewType, inflater, parent);
        
        // With focus turned off the field can't be typed into, so it only displays the date and
        // takes taps.
        getEditText().setFocusable(false);
        getEditText().setHint(null);
        getEditText().setTextColor(ResourcesCompat.getColor(inflater.getContext().getResources(), R.color.gunmetal, null));
        // Taps toggle the bottom area: if a bottom body is showing it is hidden, otherwise the
        // inner date body is shown; with no controller set, taps are ignored.
        getEditText().setOnClickListener(v ->
        {
            if (bottomController != null)
            {
                if (bottomController.isShowingBottomQuestionBody())
                {
                    bottomController.hideBottomQuestionBody();
                }
                else
                {
                    bottomController.showBottomQuestionBody(dateQuestionBody);
                }
            }
        });
        
        return view;
    }

    @Override
    public StepResult getStepResult(boolean skipped) {
        // The saved answer comes from the inner date body, so it keeps that body's result type
        // rather than the displayed text.
        return dateQuestionBody.getStepResult(skipped);
    }

    @Override
    public void onBpFormStepAvailable(BpFormStepLayoutBottomController controller)
    {
        this.bottomController = controller;
    }

    /**
     * Inherits everything from the date body's format except the body class, which becomes this
     * bottom-picker body.
     */
    public static class AnswerFormat extends BpDateQuestionBody.AnswerFormat {

        public AnswerFormat() {
            super();
        }

        @Override
        public QuestionType getQuestionType() {
            return () -> BpBottomDateQuestionBody.class;
        }
    }
}
