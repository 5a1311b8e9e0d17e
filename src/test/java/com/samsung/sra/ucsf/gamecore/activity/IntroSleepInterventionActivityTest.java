/*
 * Runs the intro sleep intervention, which asks for bedtime and wake time, asks a question, shows
 * a recap and then lets the user set a sleep schedule on a dial. The first test answers everything
 * by hand; the other two use the createIntent overload that takes the times directly, which skips
 * the time questions and rejects minutes of 60. Times are read back from the result as hour and
 * minute pairs.
 */
package com.samsung.sra.ucsf.gamecore.activity;

import static com.samsung.sra.ucsf.gamecore.activity.ChallengePlayer.click;
import static com.samsung.sra.ucsf.gamecore.activity.GamecoreTestSupport.clickTimes;
import static com.samsung.sra.ucsf.gamecore.activity.ChallengePlayer.result;
import static com.samsung.sra.ucsf.gamecore.activity.GamecoreTestSupport.tapOption;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.data.result.IntroSleepInterventionResult;
import com.samsung.sra.ucsf.gamecore.data.result.IntroTimeResult;
import com.samsung.sra.ucsf.gamecore.widget.CustomTimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IntroSleepInterventionActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test so the shown times use the 24-hour form that the expected strings,
     * such as "Bedtime 22:30", are written in.
     */
    @Before
    public void useTwentyFourHourClock() {
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
    }

    /**
     * Shortcut so the tests pass only the intent; the activity class is always
     * IntroSleepInterventionActivity.
     */
    private static IntroSleepInterventionActivity start(Intent intent) {
        return ChallengePlayer.start(IntroSleepInterventionActivity.class, intent);
    }

    /** Turns the hour and minute wheels as a user does, then presses Next. */
    private static void answerTime(Activity activity, int hour, int minute) {
        CustomTimePicker picker = activity.findViewById(R.id.time_picker_follow_up_time);
        picker.setHour(hour);
        picker.setMinute(minute);
        // The second child of the picker is taken as the minute wheel.
        NumberPicker minuteWheel = (NumberPicker) picker.getChildAt(1);
        // Calls the picker's own change callback for the minute wheel, as a turned wheel would,
        // with the new minute as the current wheel value.
        picker.onValueChange(minuteWheel, 12, minuteWheel.getValue());
        click(activity, R.id.button_follow_up_next);
    }

    /** Drags a thumb of the schedule dial from one 5-minute position to another. */
    private static void drag(View dial, int fromPosition, int toPosition) {
        // The touch circle is inset 12 dp from the dial's edge, scaled by screen density to
        // pixels.
        float radius = Math.min(dial.getWidth(), dial.getHeight()) / 2f - 12 * dial.getResources().getDisplayMetrics().density;
        float[][] points = new float[2][];
        int[] positions = {fromPosition, toPosition};
        for (int i = 0; i < 2; i++) {
            // The dial has 288 five-minute positions, one full turn per day; subtracting 90
            // degrees puts position 0 at the top. Position 90 is 450 minutes, or 07:30, and
            // position 84 is 420 minutes, or 07:00.
            double angle = Math.toRadians(360.0 * positions[i] / 288 - 90);
            points[i] = new float[]{dial.getWidth() / 2f + (float) (radius * Math.cos(angle)),
                    dial.getHeight() / 2f + (float) (radius * Math.sin(angle))};
        }
        // Down at the first point, a move to the second and up there, so the dial sees one
        // complete drag.
        dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, points[0][0], points[0][1], 0));
        dial.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, points[1][0], points[1][1], 0));
        dial.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, points[1][0], points[1][1], 0));
        ChallengePlayer.idle(100);
    }

    /**
     * Joins every recap line with a newline; each child of the holder must be a TextView or the
     * cast fails.
     */
    private static String recapText(Activity activity) {
        StringBuilder text = new StringBuilder();
        ViewGroup holder = activity.findViewById(R.id.layout_recap_holder);
        for (int i = 0; i < holder.getChildCount(); i++) {
            text.append(((TextView) holder.getChildAt(i)).getText()).append('\n');
        }
        return text.toString();
    }

    /**
     * Compares hour and minute as one string so a failure shows both; minutes are not padded, so
     * 7:00 reads as "7:0".
     */
    private static void assertTime(int hour, int minutes, IntroTimeResult time) {
        assertEquals(hour + ":" + minutes, time.getHour() + ":" + time.getMinutes());
    }

    @Test
    public void day7_asksTimesAndAQuestionThenPlansTheSchedule() {
        IntroSleepInterventionActivity activity = start(IntroSleepInterventionActivity.createIntent(context, 0));
        click(activity, R.id.button_intervention_checkin_next);
        // Bedtime first, then wake time; these raw answers are what the result reports as bedtime
        // and wake time.
        answerTime(activity, 22, 30);
        answerTime(activity, 6, 30);
        // Row 2 is the "Screens" answer that the recap and the survey result later show.
        tapOption(activity, 2);
        click(activity, R.id.button_follow_up_next);
        // Going back from the recap and forward again checks that the answer survives the round
        // trip.
        click(activity, R.id.button_recap_back);
        click(activity, R.id.button_follow_up_next);
        assertTrue(recapText(activity), recapText(activity).contains("What keeps you up most often: screens."));
        click(activity, R.id.button_recap_next);
        // Day 7 has five cover pages before the schedule, one more than the day 16 flow.
        clickTimes(activity, R.id.button_intervention_cover_next, 5);

        // Version 0 starts from the answered times with one more hour of sleep: 22:30 to 7:30.
        assertEquals("Wake time 07:30", ((TextView) activity.findViewById(R.id.text_time_schedule_wake_time)).getText().toString());
        // Drags the wake thumb from 07:30 back to 07:00, which the scheduled wake time then
        // records; bedtime stays at 22:30.
        drag(activity.findViewById(R.id.slider_time_schedule), 90, 84);
        assertEquals("Bedtime 22:30", ((TextView) activity.findViewById(R.id.text_time_schedule_bed_time)).getText().toString());
        click(activity, R.id.button_time_schedule_next);
        // The recap is expected to name 22:00, half an hour before the 22:30 bedtime.
        assertTrue(recapText(activity), recapText(activity).contains("Start winding down at 22:00."));
        click(activity, R.id.button_recap_next);
        click(activity, R.id.button_reminders_next);

        IntroSleepInterventionResult result = result(activity, Activity.RESULT_OK);
        assertEquals("INTRO_SLEEP_INTERVENTION", result.getType());
        assertEquals("EXPERIMENTAL_INTERVENTION", result.getInterventionVersion());
        assertTime(22, 30, result.getBedtimeResult());
        assertTime(6, 30, result.getWakeTimeResult());
        // The question answer is stored as the first survey result, not as a follow-up.
        assertEquals("Screens", result.getSurveyResults().get(0).getAnswer());
        assertTime(22, 30, result.getScheduledBedtimeResult());
        assertTime(7, 0, result.getScheduledWakeTimeResult());
    }

    @Test
    public void day16_startsTheScheduleFromTheGivenTimesAndWrapsMidnightToZero() {
        // Passes version 0, bedtime 15:00 and wake time 23:00 directly, so no time questions are
        // shown.
        IntroSleepInterventionActivity activity = start(IntroSleepInterventionActivity.createIntent(context, 0, 15, 0, 23, 0));
        click(activity, R.id.button_intervention_checkin_next);
        // Straight from check-in to four cover pages and the schedule, which is accepted
        // unchanged.
        clickTimes(activity, R.id.button_intervention_cover_next, 4);
        click(activity, R.id.button_time_schedule_next);
        click(activity, R.id.button_recap_next);
        click(activity, R.id.button_reminders_next);

        IntroSleepInterventionResult result = result(activity, Activity.RESULT_OK);
        assertTime(15, 0, result.getScheduledBedtimeResult());
        // 8 hours in bed plus one, from 15:00, ends at midnight.
        assertTime(0, 0, result.getScheduledWakeTimeResult());
    }

    @Test
    public void day16_rejectsMinutesOutsideTheHour() {
        // A minute of 60 is refused in either the bedtime or the wake time position, checked on
        // the control version.
        assertThrows(IllegalArgumentException.class, () -> IntroSleepInterventionActivity.createIntent(context, 1, 22, 60, 7, 0));
        assertThrows(IllegalArgumentException.class, () -> IntroSleepInterventionActivity.createIntent(context, 1, 22, 0, 7, 60));
    }
}
