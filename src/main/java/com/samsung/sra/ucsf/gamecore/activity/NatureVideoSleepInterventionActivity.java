/*
 * Runs the nature video sleep intervention: a sleep check-in, one cover page, a landscape video in
 * InterventionVideoActivity, then the survey. showNextPage moves through the inherited step
 * counter. onActivityResult picks the sequence up again when the video returns and merges its
 * recorded events into the session result.
 */
package com.samsung.sra.ucsf.gamecore.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.data.CoverPage;
import com.samsung.sra.ucsf.gamecore.data.result.BaseResult;
import com.samsung.sra.ucsf.gamecore.data.result.NatureVideoSleepInterventionResult;

public class NatureVideoSleepInterventionActivity extends SleepInterventionActivity {
    private NatureVideoSleepInterventionResult sessionResult;

    @NonNull
    public static Intent createIntent(@NonNull Context context, int sleepDayCount) {
        Intent intent = new Intent(context, NatureVideoSleepInterventionActivity.class);
        // Intents built here always carry version 1, along with the caller's sleepDayCount.
        intent.putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_INTERVENTION_VERSION", 1);
        intent.putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_INTERVENTION_SLEEP_DAY_COUNT", sleepDayCount);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result is built after super.onCreate, using the sleepDayCount available then. The
        // first page is shown at once.
        sessionResult = new NatureVideoSleepInterventionResult(sleepDayCount);
        showNextPage();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code matches the one passed to startActivityForResult in step 2.
        if (requestCode == 300) {
            // Events are merged before the result code is checked, so a cancelled video still
            // contributes its events.
            if (data != null && data.hasExtra("com.samsung.sra.ucsf.gamecore.EXTRA_TASK_EVENTS"))
                sessionResult.getEventList().addAll(data.getParcelableArrayListExtra("com.samsung.sra.ucsf.gamecore.EXTRA_TASK_EVENTS"));
            // With RESULT_OK the step is already 3, which leads to the survey. Otherwise tracking
            // resumes and the back press is handled.
            if (resultCode == RESULT_OK) {
                trackEvents = false;
                showNextPage();
            } else {
                trackEvents = true;
                onBackPressed();
            }
        }
    }

    @Override
    void showNextPage() {
        // Each call moves one step forward. Step 3 stays put, so any later call shows the survey
        // again.
        switch (step) {
            case 0:
                sessionResult.setTimestamp(System.currentTimeMillis());
                step = 1;
                showSleepCheckIn(R.string.sleep_intervention_cover_nature);
                break;
            case 1:
                step = 2;
                showExitConfirmation();
                break;
            case 2:
                step = 3;
                // Tracking is off while the video plays, and only a non-OK return turns it back
                // on.
                trackEvents = false;
                Intent intent = new Intent(this, InterventionVideoActivity.class);
                intent.putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_INTERVENTION_VIDEO_RES_ID", R.raw.sleep_nature_video);
                // 0 = landscape orientation
                intent.putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_INTERVENTION_VIDEO_ORIENTATION", 0);
                startActivityForResult(intent, 300);
                break;
            case 3:
                showSurvey();
                break;
            default:
                break;
        }
    }

    @NonNull
    @Override
    BaseResult getResult() {
        return sessionResult;
    }

    private void showExitConfirmation() {
        CoverPage[] coverPages = new CoverPage[]{
                new CoverPage(R.string.sleep_nature_video_cover_page_1_title, R.string.sleep_nature_video_cover_page_1_body, R.drawable.cover_sleep_nature_video)};
        showCoverPages(coverPages);
    }
}
