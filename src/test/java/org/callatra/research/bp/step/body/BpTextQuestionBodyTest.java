package org.callatra.research.bp.step.body;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import org.robolectric.shadows.ShadowToast;

/** An e-mail address typed in a form: Next refuses an empty or malformed address, then saves a good one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BpTextQuestionBodyTest {

    @Test
    public void onlyAWellFormedAddressIsSaved() {
        BpFormStep form = new BpFormStep("join", "Join", null, Collections.singletonList(
                new QuestionStep("email", "E-mail", new BpEmailAnswerFormat())));
        Application app = RuntimeEnvironment.getApplication();
        StorageAccess.getInstance().createPinCode(app, "1234");
        Intent intent = IntentFactory.INSTANCE.newTaskIntent(app, ViewTaskActivity.class,
                new NavigableOrderedTask("joinTask", Collections.singletonList(form)));
        ViewTaskActivity activity = Robolectric.buildActivity(ViewTaskActivity.class, intent).setup().get();
        View next = activity.findViewById(R.id.rsb_form_step_next);
        EditText value = activity.findViewById(R.id.value);

        for (String refused : new String[] {"", "jane@", "jane.example.org"}) {
            value.setText(refused);
            next.performClick();
            assertNull(shadowOf(activity).getResultIntent());
            assertEquals(app.getString(R.string.rsb_invalid_answer_email),
                    ShadowToast.getTextOfLatestToast());
        }
        value.setText("jane@example.org");
        next.performClick();

        TaskResult result = (TaskResult) shadowOf(activity).getResultIntent()
                .getSerializableExtra("ViewTaskActivity.ExtraTaskResult");
        assertEquals("jane@example.org", StepResultHelper.findStepResult(result, "email").getResult());
    }
}
