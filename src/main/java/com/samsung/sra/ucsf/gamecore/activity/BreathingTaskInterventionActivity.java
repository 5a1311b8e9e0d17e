/*
 * Plays the breathing-task video chosen by intervention version and overlays a cycle counter on
 * it. onCreate picks the status bar colour and the video resource, writing the resource id into
 * its own intent before super.onCreate. Tapping the overlay toggles the counter. While playing is
 * true, a Handler refreshes the counter every second and a five-second timer clears it. onPause or
 * a second tap cancels those callbacks and hides the text.
 */
package com.samsung.sra.ucsf.gamecore.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.samsung.sra.ucsf.gamecore.Constants;
import com.samsung.sra.ucsf.gamecore.R;

public class BreathingTaskInterventionActivity extends InterventionVideoActivity {

    /**
     * Set and cleared only by the overlay code here; it marks the counter as shown with its
     * callbacks scheduled.
     */
    private boolean playing;
    private TextView progressText;
    /**
     * One Handler carries both the one-second refresh and the five-second clear, so
     * removeCallbacksAndMessages(null) cancels both.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // A missing extra yields -1 and falls to the default branch, which throws.
        final int interventionVersion =
                getIntent().getIntExtra("com.samsung.sra.ucsf.gamecore.EXTRA_INTERVENTION_VERSION", -1);
        switch (interventionVersion) {
            case Constants.InterventionVersion.EXPERIMENTAL:
                getWindow().setStatusBarColor(ContextCompat.getColor(this,
                        R.color.dhl_breathing_task_status_bar_exp));
                // The resource id goes into this activity's own intent and is in place before
                // super.onCreate runs.
                getIntent().putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_INTERVENTION_VIDEO_RES_ID",
                        R.raw.breathing_task_exp);
                break;
            case Constants.InterventionVersion.CONTROL:
                getWindow().setStatusBarColor(ContextCompat.getColor(this,
                        R.color.dhl_breathing_task_status_bar_ctrl));
                getIntent().putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_INTERVENTION_VIDEO_RES_ID",
                        R.raw.breathing_task_ctrl);
                break;
            default:
                throw new IllegalArgumentException(String.format("Invalid version={'%d'}", interventionVersion));
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops both callbacks while paused; the text is hidden at once, without the fade.
        handler.removeCallbacksAndMessages(null);
        if (playing) {
            playing = false;
            progressText.setVisibility(View.GONE);
        }
    }

    @Override
    void setUpViews() {
        setContentView(R.layout.activity_intervention_breathing);
        progressText = (TextView) findViewById(R.id.text_progress);
        findViewById(R.id.view_overlay).setOnClickListener(view -> onOverlayClick(view));
    }

    private void onOverlayClick(View view) {
        // The first tap shows the counter; a tap while it is showing clears it before the five
        // seconds are up.
        if (!playing) {
            releasePlayer();
        } else {
            clearPlayerOverlay();
        }
    }

    private void releasePlayer() {
        // Guards against a double start, which would schedule a second refresh loop.
        if (playing) {
            return;
        }
        playing = true;
        // Fades the progress text in from alpha 0.
        onSoundOffClick(progressText);

        // refresh the progress text every second, hide it again after five seconds
        handler.post(new Runnable() {
            @SuppressWarnings("Convert2Lambda")
            @Override
            public void run() {
                updateProgress();
                handler.postDelayed(this, 1000);
            }
        });
        handler.postDelayed(() -> clearPlayerOverlay(), 5000);
    }

    private void clearPlayerOverlay() {
        if (!playing) {
            return;
        }
        playing = false;
        // Fades the text out and sets it GONE when the animation ends.
        onSoundOnClick(progressText);

        // Cancels the repeating refresh and, after an early tap, the pending five-second clear.
        handler.removeCallbacksAndMessages(null);
    }

    @SuppressLint("DefaultLocale")
    private void updateProgress() {
        // Position in whole seconds: 45 300 ms gives 45, which lies in the 41 to 59 range, cycle
        // 3, shown as 3/4.
        long sec = player.getCurrentPosition() / 1000L;
        // Boundaries at 22, 41 and 60 seconds split the video into four cycles; anything from 60
        // on stays at 4.
        int cycleNum = sec < 22 ? 1 : (sec < 41 ? 2 : (sec < 60 ? 3 : 4));
        progressText.setText(String.format("%d/%d", cycleNum, 4));
    }

    private static void onSoundOffClick(View view) {
        view.setAlpha(0);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1);
    }

    private static void onSoundOnClick(View view) {
        view.animate().alpha(0).withEndAction(() -> hideView(view));
    }
    private static void hideView(View view) {
        view.setVisibility(View.GONE);
    }

}
