/*
 * Checks the slider body: the SeekBar's range is the span of the format's bounds, and the saved
 * value is the bar's progress offset by the minimum. With bounds 80 and 200 the bar runs from 0 to
 * 120 and starts at 0. Progress 40 is saved as 80 + 40 = 120.
 */
package org.callatra.research.bp.step.body;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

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

/** A reading set on a slider in a form: the slider starts on the minimum, and the value it is moved to is saved. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BpIntegerSliderQuestionBodyTest {

    @Test
    public void theValueUnderTheSliderIsSaved() {
        BpFormStep form = new BpFormStep("cuff", "Your reading", null, Collections.singletonList(
                new QuestionStep("cuffvalue_sbp", "Systolic", new BpIntegerSliderQuestionBody.AnswerFormat(80, 200))));
        Application app = RuntimeEnvironment.getApplication();
        StorageAccess.getInstance().createPinCode(app, "1234");
        Intent intent = IntentFactory.INSTANCE.newTaskIntent(app, ViewTaskActivity.class,
                new NavigableOrderedTask("cuffTask", Collections.singletonList(form)));
        ViewTaskActivity activity = Robolectric.buildActivity(ViewTaskActivity.class, intent).setup().get();
        SeekBar seekBar = activity.findViewById(org.callatra.research.bp.R.id.seekbar);

        // Progress 0 corresponds to the minimum, 80.
        assertEquals(0, seekBar.getProgress());
        assertEquals(120, seekBar.getMax());
        // setProgress calls the bar's change listener, so the answer updates without a touch
        // event.
        seekBar.setProgress(40);
        activity.findViewById(R.id.rsb_form_step_next).performClick();

        TaskResult result = (TaskResult) shadowOf(activity).getResultIntent()
                .getSerializableExtra("ViewTaskActivity.ExtraTaskResult");
        // The saved value is 80 + 40 = 120, not the raw progress of 40.
        assertEquals(120, StepResultHelper.findStepResult(result, "cuffvalue_sbp").getResult());
    }
}
