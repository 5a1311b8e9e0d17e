/*
 * Runs a check-in form with five questions, each using one of the app's choice formats, followed
 * by a skippable follow-up step, inside ViewTaskActivity. Answers are given by tapping views found
 * by their visible text, and Next's enabled state is checked as the answers come in. The
 * follow-up's title appears because the multiple choice includes its expected value. The final
 * TaskResult is read from the activity's result intent, and each answer is checked in its own
 * type.
 */
package org.callatra.research.bp.step.body;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.callatra.research.bp.R;
import org.callatra.research.bp.step.BpFormStep;
import org.callatra.research.bp.step.BpFormStepLayout;
import org.callatra.research.bp.step.BpSkipableFollowupStep;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.researchstack.backbone.StorageAccess;
import org.researchstack.backbone.answerformat.AnswerFormat.ChoiceAnswerStyle;
import org.researchstack.backbone.answerformat.TextAnswerFormat;
import org.researchstack.backbone.factory.IntentFactory;
import org.researchstack.backbone.model.Choice;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.QuestionStep;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.task.NavigableOrderedTask;
import org.researchstack.backbone.ui.ViewTaskActivity;
import org.researchstack.backbone.utils.StepResultHelper;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * A check-in form of the app's choice formats: Next waits for every choice, a multiple choice
 * answers with the picked values, and the follow-up asked for one of them is shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BpChoiceQuestionBodyTest {

    /**
     * findViewsWithText matches text case-insensitively by containment, and the first match is
     * tapped. get(0) throws if nothing matches.
     */
    private static void click(ViewTaskActivity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void choicesAreAnsweredThroughTheirBodies() {
        BpFormStep checkIn = new BpFormStep("checkIn", "Your day", null, Arrays.asList(
                new QuestionStep("whoAreYouWith", "With whom?", new BpChoiceAnswerFormat(ChoiceAnswerStyle.MultipleChoice,
                        new Choice<>("Partner", "Partner"), new Choice<>("Friends", "Friends"), new Choice<>("Alone", "Alone"))),
                new QuestionStep("rested", "Slept well?", new BpBooleanAnswerFormat("Rested", "Tired")),
                new QuestionStep("mood", "Mood", new BpCirclesAnswerFormat(ChoiceAnswerStyle.SingleChoice,
                        new Choice<>("1", 1), new Choice<>("2", 2), new Choice<>("3", 3))),
                new QuestionStep("closeness", "How close?", new BpVennDiagramAnswerFormat(ChoiceAnswerStyle.SingleChoice,
                        new Choice<>("0", "apart"), new Choice<>("80", "close"))),
                new QuestionStep("agree", "Agree?", new BpCheckboxAnswerFormat("I agree", "No"))));
        BpSkipableFollowupStep withPartner = new BpSkipableFollowupStep("withPartner", "Your partner", null,
                Collections.singletonList(new QuestionStep("partnerNote", "Note", new TextAnswerFormat())));
        // Ties the follow-up to the whoAreYouWith answer. The test later shows it is displayed
        // when Partner is among the picked values.
        withPartner.previousStepResultId = "whoAreYouWith";
        withPartner.previousStepExpectedValue = "Partner";
        Application app = RuntimeEnvironment.getApplication();
        StorageAccess.getInstance().createPinCode(app, "1234");
        Intent intent = IntentFactory.INSTANCE.newTaskIntent(app, ViewTaskActivity.class,
                new NavigableOrderedTask("checkIn", Arrays.<Step>asList(checkIn, withPartner)));
        ViewTaskActivity activity = Robolectric.buildActivity(ViewTaskActivity.class, intent).setup().get();
        BpFormStepLayout form = (BpFormStepLayout) activity.getCurrentStepLayout();
        View next = activity.findViewById(org.researchstack.backbone.R.id.rsb_form_step_next);

        // Next starts disabled.
        assertFalse(next.isEnabled());
        click(activity, "Partner");
        click(activity, "Friends");
        click(activity, "Rested");
        // a single choice changed keeps the new one
        click(activity, "1");
        click(activity, "2");
        // Still disabled, because the closeness question has no answer yet.
        assertFalse(next.isEnabled());
        // The Venn diagram's rows have their choice's index as id.
        form.getFormStepData("closeness").view.get().findViewById(1).performClick();
        // Enabled before the checkbox is ticked, so the unticked checkbox does not hold Next back.
        assertTrue(next.isEnabled());
        click(activity, "I agree");
        next.performClick();
        // Idling the main looper lets the task move on to the follow-up step.
        ShadowLooper.idleMainLooper();

        // The follow-up's title shows it was not skipped, since Partner was chosen.
        assertEquals("Your partner", ((TextView) activity.findViewById(
                org.researchstack.backbone.R.id.rsb_form_step_title)).getText().toString());
        ((EditText) ((BpFormStepLayout) activity.getCurrentStepLayout()).getFormStepData("partnerNote").view.get()
                .findViewById(R.id.value)).setText("dinner");
        activity.findViewById(org.researchstack.backbone.R.id.rsb_form_step_next).performClick();

        TaskResult result = (TaskResult) shadowOf(activity).getResultIntent()
                .getSerializableExtra("ViewTaskActivity.ExtraTaskResult");
        // The multiple choice is saved as a String[] of the picked values in tap order.
        assertArrayEquals(new String[] {"Partner", "Friends"},
                (String[]) StepResultHelper.findStepResult(result, "whoAreYouWith").getResult());
        assertEquals(Boolean.TRUE, StepResultHelper.findBooleanResult("rested", result));
        // Mood holds 2, the later of the two taps on the single choice.
        assertEquals(Integer.valueOf(2), StepResultHelper.findIntegerResult("mood", result));
        // The Venn diagram saves the choice's value, "close", not its text "80".
        assertEquals("close", StepResultHelper.findStringResult(result, "closeness"));
        assertEquals(Boolean.TRUE, StepResultHelper.findBooleanResult("agree", result));
        assertEquals("dinner", StepResultHelper.findStringResult(result, "partnerNote"));
    }
}
