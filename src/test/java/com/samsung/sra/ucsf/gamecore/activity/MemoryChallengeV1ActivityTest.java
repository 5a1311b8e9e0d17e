/*
 * Plays the first memory challenge, where word pairs are shown for learning and then recalled by
 * typing, with an optional practice round before the main set. Each test goes through the start
 * screen, cover pages, the timed learning phase, the recall answers and the survey, then checks
 * the recorded trials and the hit, miss and skip counts.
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

import com.samsung.sra.ucsf.gamecore.data.result.MemoryChallengeResult;
import com.samsung.sra.ucsf.gamecore.data.set.MemoryChallengeSet;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.airbnb.lottie")
public class MemoryChallengeV1ActivityTest {

    /**
     * Typing and then pressing continue submits one recall answer; the second memory test reuses
     * it.
     */
    static void answer(Activity activity, String word) {
        ((EditText) activity.findViewById(R.id.edit_text_task_answer)).setText(word);
        click(activity, R.id.button_task_continue);
    }

    @Test
    public void learningSetIsShownBeforeTheRecallWithoutPractice() {
        Activity activity = start(MemoryChallengeV1Activity.class, MemoryChallengeV1Activity.createIntent(
                RuntimeEnvironment.getApplication(), false, true, MemoryChallengeSet.DataV1.CHALLENGE_1));
        click(activity, R.id.button_task_start);
        readCover(activity, 1);
        countdown(activity);

        // each pair stays for the timer's 3 seconds, with 2 seconds between pairs
        idle(400);
        assertEquals("apple", text(activity, R.id.text_task_word));
        idle(5000);
        assertEquals("chair", text(activity, R.id.text_task_word));
        idle(15500);

        readCover(activity, 2);
        // Surrounding spaces and the capital letter do not count against the answer: it is stored
        // as "apple" and marked correct.
        answer(activity, "  Apple ");
        answer(activity, "cow");
        // Four trials give two hits (apple, clock), one miss (cow) and one skip.
        click(activity, R.id.button_task_skip);
        answer(activity, "clock");

        answerSurvey(activity, 3, 1);
        MemoryChallengeResult result = result(activity, Activity.RESULT_OK);
        assertEquals(4, result.getTrialResults().size());
        assertEquals("apple", result.getTrialResults().get(0).getAnswer());
        assertEquals("_apple", result.getTrialResults().get(0).getImage());
        assertTrue(result.getTrialResults().get(0).isCorrect());
        assertFalse(result.getTrialResults().get(1).isPractice());
        assertEquals(2, result.getNumberOfHits());
        assertEquals(1, result.getNumberOfMisses());
        assertEquals(1, result.getNumberOfSkips());
    }

    @Test
    public void practiceLearnsAndRecallsThePracticeSetBeforeTheMainSet() {
        Activity activity = start(MemoryChallengeV1Activity.class, MemoryChallengeV1Activity.createIntent(
                RuntimeEnvironment.getApplication(), true, false, MemoryChallengeSet.DataV2.CHALLENGE_2));
        click(activity, R.id.button_task_start);
        readCover(activity, 3);
        // With practice on, the practice set's first word is shown without a countdown step.
        idle(400);
        assertEquals("tree", text(activity, R.id.text_task_word));
        // Ten seconds lets the practice pairs finish before the practice recall cover.
        idle(10000);

        readCover(activity, 2);
        answer(activity, "tree");
        answer(activity, "boat");

        readCover(activity, 3);
        // All four main trials are skipped, so both hits come from the two practice trials.
        for (int i = 0; i < 4; i++) {
            click(activity, R.id.button_task_skip);
        }
        answerSurvey(activity, 0, 0);
        MemoryChallengeResult result = result(activity, Activity.RESULT_OK);
        assertEquals(6, result.getTrialResults().size());
        // The first two trials are practice and the main set starts at index 2, for six trials in
        // all.
        assertTrue(result.getTrialResults().get(1).isPractice());
        assertFalse(result.getTrialResults().get(2).isPractice());
        assertEquals(2, result.getNumberOfHits());
        assertEquals(4, result.getNumberOfSkips());
    }
}
