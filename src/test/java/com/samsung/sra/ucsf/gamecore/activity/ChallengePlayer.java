package com.samsung.sra.ucsf.gamecore.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.data.result.BaseResult;
import com.samsung.sra.ucsf.gamecore.fragment.CountdownFragment;
import com.samsung.sra.ucsf.gamecore.widget.seekbar.SeekBar;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a challenge through its own screens, as a user would, for the tests of this package.
 */
public final class ChallengePlayer {

    private static ActivityController<? extends Activity> controller;
    private static Activity current;

    private ChallengePlayer() {
    }

    /**
     * Starts the activity with animation frames drawn only as the clock is moved on, so that the
     * timer animations take their own time.
     */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ShadowChoreographer.setPaused(true);
        controller = Robolectric.buildActivity(type, intent).setup();
        current = controller.get();
        idle(100);
        return type.cast(current);
    }

    static void pauseAndResume() {
        controller.pause();
        idle(100);
        controller.resume();
        idle(100);
    }

    /** Builds the screen again from its saved state, as after a configuration change. */
    static Activity recreate() {
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(current.getClass(), current.getIntent()).setup(state);
        current = controller.get();
        idle(100);
        return current;
    }

    /** Lets the given time pass, in steps of 50 ms. */
    static void idle(long millis) {
        for (long t = 0; t <= millis; t += 50) {
            awaitTimerAnimation();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Lets a timer animation that is still loading, on its own thread, load with the clock stopped. */
    private static void awaitTimerAnimation() {
        LottieAnimationView timer = current.findViewById(R.id.anim_task_timer);
        for (int i = 0; timer != null && timer.getComposition() == null && i < 1000; i++) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void click(View root, int id) {
        View view = root.findViewById(id);
        assertTrue("not shown: " + root.getResources().getResourceEntryName(id), view.isShown() && view.isEnabled());
        view.performClick();
        idle(100);
    }

    public static void click(Activity activity, int id) {
        click(activity.getWindow().getDecorView(), id);
    }

    static Fragment screen(Activity activity) {
        return ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Pages through a cover of the given number of pages and leaves it by its next button. */
    public static void readCover(Activity activity, int pages) {
        for (int i = 0; i < pages; i++) {
            assertEquals("CoverFragment", screen(activity).getTag());
            click(activity, R.id.button_task_cover_next);
        }
    }

    public static void countdown(Activity activity) {
        assertTrue(screen(activity) instanceof CountdownFragment);
        idle(3100);
    }

    /** Sets each slider of the survey to the given position, then presses next. */
    public static void answerSurvey(Activity activity, int... positions) {
        List<SeekBar> bars = new ArrayList<>();
        collect(screen(activity).getView(), bars);
        assertEquals(positions.length, bars.size());
        for (int i = 0; i < positions.length; i++) {
            bars.get(i).setProgress(positions[i]);
        }
        click(activity, R.id.button_task_survey_next);
    }

    private static void collect(View view, List<SeekBar> bars) {
        if (view instanceof SeekBar) {
            bars.add((SeekBar) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), bars);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static <R extends BaseResult> R result(Activity activity, int resultCode) {
        assertTrue(activity.isFinishing());
        assertEquals(resultCode, shadowOf(activity).getResultCode());
        return (R) shadowOf(activity).getResultIntent()
                .getParcelableExtra("com.samsung.sra.ucsf.gamecore.EXTRA_TASK_RESULT");
    }

    static List<String> events(BaseResult result) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < result.getEventList().size(); i++) {
            names.add(result.getEventList().get(i).getEventName());
        }
        return names;
    }
}
