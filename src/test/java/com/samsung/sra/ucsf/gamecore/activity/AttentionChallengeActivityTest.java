/*
 * Plays the attention challenge's CHALLENGE_1 set through its screens and checks the answers
 * recorded after each game. The game itself is not played: for each trial the test asks the game
 * screen for its result Bundle by reflection, hands it back through GameHost.finish as if the game
 * had ended, and then answers whether the marked ball was a target.
 */
package com.samsung.sra.ucsf.gamecore.activity;

import static com.samsung.sra.ucsf.gamecore.activity.ChallengePlayer.*;
import static com.samsung.sra.ucsf.gamecore.activity.GameHost.finish;
import static com.samsung.sra.ucsf.gamecore.activity.GameHost.game;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.data.result.AttentionChallengeResult;
import com.samsung.sra.ucsf.gamecore.data.result.AttentionChallengeTrialResult;
import com.samsung.sra.ucsf.gamecore.data.set.AttentionChallengeSet;
import com.samsung.sra.ucsf.gamecore.fragment.AttentionChallengeFragment;
import com.samsung.sra.ucsf.gamecore.screen.AttentionChallengeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowAndroidFragmentApplication.class,
        instrumentedPackages = "com.badlogic.gdx.backends.android")
public class AttentionChallengeActivityTest {

    @Test
    public void asksAfterEachGameWhetherTheMarkedBallWasATarget() {
        Activity activity = start(AttentionChallengeActivity.class, AttentionChallengeActivity.createIntent(
                RuntimeEnvironment.getApplication(), false, AttentionChallengeSet.Data.CHALLENGE_1));
        click(activity, R.id.button_task_start);
        readCover(activity, 2);
        countdown(activity);

        // set-attention-1 alternates target and non-target trials; answered yes, yes, no, no, yes, no
        boolean[] answers = {true, true, false, false, true, false};
        // Zero means not yet set, so only the first game's finish time is kept.
        long firstEnd = 0;
        for (boolean answer : answers) {
            assertEquals(AttentionChallengeFragment.TAG, screen(activity).getTag());
            assertFalse(activity.findViewById(R.id.group_task_result).isShown());
            AttentionChallengeScreen game = game(activity);
            // The Bundle comes from the screen's own createResultBundle, called reflectively, so
            // its finish timestamp is the one the activity receives.
            Bundle end = ReflectionHelpers.callInstanceMethod(game, "createResultBundle");
            firstEnd = firstEnd == 0 ? end.getLong("RESULT_BUNDLE_TIMESTAMP_FINISH") : firstEnd;
            finish(game, end);
            click(activity, answer ? R.id.button_task_result_positive : R.id.button_task_result_negative);
        }

        // Two sliders, set to 3 and 1, give the two survey results.
        answerSurvey(activity, 3, 1);
        AttentionChallengeResult result = result(activity, Activity.RESULT_OK);
        assertEquals(6, result.getTrialResults().size());
        AttentionChallengeTrialResult first = result.getTrialResults().get(0);
        assertEquals(1, first.getTrialNumber());
        // The first trial shows 7 stimuli, 3 of them targets.
        assertEquals(7, first.getNumberOfStimuli());
        assertEquals(3, first.getNumberOfTargets());
        assertTrue(first.isTarget() && first.isAnswerPositive());
        // answered after the end of the game that the Bundle gives
        assertTrue(first.getAnswerTime() >= 0 && first.getAnswerTime() <= first.getTimestampFinish() - firstEnd);
        // With targets on trials 1, 3 and 5 and the answers yes, yes, no, no, yes, no: trials 1
        // and 5 are hits, trial 3 is a miss, trial 2 is a false alarm, and trials 4 and 6 are
        // correct rejections.
        assertEquals(2, result.getNumberOfHits());
        assertEquals(1, result.getNumberOfMisses());
        assertEquals(1, result.getNumberOfFalseAlarms());
        assertEquals(2, result.getNumberOfCorrectRejections());
        assertEquals(2, result.getSurveyResults().size());
    }
}
