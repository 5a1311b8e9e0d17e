package com.samsung.sra.ucsf.gamecore.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.widget.seekbar.SeekBar;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** Drives the intervention screens the way a user does. */
public final class GamecoreTestSupport {

    private GamecoreTestSupport() {
    }

    /** Lets the placeholder raw videos play for three seconds each. */
    public static void registerVideos() {
        int[] videos = {R.raw.breathing_task_exp, R.raw.breathing_task_ctrl, R.raw.emotion_labeling_exp,
                R.raw.emotion_labeling_ctrl, R.raw.goal_setting_exp, R.raw.goal_setting_ctrl,
                R.raw.time_distancing_exp, R.raw.time_distancing_ctrl, R.raw.sleep_breathing_task,
                R.raw.sleep_muscle_relax, R.raw.sleep_nature_video};
        for (int video : videos) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://org.callatra.research.bp/" + video),
                    new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
    }

    public static void clickTimes(Activity activity, int id, int times) {
        for (int i = 0; i < times; i++) {
            ChallengePlayer.click(activity, id);
        }
    }

    /**
     * Runs the video activity the parent started with request code 300 until the video ends, and
     * hands its result back to the parent. Returns the video activity.
     */
    @SuppressWarnings("unchecked")
    public static Activity watchVideo(Activity parent) throws ClassNotFoundException {
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        assertEquals(300, started.requestCode);
        Class<? extends Activity> videoClass =
                (Class<? extends Activity>) Class.forName(started.intent.getComponent().getClassName());
        Activity video = Robolectric.buildActivity(videoClass, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        shadowOf(parent).receiveResult(started.intent, shadowOf(video).getResultCode(), shadowOf(video).getResultIntent());
        ChallengePlayer.idle(100);
        return video;
    }

    /** Moves each slider on the shown survey pages to its second answer and goes on, page by page. */
    public static void answerSurvey(Activity activity, int pages) {
        for (int page = 0; page < pages; page++) {
            moveSliders(activity.findViewById(R.id.view_pager_task_survey));
            ChallengePlayer.click(activity, R.id.button_task_survey_next);
        }
    }

    static void moveSliders(View view) {
        if (view instanceof SeekBar) {
            ((SeekBar) view).setProgress(1);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                moveSliders(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    static void tapOption(Activity activity, int index) {
        RecyclerView list = activity.findViewById(R.id.recycler_view_follow_up);
        list.getChildAt(index).performClick();
        ChallengePlayer.idle(100);
    }

    /** Types into the option row that is being edited. */
    static void typeOption(Activity activity, int index, String text) {
        RecyclerView list = activity.findViewById(R.id.recycler_view_follow_up);
        ((EditText) list.getChildAt(index).findViewById(R.id.edit_text_item_description)).setText(text);
        ChallengePlayer.idle(100);
    }

    /** Presses the positive button of the exit dialog that is shown. */
    static void confirmExit() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ChallengePlayer.idle(100);
    }

}
