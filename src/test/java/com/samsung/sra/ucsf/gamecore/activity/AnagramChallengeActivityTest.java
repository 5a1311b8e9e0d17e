/*
 * Plays the anagram challenge's CHALLENGE_1 set through its real screens with ChallengePlayer:
 * start, cover, countdown, words typed on the on-screen keyboard, skips, survey and the parcelled
 * result. Each test begins with startChallenge1 and then moves the clock itself, so delays such as
 * the 200 ms after typing and the minute-long block timer pass only through idle calls. The three
 * tests cover a full run with a pause, the timer ending a block, and the practice set offered on
 * the cover.
 */
package com.samsung.sra.ucsf.gamecore.activity;

import static com.samsung.sra.ucsf.gamecore.activity.ChallengePlayer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.data.result.AnagramChallengeResult;
import com.samsung.sra.ucsf.gamecore.data.result.AnagramChallengeTrialResult;
import com.samsung.sra.ucsf.gamecore.data.set.AnagramChallengeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.airbnb.lottie")
public class AnagramChallengeActivityTest {

    private static Activity startChallenge1() {
        Activity activity = start(AnagramChallengeActivity.class, AnagramChallengeActivity.createIntent(
                RuntimeEnvironment.getApplication(), false, AnagramChallengeSet.Data.CHALLENGE_1));
        click(activity, R.id.button_task_start);
        return activity;
    }

    /**
     * The 200 ms after the last key lets the answer be judged and the next word or screen appear
     * before the caller asserts.
     */
    private static void type(Activity activity, String word) {
        press(activity, word);
        idle(200);
    }

    /** Taps, for each letter of the word, a key of that letter that is not yet taken. */
    private static void press(Activity activity, String word) {
        ViewGroup keyboard = activity.findViewById(R.id.view_task_keyboard);
        for (char letter : word.toCharArray()) {
            // Skipping keys that are already selected lets a repeated letter use a second key: for
            // PUZZLE the first Z takes one Z key and the second Z passes over it to the other one;
            // the break stops after one tap per letter.
            for (int i = 0; i < keyboard.getChildCount(); i++) {
                Button key = (Button) keyboard.getChildAt(i);
                if (!key.isSelected() && key.getText().charAt(0) == letter) {
                    key.performClick();
                    break;
                }
            }
        }
    }

    @Test
    public void playsBothBlocksAndReturnsTheResult() {
        Activity activity = startChallenge1();
        readCover(activity, 1);
        countdown(activity);

        // ERAZB is the scrambled ZEBRA, and typing the scramble itself makes the wrong attempt.
        assertEquals("ERAZB", text(activity, R.id.text_task_word));
        // paused while its answer is judged, it is judged once
        press(activity, "ERAZB");
        pauseAndResume();
        idle(200);
        type(activity, "ZEBRA");
        assertEquals("NAIOP", text(activity, R.id.text_task_word));
        // NAIOP is skipped, which gives the one skipped trial.
        click(activity, R.id.button_task_skip);

        // block 1 starts with its own cover
        readCover(activity, 1);
        assertEquals("GLNEUJ", text(activity, R.id.text_task_word));
        type(activity, "JUNGLE");
        type(activity, "PUZZLE");

        // Slider positions 1 and 3 come back as "Easy" and "Mostly".
        answerSurvey(activity, 1, 3);
        AnagramChallengeResult result = result(activity, Activity.RESULT_OK);
        // Four trials: ZEBRA, the skipped NAIOP, JUNGLE and PUZZLE; the three solved words are the
        // hits, the skip is counted apart, and the single miss goes with the one wrong attempt,
        // ERAZB.
        assertEquals(4, result.getTrialResults().size());
        AnagramChallengeTrialResult first = result.getTrialResults().get(0);
        assertEquals(Arrays.asList("ERAZB"), first.getWrongAnswers());
        assertEquals("ZEBRA", first.getAnswer());
        assertTrue(first.isCorrect());
        assertTrue(result.getTrialResults().get(1).isSkipped());
        assertEquals(1, result.getTrialResults().get(2).getBlock());
        assertEquals(3, result.getNumberOfHits());
        assertEquals(1, result.getNumberOfMisses());
        assertEquals(1, result.getNumberOfSkips());
        assertEquals("Easy", result.getSurveyResults().get(0).getAnswer());
        assertEquals("Mostly", result.getSurveyResults().get(1).getAnswer());
        assertEquals("EVENT_START", events(result).get(0));
        assertEquals("EVENT_FINISH", events(result).get(events(result).size() - 1));
    }

    @Test
    public void timerEndDropsTheRestOfTheBlock() {
        Activity activity = startChallenge1();
        readCover(activity, 1);
        countdown(activity);
        type(activity, "ZEBRA");

        // Just over a minute passes with the block's second word unanswered.
        idle(61000);

        // the block's second word is reported unanswered and the next block's cover follows
        assertEquals("CoverFragment", screen(activity).getTag());
        AnagramChallengeResult result = (AnagramChallengeResult) ((AnagramChallengeActivity) activity).getResult();
        // Only ZEBRA and the word left open are recorded; the open one has no answer and is not
        // marked skipped.
        assertEquals(2, result.getTrialResults().size());
        assertNull(result.getTrialResults().get(1).getAnswer());
        assertFalse(result.getTrialResults().get(1).isSkipped());
    }

    @Test
    public void practiceOfferedOnTheCoverRunsThePracticeSetFirst() {
        Activity activity = startChallenge1();
        click(activity, R.id.button_task_practice);

        readCover(activity, 1);
        // Practice words offer no skip button.
        assertEquals(View.GONE, activity.findViewById(R.id.button_task_skip).getVisibility());
        type(activity, "FISH");
        assertTrue(activity.findViewById(R.id.text_task_result_positive).isShown());
        // The 2000 ms lets the feedback after each practice word run out.
        idle(2000);
        type(activity, "BOOK");
        idle(2000);

        // after practice: the scored cover without the practice offer, then the countdown
        assertEquals(View.GONE, activity.findViewById(R.id.button_task_practice).getVisibility());
        readCover(activity, 1);
        countdown(activity);
        assertEquals("ERAZB", text(activity, R.id.text_task_word));

        AnagramChallengeResult result = (AnagramChallengeResult) ((AnagramChallengeActivity) activity).getResult();
        // Both recorded trials are the practice words, FISH and BOOK; the scored word ERAZB is
        // showing but not yet answered, so it has no entry.
        assertEquals(2, result.getTrialResults().size());
        assertTrue(result.getTrialResults().get(0).isPractice());
        assertTrue(result.getTrialResults().get(1).isCorrect());
    }
}
