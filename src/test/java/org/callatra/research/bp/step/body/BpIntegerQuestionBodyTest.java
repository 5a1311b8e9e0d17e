/*
 * Checks that an integer question in a BpFormStep enables Next only for values within the format's
 * bounds and saves the value as an Integer. The field is found by its id and set directly. The
 * result is read from the activity's result intent after Next is tapped.
 */
package org.callatra.research.bp.step.body;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.util.Collections;

import org.callatra.research.bp.step.BpFormStep;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.researchstack.backbone.R;
import org.researchstack.backbone.StorageAccess;
import org.researchstack.backbone.factory.IntentFactory;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.QuestionStep;
import org.researchstack.backbone.task.NavigableOrderedTask;
import org.researchstack.backbone.ui.ViewTaskActivity;
import org.researchstack.backbone.utils.StepResultHelper;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A number typed in a form: Next follows the format's range as the user types, then the number is saved. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BpIntegerQuestionBodyTest {

    @Test
    public void nextFollowsTheRangeAndTheNumberIsSaved() {
        BpFormStep form = new BpFormStep("cuff", "Your reading", null, Collections.singletonList(
                new QuestionStep("sbp", "Systolic", new BpIntegerAnswerFormat(60, 250))));
        Application app = RuntimeEnvironment.getApplication();
        StorageAccess.getInstance().createPinCode(app, "1234");
        Intent intent = IntentFactory.INSTANCE.newTaskIntent(app, ViewTaskActivity.class,
                new NavigableOrderedTask("cuffTask", Collections.singletonList(form)));
        ViewTaskActivity activity = Robolectric.buildActivity(ViewTaskActivity.class, intent).setup().get();
        View next = activity.findViewById(R.id.rsb_form_step_next);
        EditText value = activity.findViewById(R.id.value);

        assertFalse(next.isEnabled());
        // setText alone is enough for Next to update; no focus change or key event is sent.
        value.setText("59");
        assertFalse(next.isEnabled());
        value.setText("251");
        assertFalse(next.isEnabled());
        value.setText("120");
        assertTrue(next.isEnabled());
        next.performClick();

        TaskResult result = (TaskResult) shadowOf(activity).getResultIntent()
                .getSerializableExtra("ViewTaskActivity.ExtraTaskResult");
        // The answer is the Integer 120, not the typed string.
        assertEquals(120, StepResultHelper.findStepResult(result, "sbp").getResult());
    }
}
