/*
 * Runs a one-question BpFormStep inside ViewTaskActivity to check the bottom date body. The test
 * first taps Next with no answer and expects the required-field toast. It then taps the field to
 * open the pickers, moves the year picker and checks the field's text. Finally it taps again to
 * close the panel and reads the saved answer from the activity's result intent.
 */
package org.callatra.research.bp.step.body;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.NumberPicker;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collections;

import org.callatra.research.bp.R;
import org.callatra.research.bp.step.BpFormStep;
import org.callatra.research.bp.step.BpFormStepLayout;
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
import org.robolectric.shadows.ShadowToast;

/**
 * A date question shown as a field: a tap opens the date pickers in the form's bottom panel, the
 * picked date fills the field, and the answer is the date in epoch milliseconds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BpBottomDateQuestionBodyTest {

    @Test
    public void theDateIsPickedInTheBottomPanel() {
        BpFormStep form = new BpFormStep("profile", "About you", null, Collections.singletonList(
                new QuestionStep("birthDate", "Birth date", new BpBottomDateQuestionBody.AnswerFormat())));
        Application app = RuntimeEnvironment.getApplication();
        StorageAccess.getInstance().createPinCode(app, "1234");
        Intent intent = IntentFactory.INSTANCE.newTaskIntent(app, ViewTaskActivity.class,
                new NavigableOrderedTask("profile", Collections.singletonList(form)));
        ViewTaskActivity activity = Robolectric.buildActivity(ViewTaskActivity.class, intent).setup().get();
        BpFormStepLayout layout = (BpFormStepLayout) activity.getCurrentStepLayout();
        // The question's row view is reached through the layout's per-question data; R.id.value is
        // the field inside that row.
        EditText field = (EditText) layout.getFormStepData("birthDate").view.get().findViewById(R.id.value);

        activity.findViewById(org.researchstack.backbone.R.id.rsb_form_step_next).performClick();
        assertEquals("Please enter some text.", ShadowToast.getTextOfLatestToast());

        field.performClick();
        assertTrue(layout.isShowingBottomQuestionBody());
        NumberPicker year = (NumberPicker) layout.findViewById(R.id.bp_number_picker_3);
        // The picker's change listener is called directly because NumberPicker.setValue does not
        // notify it. bp_number_picker_3 is the year picker in this layout.
        shadowOf(year).getOnValueChangeListener().onValueChange(year, year.getValue(), 1980);
        // The expected text is today's date with only the year set to 1980, formatted with the
        // default date format.
        Calendar picked = Calendar.getInstance();
        picked.setTimeInMillis(System.currentTimeMillis());
        picked.set(Calendar.YEAR, 1980);
        assertEquals(DateFormat.getDateInstance().format(picked.getTime()), field.getText().toString());
        // A second tap on the field closes the bottom panel.
        field.performClick();
        assertFalse(layout.isShowingBottomQuestionBody());

        activity.findViewById(org.researchstack.backbone.R.id.rsb_form_step_next).performClick();
        TaskResult result = (TaskResult) shadowOf(activity).getResultIntent()
                .getSerializableExtra("ViewTaskActivity.ExtraTaskResult");
        Calendar answer = Calendar.getInstance();
        answer.setTimeInMillis((Long) StepResultHelper.findStepResult(result, "birthDate").getResult());
        assertEquals(1980, answer.get(Calendar.YEAR));
        // The saved answer is the picked date at midnight (hour 0), although the expected field
        // text was built from the current time of day.
        assertEquals(0, answer.get(Calendar.HOUR_OF_DAY));
    }
}
