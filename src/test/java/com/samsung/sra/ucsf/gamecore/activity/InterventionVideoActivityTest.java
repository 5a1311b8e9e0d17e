package com.samsung.sra.ucsf.gamecore.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.data.result.TaskEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InterventionVideoActivityTest {

    /** Lets the placeholder raw videos play for three seconds each under Robolectric. */
    static void registerVideos() {
        int[] videos = {R.raw.breathing_task_exp, R.raw.breathing_task_ctrl, R.raw.emotion_labeling_exp,
                R.raw.emotion_labeling_ctrl, R.raw.goal_setting_exp, R.raw.goal_setting_ctrl,
                R.raw.time_distancing_exp, R.raw.time_distancing_ctrl, R.raw.sleep_breathing_task,
                R.raw.sleep_muscle_relax, R.raw.sleep_nature_video};
        for (int video : videos) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://org.callatra.research.bp/" + video),
                    new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
    }

    static List<String> eventNames(List<TaskEvent> events) {
        List<String> names = new ArrayList<>();
        for (TaskEvent event : events) {
            names.add(event.getEventName());
        }
        return names;
    }

    @Test
    public void playsTheRawVideoToTheEndAndReturnsItsEvents() {
        registerVideos();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InterventionVideoActivity.class)
                .putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_INTERVENTION_VIDEO_RES_ID", R.raw.goal_setting_exp);
        InterventionVideoActivity activity = Robolectric.buildActivity(InterventionVideoActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.exo_sound_on).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.exo_sound_off).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ArrayList<TaskEvent> events = shadowOf(activity).getResultIntent()
                .getParcelableArrayListExtra("com.samsung.sra.ucsf.gamecore.EXTRA_TASK_EVENTS");
        assertEquals(Arrays.asList("EVENT_VIDEO_PLAYING", "EVENT_VIDEO_MUTE", "EVENT_VIDEO_ENDED"), eventNames(events));
    }
}
