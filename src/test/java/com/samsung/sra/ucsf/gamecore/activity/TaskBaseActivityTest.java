/*
 * Checks the two ways out of a task shared by challenge activities: closing, confirmed in a
 * dialog, and skipping from the instructions. A number-span challenge serves as the host task.
 * Dialog buttons are pressed on the most recent dialog Robolectric tracked. That dialog must be
 * the one shown by the activity currently under test, including after the activity is recreated.
 * The returned result code, the canceled-by-close flag and the last logged event tell the two
 * exits apart.
 */
package com.samsung.sra.ucsf.gamecore.activity;

import static com.samsung.sra.ucsf.gamecore.activity.ChallengePlayer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.data.result.BaseResult;
import com.samsung.sra.ucsf.gamecore.data.set.NumberSpanChallengeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TaskBaseActivityTest {

    private static Activity startNumberSpan() {
        // CHALLENGE_2 is used only to have some task running. These tests never reach its trials.
        return start(NumberSpanChallengeActivity.class, NumberSpanChallengeActivity.createIntent(
                RuntimeEnvironment.getApplication(), false, NumberSpanChallengeSet.Data.CHALLENGE_2));
    }

    private static void pressDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idling briefly lets the click's follow-up work run before the caller checks the
        // activity's state.
        idle(100);
    }

    @Test
    public void closeThenConfirmCancelsTheTask() {
        Activity activity = startNumberSpan();
        // The close button is used after starting, so the cancel covers a running task and not the
        // instructions.
        click(activity, R.id.button_task_start);

        // Cancel in the dialog keeps the task going
        click(activity, R.id.view_header_button_close);
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        // The negative button only dismisses the dialog, so the activity keeps running.
        assertFalse(activity.isFinishing());

        // confirmed after the screen is built again with the dialog open
        activity.onBackPressed();
        idle(100);
        // recreate returns the new activity instance. Later checks must use it because the old one
        // is destroyed.
        activity = recreate();
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // A confirmed close returns RESULT_CANCELED, with the flag telling it apart from other
        // cancels.
        BaseResult result = result(activity, Activity.RESULT_CANCELED);
        assertTrue(result.isCanceledByClose());
        // EVENT_CANCEL is the last logged event, so nothing is recorded after the close.
        assertEquals("EVENT_CANCEL", events(result).get(events(result).size() - 1));
    }

    @Test
    public void skipOnTheInstructionsEndsTheTaskWithItsResult() {
        Activity activity = startNumberSpan();
        // Skip is pressed before start, while the instructions are showing.
        click(activity, R.id.button_task_skip);

        // A skip still returns RESULT_OK with a result, unlike a confirmed close.
        BaseResult result = result(activity, Activity.RESULT_OK);
        assertFalse(result.isCanceledByClose());
        assertEquals("EVENT_SKIP_TASK", events(result).get(events(result).size() - 1));
    }
}
