/*
 * Runs a consent task in ViewTaskActivity and checks the quiz-failed screen both within the flow
 * and on its own. The first case answers the quiz form built from QUIZ_ANSWER_RESULT_ID_ARRAY with
 * one wrong answer. It follows the failed step back to the quiz through its next step identifier,
 * corrects the answer and finishes on the welcome step. The second case hands a task result with
 * three right answers to a bare BpConsentQuizFailedStepLayout and checks the score text it shows.
 */
package org.callatra.research.bp.step;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.callatra.research.bp.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.researchstack.backbone.StorageAccess;
import org.researchstack.backbone.answerformat.AnswerFormat;
import org.researchstack.backbone.answerformat.ChoiceAnswerFormat;
import org.researchstack.backbone.factory.IntentFactory;
import org.researchstack.backbone.model.Choice;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.QuestionStep;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.task.NavigableOrderedTask;
import org.researchstack.backbone.ui.ViewTaskActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The consent quiz: a quiz with a wrong answer leads to the failed screen, which sends the
 * participant back to the quiz; a quiz answered right skips it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BpConsentQuizFailedStepLayoutTest {

    /**
     * Builds one single-choice question per quiz id, labelled "True <id>" and "False <id>" with
     * Boolean values, so that click can pick an answer by its label.
     */
    private static BpFormStep quiz() {
        List<QuestionStep> questions = new ArrayList<>();
        for (String id : BpConsentQuizFailedStepLayout.QUIZ_ANSWER_RESULT_ID_ARRAY) {
            questions.add(new QuestionStep(id, id + "?", new ChoiceAnswerFormat(AnswerFormat.ChoiceAnswerStyle.SingleChoice,
                    new Choice<>("True " + id, true), new Choice<>("False " + id, false))));
        }
        return new BpFormStep("quiz", "Quiz", null, questions);
    }

    /**
     * findViewsWithText matches views whose text contains the given string, ignoring case, and the
     * first match is clicked; if nothing matches, get(0) throws. Idling then runs the work the
     * click posts, such as moving to the next step.
     */
    private static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String title(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aWrongAnswerLeadsBackToTheQuizThroughTheFailedScreen() {
        BpConsentQuizFailedStepLayout.Step failed = new BpConsentQuizFailedStepLayout.Step("quizFailed", "Not quite", null);
        // Next on the failed screen leads back to the quiz only through this identifier; the step
        // listed after it is welcome.
        failed.setNextStepIdentifier("quiz");
        BpInstructionStep welcome = new BpInstructionStep("welcome", "Welcome", null);
        Application app = RuntimeEnvironment.getApplication();
        StorageAccess.getInstance().createPinCode(app, "1234");
        Intent intent = IntentFactory.INSTANCE.newTaskIntent(app, ViewTaskActivity.class,
                new NavigableOrderedTask("consent", Arrays.<Step>asList(quiz(), failed, welcome)));
        ViewTaskActivity activity = Robolectric.buildActivity(ViewTaskActivity.class, intent).setup().get();

        click(activity, "True purpose");
        click(activity, "True privacy");
        // Diagnosis is the answer the test treats as wrong: answering it True later lets the quiz
        // pass on to welcome.
        click(activity, "False diagnosis");
        click(activity, "True dataStorage");
        click(activity, "Next");
        assertEquals("Not quite", title(activity, R.id.bp_instruction_title));

        // Back on the quiz, the other three answers are still selected, so correcting diagnosis
        // alone is enough to pass.
        click(activity, "Next");
        assertEquals("Quiz", title(activity, org.researchstack.backbone.R.id.rsb_form_step_title));
        click(activity, "True diagnosis");
        click(activity, "Next");
        assertEquals("Welcome", title(activity, R.id.bp_instruction_title));
        click(activity, "Next");
        // Next on the last step ends the task with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void theFailedScreenCountsTheRightAnswers() {
        // Only three of the four ids get a true result. Diagnosis has no result at all, and the
        // layout counts it as not right, giving "3 of 4".
        TaskResult taskResult = new TaskResult("consent");
        for (String id : Arrays.asList("purpose", "privacy", "dataStorage")) {
            StepResult<Boolean> answer = new StepResult<>(new Step(id));
            answer.setResult(true);
            taskResult.setStepResultForStepIdentifier(id, answer);
        }
        BpConsentQuizFailedStepLayout layout = new BpConsentQuizFailedStepLayout(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        // The layout is initialized with no saved result, so the score comes only from the task
        // result passed in next.
        layout.initialize(new BpConsentQuizFailedStepLayout.Step("quizFailed", "Not quite", null), null);
        layout.bpTaskResult(taskResult);

        assertEquals("You answered 3 of 4 questions correctly. Please review the consent and try again.",
                ((TextView) layout.findViewById(R.id.bp_instruction_more_detail)).getText().toString());
    }
}
