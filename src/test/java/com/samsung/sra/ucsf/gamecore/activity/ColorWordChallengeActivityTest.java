/*
 * Plays the colour-word challenge's CHALLENGE_1 set through its screens, answering with the colour
 * buttons. The first test checks scoring, the answer time limit and the survey in the scored run;
 * the second starts the practice run and checks that a pause during the feedback keeps the answer
 * recorded once and moves on to the next word.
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

import com.samsung.sra.ucsf.gamecore.data.result.ColorWordChallengeResult;
import com.samsung.sra.ucsf.gamecore.data.set.ColorWordChallengeSet;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ColorWordChallengeActivityTest {

    /**
     * Recorded answers are the button's position counted from 1, so BUTTONS[2] is stored as 3 and
     * a missing answer as -1.
     */
    private static final int[] BUTTONS = {R.id.button_task_color_1, R.id.button_task_color_2,
            R.id.button_task_color_3, R.id.button_task_color_4};

    @Test
    public void answersByInkColourWithATimeLimit() {
        Activity activity = start(ColorWordChallengeActivity.class, ColorWordChallengeActivity.createIntent(
                RuntimeEnvironment.getApplication(), false, ColorWordChallengeSet.Data.CHALLENGE_1));
        click(activity, R.id.button_task_start);
        readCover(activity, 3);
        countdown(activity);

        // GREEN in green ink, then RED in green ink answered by the word
        assertEquals("GREEN", text(activity, R.id.text_task_word));
        assertEquals(0xFF388E3C, ((TextView) activity.findViewById(R.id.text_task_word)).getCurrentTextColor());
        // The third button is the right answer for the first word and is recorded as 3.
        click(activity, BUTTONS[2]);
        click(activity, BUTTONS[0]);
        // no answer within the limit
        idle(3100);
        // After the limit the third word counts as skipped, with answer -1; the last three words
        // are then answered right.
        click(activity, BUTTONS[0]);
        click(activity, BUTTONS[0]);
        click(activity, BUTTONS[3]);

        // Positions 0 and 4; position 0 reads back as "Very easy".
        answerSurvey(activity, 0, 4);
        ColorWordChallengeResult result = result(activity, Activity.RESULT_OK);
        assertEquals(6, result.getTrialResults().size());
        assertEquals(3, result.getTrialResults().get(0).getAnswer());
        assertEquals(1, result.getTrialResults().get(1).getAnswer());
        assertEquals(-1, result.getTrialResults().get(2).getAnswer());
        // The hits are the first word and the last three, the miss is RED answered by its word,
        // and the skip is the word that timed out.
        assertEquals(4, result.getNumberOfHits());
        assertEquals(1, result.getNumberOfMisses());
        assertEquals(1, result.getNumberOfSkips());
        assertEquals("Very easy", result.getSurveyResults().get(0).getAnswer());
        assertEquals("EVENT_FINISH", events(result).get(events(result).size() - 1));
    }

    @Test
    public void practiceAnswerSurvivesAPauseDuringItsFeedback() {
        Activity activity = start(ColorWordChallengeActivity.class, ColorWordChallengeActivity.createIntent(
                RuntimeEnvironment.getApplication(), true, ColorWordChallengeSet.Data.CHALLENGE_1));
        click(activity, R.id.button_task_start);
        // The practice run's cover has two pages, one fewer than the scored run's.
        readCover(activity, 2);

        // RED in red ink, answered right, then paused while "Correct!" shows
        click(activity, BUTTONS[0]);
        assertTrue(activity.findViewById(R.id.text_task_result_positive).isShown());
        pauseAndResume();

        ColorWordChallengeResult result = (ColorWordChallengeResult) ((ColorWordChallengeActivity) activity).getResult();
        // Exactly one practice trial, with answer 1, and the next word BLUE on screen: the pause
        // neither lost nor repeated the answer.
        assertEquals(1, result.getTrialResults().size());
        assertTrue(result.getTrialResults().get(0).isPractice());
        assertEquals(1, result.getTrialResults().get(0).getAnswer());
        assertEquals("BLUE", text(activity, R.id.text_task_word));
    }
}
