/*
 * Exercises BpTopLinkFormStepLayout and BpAlwaysMovePreviousFormStepLayout without an activity.
 * Each layout is built directly and given callbacks that save its results into one shared
 * TaskResult and record the action codes. The task is then asked which step follows. The reading
 * step's topLinkResultId, topLinkDefaultValue and topLinkStepId tie its link button to the
 * position form, and the shared result carries the answer from one layout to the next.
 */
package org.callatra.research.bp.step;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.callatra.research.bp.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.researchstack.backbone.answerformat.AnswerFormat;
import org.researchstack.backbone.answerformat.ChoiceAnswerFormat;
import org.researchstack.backbone.model.Choice;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.QuestionStep;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.task.NavigableOrderedTask;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.utils.StepResultHelper;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A form with a top link: the link leads to a details form that is otherwise skipped and that goes
 * back when done; the answer given there becomes the link's text and is kept when Next is pressed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BpTopLinkFormStepLayoutTest {
    private final TaskResult taskResult = new TaskResult("reading");
    /**
     * Action codes in the order the layouts sent them: index 0 is the link click, 1 the details
     * form's Next and 2 the reading form's Next.
     */
    private final List<Integer> actions = new ArrayList<>();
    private final StepCallbacks callbacks = new StepCallbacks() {
        @Override
        public void onSaveStep(int action, Step step, StepResult result) {
            taskResult.setStepResultForStepIdentifier(step.getIdentifier(), result);
            actions.add(action);
        }

        @Override
        public void onCancelStep() {
        }
    };

    /**
     * Callbacks are set before initialize, and the step's earlier saved result, if any, is passed
     * back in. Layouts that are BpResultListeners also get the whole task result, which is how the
     * reading layout can see the position answer.
     */
    private <L extends BpFormStepLayout> L show(L layout, Step step) {
        layout.setCallbacks(callbacks);
        layout.initialize(step, taskResult.getStepResult(step.getIdentifier()));
        if (layout instanceof BpResultListener) {
            ((BpResultListener) layout).bpTaskResult(taskResult);
        }
        return layout;
    }

    @Test
    public void theTopLinkLeadsToTheDetailsFormAndItsAnswerBecomesTheLinkText() {
        BpTopLinkFormStepLayout.Step reading = new BpTopLinkFormStepLayout.Step("reading", "Your reading", null,
                Collections.emptyList());
        reading.topLinkResultId = "position";
        reading.topLinkDefaultValue = "Sitting";
        BpAlwaysMovePreviousFormStepLayout.Step position = new BpAlwaysMovePreviousFormStepLayout.Step(
                "positionForm", "Position", null, Collections.singletonList(new QuestionStep("position", "Position",
                        new ChoiceAnswerFormat(AnswerFormat.ChoiceAnswerStyle.SingleChoice,
                                new Choice<>("Sitting", "Sitting"), new Choice<>("Lying", "Lying")))));
        reading.topLinkStepId = position.getIdentifier();
        Step done = new Step("done");
        NavigableOrderedTask task = new NavigableOrderedTask("reading", Arrays.asList(reading, position, done));
        // The layouts are inflated under the app's theme.
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

        // Without the link, the details form is skipped.
        assertEquals(done, task.getStepAfterStep(reading, taskResult));

        BpTopLinkFormStepLayout readingLayout = show(new BpTopLinkFormStepLayout(context), reading);
        Button link = (Button) readingLayout.topLinkButton;
        assertEquals("Sitting", link.getText().toString());
        // The link click saves the reading step with ACTION_NEXT, and that saved result makes the
        // task route to the position form.
        link.performClick();
        assertEquals(Collections.singletonList(StepCallbacks.ACTION_NEXT), actions);
        assertEquals(position, task.getStepAfterStep(reading, taskResult));

        BpAlwaysMovePreviousFormStepLayout positionLayout = show(new BpAlwaysMovePreviousFormStepLayout(context), position);
        ArrayList<View> lying = new ArrayList<>();
        positionLayout.findViewsWithText(lying, "Lying", View.FIND_VIEWS_WITH_TEXT);
        ((RadioButton) lying.get(0)).performClick();
        positionLayout.findViewById(org.researchstack.backbone.R.id.rsb_form_step_next).performClick();
        // Done with the details, the task goes back to the reading form.
        assertEquals(StepCallbacks.ACTION_PREV, (int) actions.get(1));

        // A fresh reading layout shows the answer saved by the details form as its link text.
        readingLayout = show(new BpTopLinkFormStepLayout(context), reading);
        assertEquals("Lying", readingLayout.topLinkButton.getText().toString());
        readingLayout.findViewById(org.researchstack.backbone.R.id.rsb_form_step_next).performClick();
        assertEquals(StepCallbacks.ACTION_NEXT, (int) actions.get(2));
        StepResult saved = taskResult.getStepResult("reading");
        // The saved reading result has no link marker but keeps the position answer under its own
        // identifier.
        assertNull(saved.getResultForIdentifier(BpTopLinkFormStepLayout.Step.TOP_LINK_RESULT_ID));
        assertEquals("Lying", StepResultHelper.findStringResult("position", saved));
        // Next clears the link, so the details form is skipped again.
        assertEquals(done, task.getStepAfterStep(reading, taskResult));
    }
}
