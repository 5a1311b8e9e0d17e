/*
 * Runs a task made of a feeling grid followed by one follow-up form per quadrant in
 * ViewTaskActivity. Two squares are picked. Then each follow-up that appears gets its text
 * question answered and is submitted, until the activity finishes. The test checks that only the
 * picked quadrants' follow-ups were shown, in step-list order. It also checks that the grid's
 * result holds the picked quadrants and that skipped follow-ups left no result.
 */
package org.callatra.research.bp.step;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.callatra.research.bp.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.researchstack.backbone.StorageAccess;
import org.researchstack.backbone.answerformat.TextAnswerFormat;
import org.researchstack.backbone.factory.IntentFactory;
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
 * The feeling grid in the task screen: the squares picked lead to their follow-up forms, and the
 * follow-ups of the others are skipped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BpFeelingGridStepLayoutTest {

    /**
     * Builds a follow-up form with one text question, whose id is the step id plus "Why".
     * feelingGridResultId and feelingGridQuadrant tie the form to the grid's result and to the
     * quadrant whose pick shows it.
     */
    private static BpFeelingGridFollowUpStepLayout.Step followUp(String quadrant, String id) {
        BpFeelingGridFollowUpStepLayout.Step step = new BpFeelingGridFollowUpStepLayout.Step(id,
                "You're feeling " + quadrant + ".", null, Collections.singletonList(
                        new QuestionStep(id + "Why", "Why?", new TextAnswerFormat())));
        step.feelingGridResultId = "feelingGrid";
        step.feelingGridQuadrant = quadrant;
        return step;
    }

    @Test
    public void thePickedSquaresLeadToTheirFollowUpsOnly() {
        BpFeelingGridStepLayout.Step grid = new BpFeelingGridStepLayout.Step();
        grid.setIdentifier("feelingGrid");
        grid.setTitle("How do you feel?");
        grid.activatedPositiveTitle = "Excited";
        List<Step> steps = new ArrayList<>(Collections.singletonList(grid));
        // Takes the four quadrants in turn, and each follow-up gets the id getFollowUpStepMap
        // gives for its quadrant, so the ids match the ones the grid looks for.
        for (String quadrant : Arrays.asList(BpFeelingGridStepLayout.POSITIVE_ACTIVATED_RESULT,
                BpFeelingGridStepLayout.POSITIVE_NOT_ACTIVATED_RESULT, BpFeelingGridStepLayout.NEGATIVE_ACTIVATED_RESULT,
                BpFeelingGridStepLayout.NEGATIVE_NOT_ACTIVATED_RESULT)) {
            steps.add(followUp(quadrant, BpFeelingGridStepLayout.getFollowUpStepMap().get(quadrant)));
        }
        Application app = RuntimeEnvironment.getApplication();
        StorageAccess.getInstance().createPinCode(app, "1234");
        Intent intent = IntentFactory.INSTANCE.newTaskIntent(app, ViewTaskActivity.class,
                new NavigableOrderedTask("feelings", steps));
        ViewTaskActivity activity = Robolectric.buildActivity(ViewTaskActivity.class, intent).setup().get();

        // The grid shows the activatedPositiveTitle set on the step as the title of its positive
        // activated square.
        assertEquals("Excited", ((TextView) activity.findViewById(R.id.bp_positive_activated_title)).getText().toString());
        // Next is disabled while no square is picked.
        assertFalse(activity.findViewById(R.id.bp_submit_bar_next).isEnabled());
        // Picks positive activated and negative not activated; the follow-ups of the other two
        // quadrants must be skipped.
        activity.findViewById(R.id.bp_positive_activated_container).performClick();
        activity.findViewById(R.id.bp_negative_notactivated_container).performClick();
        activity.findViewById(R.id.bp_submit_bar_next).performClick();
        ShadowLooper.idleMainLooper();

        List<String> shown = new ArrayList<>();
        // Runs at most four rounds, one per follow-up, and stops as soon as the task finishes, so
        // a wrongly shown follow-up appears in the shown list instead of the loop running on.
        for (int i = 0; i < 4 && !activity.isFinishing(); i++) {
            BpFormStepLayout followUpLayout = (BpFormStepLayout) activity.getCurrentStepLayout();
            String id = followUpLayout.bpFormStep.getIdentifier();
            shown.add(id);
            ((EditText) followUpLayout.getFormStepData(id + "Why").view.get().findViewById(R.id.value)).setText("because");
            activity.findViewById(org.researchstack.backbone.R.id.rsb_form_step_next).performClick();
            ShadowLooper.idleMainLooper();
        }

        // The two follow-ups are shown in the order their quadrants have in the step list.
        assertEquals(Arrays.asList("feelingGridFollowUpPositiveActivated", "feelingGridFollowUpNegativeNotActivated"), shown);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        TaskResult result = (TaskResult) shadowOf(activity).getResultIntent()
                .getSerializableExtra("ViewTaskActivity.ExtraTaskResult");
        // The grid result is an array of the picked quadrant constants. Sorting makes the
        // comparison independent of the order of the picks, and the expected array is given in
        // sorted order.
        String[] picked = (String[]) StepResultHelper.findStepResult(result, "feelingGrid").getResult();
        Arrays.sort(picked);
        assertArrayEquals(new String[] {BpFeelingGridStepLayout.NEGATIVE_NOT_ACTIVATED_RESULT,
                BpFeelingGridStepLayout.POSITIVE_ACTIVATED_RESULT}, picked);
        assertEquals("because", StepResultHelper.findStringResult(result, "feelingGridFollowUpPositiveActivatedWhy"));
        // A skipped follow-up stores no step result.
        assertNull(StepResultHelper.findStepResult(result, "feelingGridFollowUpNegativeActivated"));
    }
}
