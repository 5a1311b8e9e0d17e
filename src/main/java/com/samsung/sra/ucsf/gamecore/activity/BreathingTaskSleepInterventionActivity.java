/*
 * Plays the sleep breathing-task video with a tappable overlay that briefly shows an eight-step
 * progress label. A tap while idle fades the label in, starts a one-second Handler loop that
 * recomputes the step from the player position, and schedules a fade-out after five seconds. A tap
 * while the label is shown fades it out at once. All timed work shares one Handler, so clearing
 * its queue stops both the ticker and the timeout.
 */
package com.samsung.sra.ucsf.gamecore.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.samsung.sra.ucsf.gamecore.R;

public class BreathingTaskSleepInterventionActivity extends InterventionVideoActivity {

    /**
     * True from an idle overlay tap until the label is hidden again; releasePlayer and
     * clearPlayerOverlay check it, so repeated calls do nothing.
     */
    private boolean running;

    private TextView progressText;

    private final Handler handler = new Handler();


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.dhl_breathing_task_sleep_status_bar));
        // The extra is put on the intent before super.onCreate, so it is already there when the
        // parent's onCreate runs.
        getIntent().putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_INTERVENTION_VIDEO_RES_ID", R.raw.sleep_breathing_task);
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops any pending tick and five-second timeout; the label is then set GONE directly,
        // with no fade.
        handler.removeCallbacksAndMessages(null);
        if (running) {
            running = false;
            progressText.setVisibility(View.GONE);
        }
    }

    @Override
    void setUpViews() {
        setContentView(R.layout.activity_intervention_breathing);
        progressText = findViewById(R.id.text_progress);
        findViewById(R.id.view_overlay).setOnClickListener(this::onOverlayClick);
    }

    private void onOverlayClick(View view) {
        if (!running) releasePlayer();
        else clearPlayerOverlay();
    }

    private void releasePlayer() {
        if (running) return;
        running = true;
        onSoundOffClick(progressText);
        // Self-reposting runnable: it updates the label now and then every 1000 ms until the
        // handler queue is cleared.
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateProgress();
                handler.postDelayed(this, 1000);
            }
        });
        // Hides the label five seconds after the tap unless a second tap or onPause clears the
        // queue first.
        handler.postDelayed(() -> clearPlayerOverlay(), 5000);
    }

    private void clearPlayerOverlay() {
        if (!running) return;
        running = false;
        onSoundOnClick(progressText);
        // Passing null removes both the repeating tick and the pending five-second timeout.
        handler.removeCallbacksAndMessages(null);
    }


    // Maps the playback position (in seconds) to one of eight progress steps.
    @SuppressLint("DefaultLocale")
    private void updateProgress() {
        int progressPos;
        // Integer division truncates, e.g. 41999 ms gives 41, which is not below 41, so the label
        // reads 3/8.
        long playerPos = player.getCurrentPosition() / 1000;

        if (playerPos < 22) progressPos = 1;
        else if (playerPos < 41) progressPos = 2;
        else if (playerPos < 60) progressPos = 3;
        else if (playerPos < 79) progressPos = 4;
        else if (playerPos < 98) progressPos = 5;
        else if (playerPos < 117) progressPos = 6;
        else if (playerPos < 134) progressPos = 7;
        else progressPos = 8;

        progressText.setText(String.format("%d/%d", progressPos, 8));
    }

    private static void onSoundOffClick(View view) {
        // Starting from fully transparent makes the view fade in even if an earlier fade-out was
        // cut short.
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f);
    }

    private static void onSoundOnClick(View view) {
        // The view becomes GONE only after the fade ends, so it stays visible while fading.
        view.animate().alpha(0f)
                .withEndAction(() -> hideAfterFade(view));
    }

    private static void hideAfterFade(View view) {
        view.setVisibility(View.GONE);
    }

}
