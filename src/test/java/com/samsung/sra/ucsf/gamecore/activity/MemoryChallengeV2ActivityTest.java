/*
 * Plays the second memory challenge, which starts by recalling a set learned earlier and then
 * learns and recalls a second set. The test answers all four first-set words, waits through the
 * second set's learning phase and answers three of its four words before skipping the last, then
 * checks that both recalls land in one trial list.
 */
package com.samsung.sra.ucsf.gamecore.activity;

import static com.samsung.sra.ucsf.gamecore.activity.ChallengePlayer.*;
import static com.samsung.sra.ucsf.gamecore.activity.MemoryChallengeV1ActivityTest.answer;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.data.result.MemoryChallengeResult;
import com.samsung.sra.ucsf.gamecore.data.set.MemoryChallengeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.airbnb.lottie")
public class MemoryChallengeV2ActivityTest {

    @Test
    public void recallsTheFirstSetThenLearnsAndRecallsTheSecond() {
        Activity activity = start(MemoryChallengeV2Activity.class, MemoryChallengeV2Activity.createIntent(
                RuntimeEnvironment.getApplication(), MemoryChallengeSet.DataV1.CHALLENGE_2, MemoryChallengeSet.DataV2.CHALLENGE_3));
        click(activity, R.id.button_task_start);
        // Recall of the first set comes right after the cover pages, with no learning phase for
        // it.
        readCover(activity, 3);
        // All four words of the first set are given, which account for four of the six hits.
        for (String word : new String[]{"clock", "horse", "chair", "apple"}) {
            answer(activity, word);
        }

        readCover(activity, 1);
        countdown(activity);
        idle(400);
        assertEquals("bread", text(activity, R.id.text_task_word));
        // Twenty seconds takes the learning phase past its last pair so the second recall cover
        // appears.
        idle(20000);

        readCover(activity, 2);
        answer(activity, "train");
        answer(activity, "lamp");
        answer(activity, "piano");
        click(activity, R.id.button_task_skip);

        answerSurvey(activity, 4, 0);
        MemoryChallengeResult result = result(activity, Activity.RESULT_OK);
        assertEquals(8, result.getTrialResults().size());
        // Index 4 is the first trial of the second set, and its trial number restarts at 1 there.
        assertEquals("train", result.getTrialResults().get(4).getWord());
        assertEquals(1, result.getTrialResults().get(4).getTrialNumber());
        // Six hits means two of the three words typed for the second set count as correct and the
        // third as the miss.
        assertEquals(6, result.getNumberOfHits());
        assertEquals(1, result.getNumberOfMisses());
        assertEquals(1, result.getNumberOfSkips());
    }
}
