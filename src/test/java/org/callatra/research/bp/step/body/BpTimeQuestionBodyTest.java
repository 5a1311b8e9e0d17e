/*
 * Checks a time question in a form: Next stays off until the pickers are moved, and the saved
 * answer is epoch milliseconds whose hour and minute are the picked ones. The move helper sets a
 * picker and fires its change listener. The test enters 19:30 either directly on a 24-hour clock,
 * or as hour 7 plus index 1 of the third picker on a 12-hour clock.
 */
package org.callatra.research.bp.step.body;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.Collections;

import org.callatra.research.bp.R;
import org.callatra.research.bp.step.BpFormStep;
import org.junit.Test;
import org.junit.runner.RunWith;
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

/** A reminder time asked in a form: Next waits until a picker is moved, then the time is saved. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BpTimeQuestionBodyTest {

    /**
     * NumberPicker.setValue does not call the change listener, so the helper calls it with the old
     * and new values, as a scroll would.
     */
    private static void move(ViewTaskActivity activity, int pickerId, int value) {
        NumberPicker picker = activity.findViewById(pickerId);
        int old = picker.getValue();
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    @Test
    public void nextWaitsForThePickersAndTheTimeIsSaved() {
        BpFormStep form = new BpFormStep("reminder", "When?", null, Collections.singletonList(
                new QuestionStep("reminderTime", "Time", new BpTimeQuestionBody.AnswerFormat())));
        Application app = RuntimeEnvironment.getApplication();
        StorageAccess.getInstance().createPinCode(app, "1234");
        Intent intent = IntentFactory.INSTANCE.newTaskIntent(app, ViewTaskActivity.class,
                new NavigableOrderedTask("reminders", Collections.singletonList(form)));
        ViewTaskActivity activity = Robolectric.buildActivity(ViewTaskActivity.class, intent).setup().get();
        View next = activity.findViewById(org.researchstack.backbone.R.id.rsb_form_step_next);

        assertFalse(next.isEnabled());
        // The pickers follow the device's 24-hour setting, so the same 19:30 is entered in one of
        // two ways.
        if (DateFormat.is24HourFormat(activity)) {
            move(activity, R.id.bp_number_picker_1, 19);
        } else {
            move(activity, R.id.bp_number_picker_1, 7);
            // With hour 7, index 1 on the third picker gives hour 19, as checked below.
            move(activity, R.id.bp_number_picker_3, 1);
        }
        move(activity, R.id.bp_number_picker_2, 30);
        assertTrue(next.isEnabled());
        next.performClick();

        TaskResult result = (TaskResult) shadowOf(activity).getResultIntent()
                .getSerializableExtra("ViewTaskActivity.ExtraTaskResult");
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis((Long) StepResultHelper.findStepResult(result, "reminderTime").getResult());
        // Both branches must produce HOUR_OF_DAY 19.
        assertEquals(19, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, time.get(Calendar.MINUTE));
    }
}
