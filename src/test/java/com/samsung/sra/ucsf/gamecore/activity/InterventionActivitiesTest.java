/*
 * Walks each intervention activity through its screens the way a user does and checks the result
 * it returns. Each test starts the activity with the ChallengePlayer helpers, goes through
 * check-in, cover pages, the video (handed back by watchVideo), any follow-up questions and the
 * closing survey, then reads the result for the expected result code. The second argument of
 * createIntent picks the version: the asserts expect 0 to give EXPERIMENTAL_INTERVENTION and 1 to
 * give INTERVENTION_VERSION_CONTROL. The skip and close tests end the flow early and check the
 * event list instead.
 */
package com.samsung.sra.ucsf.gamecore.activity;

import static com.samsung.sra.ucsf.gamecore.activity.GamecoreTestSupport.answerSurvey;
import static com.samsung.sra.ucsf.gamecore.activity.ChallengePlayer.click;
import static com.samsung.sra.ucsf.gamecore.activity.ChallengePlayer.events;
import static com.samsung.sra.ucsf.gamecore.activity.GamecoreTestSupport.clickTimes;
import static com.samsung.sra.ucsf.gamecore.activity.GamecoreTestSupport.moveSliders;
import static com.samsung.sra.ucsf.gamecore.activity.ChallengePlayer.result;
import static com.samsung.sra.ucsf.gamecore.activity.ChallengePlayer.start;
import static com.samsung.sra.ucsf.gamecore.activity.GamecoreTestSupport.tapOption;
import static com.samsung.sra.ucsf.gamecore.activity.GamecoreTestSupport.typeOption;
import static com.samsung.sra.ucsf.gamecore.activity.GamecoreTestSupport.watchVideo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.data.result.BaseInterventionResult;
import com.samsung.sra.ucsf.gamecore.data.result.InterventionFollowUpOptionResult;
import com.samsung.sra.ucsf.gamecore.data.result.InterventionFollowUpResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InterventionActivitiesTest {

    /**
     * Taken from the Robolectric application so that strings and intents resolve against the same
     * resources the activities use.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before every test, so each video the activities start has a known three-second
        // length and the four-second idle in watchVideo reaches its end.
        GamecoreTestSupport.registerVideos();
    }

    /**
     * Returns the question text of each follow-up in the order the result holds them, so a whole
     * flow can be checked with one list comparison; it is empty when the task asked no follow-ups.
     */
    private List<String> questions(BaseInterventionResult result) {
        List<String> questions = new ArrayList<>();
        for (InterventionFollowUpResult followUp : result.getFollowUpResults()) {
            questions.add(followUp.getQuestion());
        }
        return questions;
    }

    /**
     * Fails unless the follow-up holds exactly one answer, so a stray extra selection is caught
     * here rather than hidden behind reading index 0.
     */
    private static InterventionFollowUpOptionResult onlyAnswer(InterventionFollowUpResult followUp) {
        // Runs before the get, so an empty answer list fails as an assertion and not as an index
        // error.
        assertEquals(1, followUp.getAnswer().size());
        return followUp.getAnswer().get(0);
    }

    @Test
    public void breathing_runsCheckInCoversBreathingVideoAndSurvey() throws Exception {
        BreathingInterventionActivity activity = start(BreathingInterventionActivity.class,
                BreathingInterventionActivity.createIntent(context, 0));
        click(activity, R.id.button_intervention_checkin_next);
        // The breathing flow has three cover pages, unlike the single page of the other
        // interventions.
        clickTimes(activity, R.id.button_intervention_cover_next, 3);
        // Also checks which activity the video step launched, since breathing uses its own video
        // activity.
        assertEquals(BreathingTaskInterventionActivity.class, watchVideo(activity).getClass());
        // Two survey pages yield the four survey results checked below; each slider is set to
        // progress 1, which the first question records as "A little".
        answerSurvey(activity, 2);

        BaseInterventionResult result = result(activity, Activity.RESULT_OK);
        assertEquals("BREATHING_TASK_INTERVENTION", result.getType());
        assertEquals("EXPERIMENTAL_INTERVENTION", result.getInterventionVersion());
        assertEquals(4, result.getSurveyResults().size());
        assertEquals(context.getString(R.string.survey_intervention_question_1), result.getSurveyResults().get(0).getQuestion());
        assertEquals("A little", result.getSurveyResults().get(0).getAnswer());
        // The video events come from the video activity's result and sit between the host's own
        // start and finish events.
        assertEquals(Arrays.asList("EVENT_START", "EVENT_VIDEO_PLAYING", "EVENT_VIDEO_ENDED", "EVENT_FINISH"),
                events(result));
    }

    @Test
    public void emotionLabelingExperimental_asksFourFollowUpsIncludingTheEmotionGrid() throws Exception {
        EmotionLabelingInterventionActivity activity = start(EmotionLabelingInterventionActivity.class,
                EmotionLabelingInterventionActivity.createIntent(context, 0));
        click(activity, R.id.button_intervention_checkin_next);
        click(activity, R.id.button_intervention_cover_next);
        watchVideo(activity);
        // Tapping rows 0 and 1 selects both, which is why the first follow-up is expected to hold
        // two answers.
        tapOption(activity, 0);
        tapOption(activity, 1);
        click(activity, R.id.button_follow_up_next);
        ((ViewGroup) activity.findViewById(R.id.group_follow_up_options)).getChildAt(0).performClick();
        click(activity, R.id.button_follow_up_next);
        // Sets the slider question to progress 1, which is recorded as "Weak".
        moveSliders(activity.findViewById(R.id.question_view_follow_up));
        click(activity, R.id.button_follow_up_next);
        // The row must be tapped before typing, because typeOption writes into the row that is
        // being edited.
        tapOption(activity, 0);
        typeOption(activity, 0, "Go for a run");
        click(activity, R.id.button_follow_up_next);
        answerSurvey(activity, 2);

        BaseInterventionResult result = result(activity, Activity.RESULT_OK);
        assertEquals(Arrays.asList(context.getString(R.string.emotion_labeling_follow_up_1_title),
                context.getString(R.string.emotion_labeling_follow_up_2_title_exp),
                context.getString(R.string.emotion_labeling_follow_up_3_title_exp),
                context.getString(R.string.emotion_labeling_follow_up_4_title_exp)), questions(result));
        assertEquals(2, result.getFollowUpResults().get(0).getAnswer().size());
        assertEquals("Calm: relaxed, at ease", onlyAnswer(result.getFollowUpResults().get(1)).getUserAnswer());
        assertEquals("Weak", onlyAnswer(result.getFollowUpResults().get(2)).getUserAnswer());
        assertEquals("Go for a run", onlyAnswer(result.getFollowUpResults().get(3)).getUserAnswer());
        // The typed text is kept as the user answer while the chosen row's own text is kept as the
        // hint answer.
        assertEquals("Taking a few deep breaths", onlyAnswer(result.getFollowUpResults().get(3)).getHintAnswer());
        assertEquals(4, result.getSurveyResults().size());
    }

    @Test
    public void emotionLabelingControl_goesFromTheFirstFollowUpToItsOwnQuestionsWithoutTheGrid() throws Exception {
        EmotionLabelingInterventionActivity activity = start(EmotionLabelingInterventionActivity.class,
                EmotionLabelingInterventionActivity.createIntent(context, 1));
        click(activity, R.id.button_intervention_checkin_next);
        click(activity, R.id.button_intervention_cover_next);
        watchVideo(activity);
        // Row 3 of the first follow-up is recorded as "None of these" in the control version.
        tapOption(activity, 3);
        click(activity, R.id.button_follow_up_next);
        // In the control version the emotion grid is never shown, so its view is absent after the
        // first follow-up.
        assertNull(activity.findViewById(R.id.group_follow_up_options));
        moveSliders(activity.findViewById(R.id.question_view_follow_up));
        click(activity, R.id.button_follow_up_next);
        // Row 1 is tapped and then typed into, the same select-then-edit order the experimental
        // test uses.
        tapOption(activity, 1);
        typeOption(activity, 1, "Call my sister");
        click(activity, R.id.button_follow_up_next);
        answerSurvey(activity, 2);

        BaseInterventionResult result = result(activity, Activity.RESULT_OK);
        assertEquals("INTERVENTION_VERSION_CONTROL", result.getInterventionVersion());
        // Only three follow-ups in the control version, against four in the experimental one.
        assertEquals(Arrays.asList(context.getString(R.string.emotion_labeling_follow_up_1_title),
                context.getString(R.string.emotion_labeling_follow_up_2_title_ctrl),
                context.getString(R.string.emotion_labeling_follow_up_3_title_ctrl)), questions(result));
        assertEquals("None of these", onlyAnswer(result.getFollowUpResults().get(0)).getUserAnswer());
    }

    @Test
    public void goalSetting_recordsTheGoalTheUserWritesInAnOption() throws Exception {
        GoalSettingInterventionActivity activity = start(GoalSettingInterventionActivity.class,
                GoalSettingInterventionActivity.createIntent(context, 0));
        click(activity, R.id.button_intervention_checkin_next);
        click(activity, R.id.button_intervention_cover_next);
        watchVideo(activity);
        // The subtitle is checked while the follow-up screen is shown, before any option is
        // chosen.
        assertEquals(context.getString(R.string.goal_setting_follow_up_subtitle_exp),
                ((TextView) activity.findViewById(R.id.text_follow_up_subtitle)).getText().toString());
        // Row 3 is the open goal: its typed text becomes the user answer and "My own goal" the
        // hint.
        tapOption(activity, 3);
        typeOption(activity, 3, "Cook at home");
        click(activity, R.id.button_follow_up_next);
        answerSurvey(activity, 2);

        BaseInterventionResult result = result(activity, Activity.RESULT_OK);
        assertEquals("TASK_NAME_GOAL_SETTING_INTERVENTION", result.getType());
        InterventionFollowUpResult goal = result.getFollowUpResults().get(0);
        assertEquals(context.getString(R.string.goal_setting_follow_up_title_exp), goal.getQuestion());
        assertEquals("Cook at home", onlyAnswer(goal).getUserAnswer());
        assertEquals("My own goal", onlyAnswer(goal).getHintAnswer());
        assertEquals(4, result.getSurveyResults().size());
    }

    @Test
    public void timeDistancing_runsIntroVideoQuestionAndList() throws Exception {
        TimeDistancingInterventionActivity activity = start(TimeDistancingInterventionActivity.class,
                TimeDistancingInterventionActivity.createIntent(context, 1));
        click(activity, R.id.button_intervention_checkin_next);
        click(activity, R.id.button_intervention_cover_next);
        // Time distancing has an extra intro page after the cover, with its own next button,
        // before the video starts.
        click(activity, R.id.button_intervention_next);
        watchVideo(activity);
        // The slider question comes before the list question here, the reverse of the emotion
        // labeling order.
        moveSliders(activity.findViewById(R.id.question_view_follow_up));
        click(activity, R.id.button_follow_up_next);
        // Selecting rows 0 and 2 gives the second follow-up two answers.
        tapOption(activity, 0);
        tapOption(activity, 2);
        click(activity, R.id.button_follow_up_next);
        answerSurvey(activity, 2);

        BaseInterventionResult result = result(activity, Activity.RESULT_OK);
        assertEquals("TASK_NAME_TIME_DISTANCING_INTERVENTION", result.getType());
        assertEquals("INTERVENTION_VERSION_CONTROL", result.getInterventionVersion());
        assertEquals(Arrays.asList(context.getString(R.string.time_distancing_follow_up_1_title),
                context.getString(R.string.time_distancing_follow_up_2_title)), questions(result));
        assertEquals(2, result.getFollowUpResults().get(1).getAnswer().size());
    }

    @Test
    public void skipOnTheCheckIn_endsTheTaskAsOkWithASkipEvent() {
        GoalSettingInterventionActivity activity = start(GoalSettingInterventionActivity.class,
                GoalSettingInterventionActivity.createIntent(context, 1));
        // Skipping on the check-in still ends with RESULT_OK, but no follow-up is reached.
        click(activity, R.id.button_intervention_checkin_skip);

        BaseInterventionResult result = result(activity, Activity.RESULT_OK);
        assertEquals(Arrays.asList("EVENT_START", "EVENT_SKIP_TASK"), events(result));
        assertTrue(result.getFollowUpResults().isEmpty());
    }

    @Test
    public void closeConfirmed_endsTheTaskAsCanceledByClose() {
        TimeDistancingInterventionActivity activity = start(TimeDistancingInterventionActivity.class,
                TimeDistancingInterventionActivity.createIntent(context, 0));
        click(activity, R.id.button_intervention_checkin_next);
        // The close button in the header only opens the exit dialog; the task does not end until
        // confirmExit presses its positive button.
        click(activity, R.id.view_header_button_close);
        GamecoreTestSupport.confirmExit();

        // Confirming the exit ends with RESULT_CANCELED, and the result marks the close as the
        // cause.
        BaseInterventionResult result = result(activity, Activity.RESULT_CANCELED);
        assertTrue(result.isCanceledByClose());
        assertEquals(Arrays.asList("EVENT_START", "EVENT_CANCEL"), events(result));
    }
}
