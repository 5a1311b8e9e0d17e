/*
 * Runs the trails challenge end to end while the game itself runs under a shadowed GL host. Since
 * no real touches reach the game, a helper reads the game screen's private trial and click list by
 * reflection. It appends clicks the way touches would, advancing to the next node only on a
 * correct hit, then ends the game with its own result bundle. The test goes through two practice
 * trials and two scored ones, then checks the scoring. It also sends the result through a Parcel
 * to confirm clicks, including ones with no hit node, survive the trip.
 */
package com.samsung.sra.ucsf.gamecore.activity;

import static com.samsung.sra.ucsf.gamecore.activity.ChallengePlayer.*;
import static com.samsung.sra.ucsf.gamecore.activity.GameHost.finish;
import static com.samsung.sra.ucsf.gamecore.activity.GameHost.game;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Parcel;

import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.data.result.TrailsChallengeClick;
import com.samsung.sra.ucsf.gamecore.data.result.TrailsChallengeResult;
import com.samsung.sra.ucsf.gamecore.data.result.TrailsChallengeTrialResult;
import com.samsung.sra.ucsf.gamecore.data.set.TrailsChallengeSet;
import com.samsung.sra.ucsf.gamecore.data.set.TrailsChallengeTrial;
import com.samsung.sra.ucsf.gamecore.data.set.TrailsChallengeTrialNode;
import com.samsung.sra.ucsf.gamecore.fragment.TrailsChallengeFragment;
import com.samsung.sra.ucsf.gamecore.screen.TrailsChallengeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/**
 * The shadow replaces libGDX's fragment host. Robolectric applies shadows only to instrumented
 * classes, so the libGDX Android backend package is listed as instrumented.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowAndroidFragmentApplication.class,
        instrumentedPackages = "com.badlogic.gdx.backends.android")
public class TrailsChallengeActivityTest {

    /**
     * Plays the trial on screen: records, as the game's touches do, one click per touch (the node
     * expected next and the node hit, or null for empty space), then ends the game.
     */
    private static void play(Activity activity, String... touches) {
        // Checks that the game fragment is on screen before reaching into its game.
        assertEquals(TrailsChallengeFragment.TAG, screen(activity).getTag());
        TrailsChallengeScreen game = game(activity);
        // The trial and clicks are private game fields, reached by reflection. Clicks added to the
        // live list become part of the game's result.
        TrailsChallengeTrial trial = ReflectionHelpers.getField(game, "trial");
        List<TrailsChallengeClick> clicks = ReflectionHelpers.getField(game, "clicks");
        // Index of the node expected next. It advances only on a correct hit.
        int next = 0;
        for (String touch : touches) {
            TrailsChallengeTrialNode hit = null;
            // A touch matches a node by name. A null touch matches none and stays as a null hit,
            // which stands for empty space.
            for (TrailsChallengeTrialNode node : trial.getNodes()) {
                if (node.getName().equals(touch)) {
                    hit = node;
                }
            }
            TrailsChallengeTrialNode expected = trial.getNodes().get(next);
            clicks.add(new TrailsChallengeClick(expected, hit));
            // Identity comparison is enough because hit and expected come from the same node list.
            if (hit == expected) {
                next++;
            }
        }
        // Every node must have been reached in order before the game ends. Otherwise the touches
        // given do not finish the trail.
        assertEquals(trial.getNodes().size(), next);
        // The game is ended with the bundle it builds itself, so the activity receives the same
        // result as in a real finish.
        finish(game, game.createResultBundle());
    }

    @Test
    public void practisesThenConnectsTheNodesOfEachTrialInOrder() {
        Activity activity = start(TrailsChallengeActivity.class, TrailsChallengeActivity.createIntent(
                RuntimeEnvironment.getApplication(), true, TrailsChallengeSet.Data.CHALLENGE_1));
        click(activity, R.id.button_task_start);

        // a cover before every trial, a countdown before the first scored one
        readCover(activity, 1);
        play(activity, "1", "2", "3", "4", "5");
        readCover(activity, 1);
        play(activity, "1", "A", "2", "B", "3", "C");
        readCover(activity, 1);
        countdown(activity);
        // a wrong-order touch, empty space and a selected node again count as misses
        play(activity, "1", "3", "2", null, "3", "4", "4", "5", "6", "7", "8", "9");
        readCover(activity, 1);
        play(activity, "1", "A", "2", "B", "3", "C", "4", "D", "5");

        // The closing survey is answered before the result is returned.
        answerSurvey(activity, 0, 4);
        TrailsChallengeResult result = result(activity, Activity.RESULT_OK);
        assertEquals(4, result.getTrialResults().size());
        assertTrue(result.getTrialResults().get(0).isPractice());
        // Index 2 is the first scored trial, after the two practices. Its trial number counts
        // scored trials only, so it is 1.
        TrailsChallengeTrialResult scored = result.getTrialResults().get(2);
        assertFalse(scored.isPractice());
        assertEquals(1, scored.getTrialNumber());
        assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9"), scored.getNodes());
        assertEquals(12, scored.getClickList().size());
        assertEquals(3, scored.getNumberOfMisses());
        assertTrue(scored.isCorrect());
        assertTrue(scored.getTimestampFinish() >= scored.getTimestampStart());
        // Totals count trials, not clicks. All four trials ended correct, so there are 4 hits and
        // 0 misses despite the scored trial's 3 wrong touches.
        assertEquals(4, result.getNumberOfHits());
        assertEquals(0, result.getNumberOfMisses());

        // the result leaves the app's process as a Parcel
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(result, 0);
        // The position is rewound so the read starts at the written data.
        parcel.setDataPosition(0);
        TrailsChallengeResult received = parcel.readParcelable(TrailsChallengeResult.class.getClassLoader());
        // Click 1 of the scored trial is the wrong-order touch, with 2 expected and 3 hit.
        TrailsChallengeClick wrong = received.getTrialResults().get(2).getClickList().get(1);
        assertEquals("2", wrong.getExpectedNode().getName());
        assertEquals("3", wrong.getHitNode().getName());
        // The hit node's coordinate matches exactly after the round trip.
        assertEquals(scored.getClickList().get(1).getHitNode().getX(), wrong.getHitNode().getX(), 0);
        // Click 3 was the touch on empty space. Its null hit node must come back as null.
        assertNull(received.getTrialResults().get(2).getClickList().get(3).getHitNode());
    }
}
