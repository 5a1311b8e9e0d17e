/*
 * Plays one raw video in the video activity until it ends and checks the events it hands back. The
 * video is given by resource id in the intent extra, and registerVideos gives it a three-second
 * length, so idling four seconds takes playback past its end.
 */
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InterventionVideoActivityTest {

    @Test
    public void playsTheRawVideoToTheEndAndReturnsItsEvents() {
        GamecoreTestSupport.registerVideos();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InterventionVideoActivity.class)
                .putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_INTERVENTION_VIDEO_RES_ID", R.raw.goal_setting_exp);
        InterventionVideoActivity activity = Robolectric.buildActivity(InterventionVideoActivity.class, intent).setup().get();
        // Lets the player prepare and start before the mute button is pressed, so
        // EVENT_VIDEO_PLAYING comes first.
        shadowOf(Looper.getMainLooper()).idle();

        // Pressing sound-on mutes the video: the sound-off control becomes visible and a mute
        // event is recorded.
        activity.findViewById(R.id.exo_sound_on).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.exo_sound_off).getVisibility());
        // Four seconds exceeds the registered three-second length, so the video ends and the
        // activity finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<String> events = new ArrayList<>();
        // Events are read back in the order the activity stored them, so the list below also
        // checks their order.
        for (TaskEvent event : shadowOf(activity).getResultIntent().<TaskEvent>getParcelableArrayListExtra(
                "com.samsung.sra.ucsf.gamecore.EXTRA_TASK_EVENTS")) {
            events.add(event.getEventName());
        }
        assertEquals(Arrays.asList("EVENT_VIDEO_PLAYING", "EVENT_VIDEO_MUTE", "EVENT_VIDEO_ENDED"), events);
    }
}
