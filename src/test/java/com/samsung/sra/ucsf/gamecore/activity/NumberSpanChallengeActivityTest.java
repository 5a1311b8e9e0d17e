/*
 * Drives the number-span challenge through its real screens under Robolectric and checks the
 * scored result. A private helper presses keyboard keys by their view tags. The single test walks
 * four trials: an exact reverse entry, an entry fixed with the delete key, a skip, and a wrong
 * entry. It waits on the simulated clock so each digit sequence finishes playing before typing. It
 * then answers the closing survey and reads the hit, miss and skip counts from the returned
 * result.
 */
package com.samsung.sra.ucsf.gamecore.activity;

import static com.samsung.sra.ucsf.gamecore.activity.ChallengePlayer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.widget.EditText;
import android.widget.TextView;

import com.samsung.sra.ucsf.gamecore.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.view.View;
import android.view.ViewGroup;

import com.samsung.sra.ucsf.gamecore.data.result.NumberSpanChallengeResult;
import com.samsung.sra.ucsf.gamecore.data.set.NumberSpanChallengeSet;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NumberSpanChallengeActivityTest {

    /** Taps the number keyboard's keys by their tags; "0" is the delete key. */
    private static void type(Activity activity, String keys) {
        // The keys are looked up inside the keyboard view only. This keeps a tag lookup from
        // matching some other view on the task screen that carries the same tag.
        View keyboard = activity.findViewById(R.id.view_task_keyboard);
        for (char key : keys.toCharArray()) {
            // Each character becomes its own tag string, so "279" means three separate clicks in
            // that order. A character with no matching key would give a null view and throw here.
            keyboard.findViewWithTag(String.valueOf(key)).performClick();
        }
    }

    @Test
    public void showsTheDigitsThenTakesThemBackwards() {
        // The false flag and CHALLENGE_1 choose which digit sets are played. The expected sequence
        // "972" below comes from that set.
        Activity activity = start(NumberSpanChallengeActivity.class, NumberSpanChallengeActivity.createIntent(
                RuntimeEnvironment.getApplication(), false, NumberSpanChallengeSet.Data.CHALLENGE_1));
        click(activity, R.id.button_task_start);
        // The start button leads through cover screens and a countdown before the first digit
        // shows. Each helper advances past its own screen.
        readCover(activity, 2);
        countdown(activity);

        // 9 7 2, each shown for a second with half a second between
        assertEquals("9", text(activity, R.id.text_task_number));
        // 1500 ms is one second of showing plus half a second of gap, so the second digit is now
        // on screen.
        idle(1500);
        assertEquals("7", text(activity, R.id.text_task_number));
        // With three digits the display ends at 3 × 1500 − 500 = 4000 ms. By 4500 ms in total, the
        // answer screen is up.
        idle(3000);
        // "279" is "972" reversed, so this trial counts as a hit.
        type(activity, "279");
        click(activity, R.id.button_task_continue);

        // 8 7 1 4, typed with a slip that the delete key takes back
        idle(6000);
        // Typing 4, 1, 7 and a stray 9, then 0 (delete), removes the 9 and leaves "417". The next
        // 8 completes "4178", the reverse of 8 7 1 4.
        type(activity, "41790");
        assertEquals("417", text(activity, R.id.text_task_answer));
        type(activity, "8");
        click(activity, R.id.button_task_continue);

        // The waits keep the same 1500 ms-per-digit pace before each answer screen.
        idle(7500);
        // Skipping records a null answer and adds to the skip count instead of the miss count.
        click(activity, R.id.button_task_skip);
        idle(9000);
        // A wrong entry, so it counts as the single miss.
        type(activity, "123");
        click(activity, R.id.button_task_continue);

        answerSurvey(activity, 2, 2);
        // Four trials in all, and 2 + 1 + 1 matches the hits, miss and skip traced above.
        NumberSpanChallengeResult result = result(activity, Activity.RESULT_OK);
        assertEquals(4, result.getTrialResults().size());
        assertEquals("972", result.getTrialResults().get(0).getNumberSequence());
        assertEquals("279", result.getTrialResults().get(0).getAnswer());
        assertEquals("4178", result.getTrialResults().get(1).getAnswer());
        // The skipped third trial keeps no answer at all, not an empty string.
        assertNull(result.getTrialResults().get(2).getAnswer());
        assertEquals(2, result.getNumberOfHits());
        assertEquals(1, result.getNumberOfMisses());
        assertEquals(1, result.getNumberOfSkips());
        assertEquals(2, result.getSurveyResults().size());
    }
}
