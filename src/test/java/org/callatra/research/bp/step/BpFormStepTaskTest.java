/*
 * Runs a three-step task in BpViewTaskActivity and drives it through the screen: a profile form, a
 * smoking question and a packs follow-up. Helpers find an answer by its label, reach a question's
 * input through BpFormStepLayout.getFormStepData, press the form's Next, and read the form title
 * and the toolbar's step count. The first case steps through answers rejected with toasts and goes
 * back and forward. It then answers No, so the follow-up is skipped and the task returns its
 * result. The second case answers Yes and reaches the follow-up.
 */
package org.callatra.research.bp.step;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.callatra.research.bp.BpViewTaskActivity;
import org.callatra.research.bp.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.researchstack.backbone.answerformat.AnswerFormat;
import org.researchstack.backbone.answerformat.ChoiceAnswerFormat;
import org.researchstack.backbone.answerformat.IntegerAnswerFormat;
import org.researchstack.backbone.answerformat.TextAnswerFormat;
import org.researchstack.backbone.factory.IntentFactory;
import org.researchstack.backbone.model.Choice;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.QuestionStep;
import org.researchstack.backbone.task.NavigableOrderedTask;
import org.researchstack.backbone.utils.StepResultHelper;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * A task of BpFormSteps, as the app's task factory builds them, run in the app's task screen
 * (BpViewTaskActivity, started from IntentFactory's intent under the app itself): each form
 * shows its questions through BpFormStepLayout, the bodies reject wrong answers, the toolbar
 * counts the steps, and the follow-up step is skipped by its own rule.
 */
@RunWith(RobolectricTestRunner.class)
public class BpFormStepTaskTest {

    /**
     * Two questions on one form: free text for the name, and a whole number from 18 to 120 for the
     * age, whose bounds appear in the rejection toast.
     */
    private final BpFormStep profile = new BpFormStep("profile", "About you", null, Arrays.asList(
            new QuestionStep("name", "Name", new TextAnswerFormat()),
            new QuestionStep("age", "Age", new IntegerAnswerFormat(18, 120))));
    /**
     * The labels Yes and No are what find clicks; the stored answers are the lowercase values.
     */
    private final BpFormStep smoke = new BpFormStep("smoke", "Smoking", null, Collections.singletonList(
            new QuestionStep("smoker", "Do you smoke?", new ChoiceAnswerFormat(
                    AnswerFormat.ChoiceAnswerStyle.SingleChoice,
                    new Choice<>("Yes", "yes"), new Choice<>("No", "no")))));
    /**
     * Shown or skipped by the rule that start sets on it.
     */
    private final BpSkipableFollowupStep packs = new BpSkipableFollowupStep("packs", "Packs", null,
            Collections.singletonList(new QuestionStep("packsPerDay", "Packs a day", new IntegerAnswerFormat(1, 10))));

    private ActivityController<BpViewTaskActivity> start() {
        // The follow-up is shown when the smoker answer equals "yes"; the No answer used below
        // skips it.
        packs.previousStepResultId = "smoker";
        packs.previousStepExpectedValue = "yes";
        NavigableOrderedTask task = new NavigableOrderedTask("checkup", Arrays.asList(profile, smoke, packs));
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = IntentFactory.INSTANCE.newTaskIntent(app, BpViewTaskActivity.class, task);
        return Robolectric.buildActivity(BpViewTaskActivity.class, intent).setup();
    }

    /**
     * Returns the first view whose text contains the given string, ignoring case; get(0) throws if
     * nothing matches.
     */
    private static View find(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /**
     * The question's row view is kept in its form data, and R.id.value is the input inside that
     * row.
     */
    private static EditText field(BpViewTaskActivity activity, String question) {
        BpFormStepLayout layout = (BpFormStepLayout) activity.getCurrentStepLayout();
        return (EditText) layout.getFormStepData(question).view.get().findViewById(R.id.value);
    }

    /**
     * Presses the form step layout's Next, then idles so the validation toast or the move to the
     * next step takes effect before the test reads the screen.
     */
    private static void next(BpViewTaskActivity activity) {
        activity.findViewById(org.researchstack.backbone.R.id.rsb_form_step_next).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String shownForm(BpViewTaskActivity activity) {
        return ((TextView) activity.findViewById(org.researchstack.backbone.R.id.rsb_form_step_title)).getText().toString();
    }

    /** The toolbar's "n of total" text, over all the task's steps. */
    private static String stepProgress(BpViewTaskActivity activity) {
        return ((TextView) activity.findViewById(R.id.bp_step_progress_textview)).getText().toString();
    }

    @Test
    public void formsAreAnsweredThroughTheirBodiesAndTheFollowUpIsSkipped() {
        BpViewTaskActivity activity = start().get();
        assertEquals("About you", shownForm(activity));
        // The count covers all three steps, the follow-up included, even though this run later
        // skips it.
        assertEquals("1 of 3", stepProgress(activity));
        // The question's title sits in the same row as its input.
        assertEquals("Name", ((TextView) ((ViewGroup) field(activity, "name").getParent())
                .findViewById(R.id.rsb_survey_title)).getText().toString());

        // An empty name is rejected first, with the text question's message.
        next(activity);
        assertEquals("Please enter some text.", ShadowToast.getTextOfLatestToast());
        field(activity, "name").setText("Ann");
        // Seven is below the minimum of 18, so the age answer is rejected and the first form stays
        // on screen.
        field(activity, "age").setText("7");
        next(activity);
        assertEquals("Please enter a whole number from 18 to 120.", ShadowToast.getTextOfLatestToast());
        assertEquals("About you", shownForm(activity));
        field(activity, "age").setText("42");
        next(activity);

        assertEquals("Smoking", shownForm(activity));
        assertEquals("2 of 3", stepProgress(activity));
        next(activity);
        // No choice has been picked yet, so the smoking form rejects Next.
        assertEquals("Please choose an answer.", ShadowToast.getTextOfLatestToast());

        // Back shows the first form again with its answers; next returns to the second.
        activity.onBackPressed();
        // Idling completes the move back before the title and the fields are read.
        ShadowLooper.idleMainLooper();
        assertEquals("About you", shownForm(activity));
        assertEquals("1 of 3", stepProgress(activity));
        // The earlier answers are restored in the fields.
        assertEquals("Ann", field(activity, "name").getText().toString());
        assertEquals("42", field(activity, "age").getText().toString());
        next(activity);

        ((RadioButton) find(activity, "No")).performClick();
        next(activity);

        // "No" skips the follow-up, the last step, so the task ends and returns its result.
        assertTrue(activity.isFinishing());
        // The task returns RESULT_OK, with its result in the intent extra under ViewTaskActivity's
        // key.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        TaskResult result = (TaskResult) shadowOf(activity).getResultIntent()
                .getSerializableExtra("ViewTaskActivity.ExtraTaskResult");
        assertEquals("checkup", result.getIdentifier());
        assertEquals("Ann", StepResultHelper.findStringResult(result, "name"));
        // The age comes back as an Integer, parsed from the text "42".
        assertEquals(Integer.valueOf(42), StepResultHelper.findIntegerResult("age", result));
        assertEquals("no", StepResultHelper.findStringResult(result, "smoker"));
        // The skipped follow-up has no step result.
        assertNull(StepResultHelper.findStepResult(result, "packs"));
    }

    @Test
    public void theExpectedAnswerShowsTheFollowUp() {
        BpViewTaskActivity activity = start().get();
        field(activity, "name").setText("Bo");
        field(activity, "age").setText("30");
        next(activity);
        ((RadioButton) find(activity, "Yes")).performClick();
        next(activity);

        // Yes matches the expected value, so the follow-up is shown as step 3 of 3, in a
        // BpFormStepLayout.
        assertEquals("Packs", shownForm(activity));
        assertEquals("3 of 3", stepProgress(activity));
        assertTrue(((BpFormStepLayout) activity.getCurrentStepLayout()).bpFormStep instanceof BpSkipableFollowupStep);
    }
}
