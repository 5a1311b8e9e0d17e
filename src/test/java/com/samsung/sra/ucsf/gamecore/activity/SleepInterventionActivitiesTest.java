/*
 * Runs each sleep-intervention activity from check-in to the closing tip and checks what it
 * returns. The flows differ: some have cover pages, a video screen and longer surveys, and the
 * result type, version and survey count change with them. Results are read both as typed objects
 * and as Gson JSON, because some fields are only checked under their serialized names. Videos are
 * registered before every test so the video screens can play. One test checks that a day with no
 * tip stops the flow with an exception.
 */
package com.samsung.sra.ucsf.gamecore.activity;

import static com.samsung.sra.ucsf.gamecore.activity.GamecoreTestSupport.answerSurvey;
import static com.samsung.sra.ucsf.gamecore.activity.ChallengePlayer.click;
import static com.samsung.sra.ucsf.gamecore.activity.ChallengePlayer.events;
import static com.samsung.sra.ucsf.gamecore.activity.GamecoreTestSupport.clickTimes;
import static com.samsung.sra.ucsf.gamecore.activity.ChallengePlayer.result;
import static com.samsung.sra.ucsf.gamecore.activity.ChallengePlayer.start;
import static com.samsung.sra.ucsf.gamecore.activity.GamecoreTestSupport.watchVideo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.data.result.BaseSleepInterventionResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SleepInterventionActivitiesTest {

    /**
     * The application Robolectric created for the test. It resolves tip-title strings and builds
     * the intents.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // This must run before each test. Otherwise the video steps have nothing registered to
        // play.
        GamecoreTestSupport.registerVideos();
    }

    /** Reads the sleep tip shown, presses its Next and returns the result as the caller stores it (JSON). */
    private JsonObject finishWithTip(Activity activity, int tipTitle) {
        // The tip title is compared against the string resource for the expected day, so a wrong
        // day count shows up here.
        assertEquals(context.getString(tipTitle), ((TextView) activity.findViewById(R.id.text_tip_title)).getText().toString());
        click(activity, R.id.button_tip_next);
        // Gson serializes the result's fields by name. Tests can then read "dayCount" and the
        // other fields as the caller stores them, even where the typed result has no getter.
        return new Gson().toJsonTree(result(activity, Activity.RESULT_OK)).getAsJsonObject();
    }

    @Test
    public void extension_asksThreeQuestionsThenShowsTheTipOfTheDay() {
        ExtensionSleepInterventionActivity activity = start(ExtensionSleepInterventionActivity.class,
                ExtensionSleepInterventionActivity.createIntent(context, 8));
        click(activity, R.id.button_intervention_checkin_next);
        // The extension flow has no cover pages or video, so the survey follows check-in directly.
        answerSurvey(activity, 1);

        JsonObject json = finishWithTip(activity, R.string.sleep_tip_title_day_8);
        BaseSleepInterventionResult result = result(activity, Activity.RESULT_OK);
        assertEquals("EXTENSION_SLEEP_INTERVENTION", result.getType());
        assertEquals("EXPERIMENTAL_INTERVENTION", result.getInterventionVersion());
        assertEquals(8, json.get("dayCount").getAsInt());
        // Three survey answers, compared with seven in the breathing and muscle-relaxation flows.
        assertEquals(3, result.getSurveyResults().size());
        // Without a video, only the start and finish events are logged.
        assertEquals(Arrays.asList("EVENT_START", "EVENT_FINISH"), events(result));
    }

    @Test
    public void breathing_runsCoversTheBreathingVideoSevenQuestionsAndTheTip() throws Exception {
        BreathingSleepInterventionActivity activity = start(BreathingSleepInterventionActivity.class,
                BreathingSleepInterventionActivity.createIntent(context, 9));
        click(activity, R.id.button_intervention_checkin_next);
        // Three cover pages are paged through before the video.
        clickTimes(activity, R.id.button_intervention_cover_next, 3);
        // watchVideo returns the activity that plays the video, so its class shows which exercise
        // was launched.
        assertEquals(BreathingTaskSleepInterventionActivity.class, watchVideo(activity).getClass());
        answerSurvey(activity, 3);

        JsonObject json = finishWithTip(activity, R.string.sleep_tip_title_day_9);
        BaseSleepInterventionResult result = result(activity, Activity.RESULT_OK);
        assertEquals("BREATHING_TASK_SLEEP_INTERVENTION", result.getType());
        assertEquals(9, json.get("dayCount").getAsInt());
        assertEquals(7, result.getSurveyResults().size());
        // The video screen adds its playing and ended events between start and finish, in that
        // order.
        assertEquals(Arrays.asList("EVENT_START", "EVENT_VIDEO_PLAYING", "EVENT_VIDEO_ENDED", "EVENT_FINISH"),
                events(result));
    }

    @Test
    public void muscleRelax_runsCoversTheVideoQuestionsAndTheTip() throws Exception {
        MuscleRelaxSleepInterventionActivity activity = start(MuscleRelaxSleepInterventionActivity.class,
                MuscleRelaxSleepInterventionActivity.createIntent(context, 16));
        click(activity, R.id.button_intervention_checkin_next);
        clickTimes(activity, R.id.button_intervention_cover_next, 3);
        watchVideo(activity);
        answerSurvey(activity, 3);

        JsonObject json = finishWithTip(activity, R.string.sleep_tip_title_day_16);
        assertEquals("MUSCLE_RELAX_TASK_SLEEP_INTERVENTION", json.get("type").getAsString());
        // The serialized version value here differs from the extension flow's
        // EXPERIMENTAL_INTERVENTION.
        assertEquals("INTERVENTION_VERSION_CONTROL", json.get("interventionVersion").getAsString());
        assertEquals(7, json.getAsJsonArray("surveyResults").size());
    }

    @Test
    public void natureVideo_playsInLandscapeThenAsksAndShowsTheTip() throws Exception {
        NatureVideoSleepInterventionActivity activity = start(NatureVideoSleepInterventionActivity.class,
                NatureVideoSleepInterventionActivity.createIntent(context, 21));
        click(activity, R.id.button_intervention_checkin_next);
        // The nature-video flow has one cover page, not three.
        click(activity, R.id.button_intervention_cover_next);
        // The video activity asks for landscape orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, watchVideo(activity).getRequestedOrientation());
        answerSurvey(activity, 3);

        JsonObject json = finishWithTip(activity, R.string.sleep_tip_title_day_21);
        assertEquals("NATURE_VIDEO_TASK_SLEEP_INTERVENTION", json.get("type").getAsString());
        assertEquals(21, json.get("dayCount").getAsInt());
    }

    @Test
    public void sleepTip_existsOnlyForDays7To12And16To21() {
        ExtensionSleepInterventionActivity activity = start(ExtensionSleepInterventionActivity.class,
                ExtensionSleepInterventionActivity.createIntent(context, 13));
        // Day 13 falls between 12 and 16, so there is no tip for it.
        click(activity, R.id.button_intervention_checkin_next);

        // The failure surfaces only when the last survey answer moves the flow on to the tip. That
        // is why the exception is expected from answerSurvey and not from start.
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class, () -> answerSurvey(activity, 1));
        // The message format quotes the rejected day inside braces.
        assertEquals("Invalid dayCount={'13'}", error.getMessage());
    }
}
