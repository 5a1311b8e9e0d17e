/*
 * Consent quiz failure screen that tells the user how many of the four quiz answers were correct.
 * The nested Step counts true boolean results under the four quiz identifiers, and when all four
 * are true the step is skipped. The layout receives the task result through bpTaskResult and uses
 * the same count to fill in its message.
 */
package org.callatra.research.bp.step;

import android.content.Context;
import android.util.AttributeSet;

import java.util.List;

import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.task.NavigableOrderedTask;
import org.researchstack.backbone.utils.StepResultHelper;
import org.callatra.research.bp.R;

public class BpConsentQuizFailedStepLayout extends BpInstructionStepLayout implements BpResultListener {

    /**
     * Result identifiers of the quiz questions; the array length, 4, is both the total shown and
     * the score needed to skip.
     */
    public static String QUIZ_ANSWER_RESULT_ID_ARRAY[] = {
            "purpose",
            "privacy",
            "diagnosis",
            "dataStorage"
    };

    public BpConsentQuizFailedStepLayout(Context context) {
        super(context);
    }

    public BpConsentQuizFailedStepLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BpConsentQuizFailedStepLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BpConsentQuizFailedStepLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void bpTaskResult(TaskResult taskResult) {
        // For example, three correct answers give the format arguments "3" and "4".
        int correctAnswers = Step.getCorrectAnswerCount(taskResult);
        String[] bits = {String.valueOf(correctAnswers), String.valueOf(QUIZ_ANSWER_RESULT_ID_ARRAY.length)};
        bpInstructionStep.setMoreDetailText(String.format(getContext().getString(R.string.bp_quiz_failed_message), (Object[]) bits));
        // When the detail view does not exist yet, only the step's text is updated here.
        if (moreDetailTextView != null) {
            refreshDetailText(instructionStep.getMoreDetailText(), moreDetailTextView.getCurrentTextColor());
        }
    }



    public static class Step extends BpInstructionStep implements NavigableOrderedTask.NavigationSkipRule {

        public Step() {}

        public Step(String identifier, String title, String text) {
            super(identifier, title, text);
        }

        public static int getCorrectAnswerCount(TaskResult taskResult) {
            int correctAnswerCount = 0;
            Boolean answer;
            // A missing result or a false one does not count, so an unanswered quiz scores 0.
            for (String resultId : QUIZ_ANSWER_RESULT_ID_ARRAY) {
                answer = StepResultHelper.findBooleanResult(resultId, taskResult);
                if (answer != null && answer) {
                    correctAnswerCount++;
                }
            }
            return correctAnswerCount;
        }

        @Override
        public String nextStepIdentifier(TaskResult taskResult, List<TaskResult> additionalTaskResults) {
            // When every answer is correct this returns null instead of deferring to the
            // superclass.
            if (shouldSkipStep(taskResult, additionalTaskResults)) {
                return null;
            }
            return super.nextStepIdentifier(taskResult, additionalTaskResults);
        }

        @Override
        public boolean shouldSkipStep(TaskResult taskResult, List<TaskResult> additionalTaskResults) {
            return QUIZ_ANSWER_RESULT_ID_ARRAY.length == getCorrectAnswerCount(taskResult);
        }

        @Override
        public Class getStepLayoutClass() {
            return BpConsentQuizFailedStepLayout.class;
        }
    }
}
