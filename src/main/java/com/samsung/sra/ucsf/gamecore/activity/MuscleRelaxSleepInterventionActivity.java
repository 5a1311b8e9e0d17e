/*
 * Runs the muscle relaxation sleep intervention as four steps: a sleep check-in, three cover
 * pages, a video played in InterventionVideoActivity, then the survey. showNextPage advances the
 * inherited step counter. onActivityResult resumes the sequence when the video returns and adds
 * the events it recorded to the session result.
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
import com.samsung.sra.ucsf.gamecore.data.result.MuscleRelaxSleepInterventionResult;

public class MuscleRelaxSleepInterventionActivity extends SleepInterventionActivity {
    private MuscleRelaxSleepInterventionResult sessionResult;

    @NonNull
    public static Intent createIntent(@NonNull Context context, int sleepDayCount) {
        Intent intent = new Intent(context, MuscleRelaxSleepInterventionActivity.class);
        // The intervention version is always 1 for intents built here, and sleepDayCount is passed
        // through unchanged.
        intent.putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_INTERVENTION_VERSION", 1);
        intent.putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_INTERVENTION_SLEEP_DAY_COUNT", sleepDayCount);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result is built after super.onCreate, from the sleepDayCount the base holds at that
        // point. The first page is then shown without waiting for further input.
        sessionResult = new MuscleRelaxSleepInterventionResult(sleepDayCount);
        showNextPage();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 300 is the request code used when the video is launched in step 2.
        if (requestCode == 300) {
            // Events are added whatever the result code, so those from an unfinished video are
            // kept as well.
            if (data != null && data.hasExtra("com.samsung.sra.ucsf.gamecore.EXTRA_TASK_EVENTS"))
                sessionResult.getEventList().addAll(data.getParcelableArrayListExtra("com.samsung.sra.ucsf.gamecore.EXTRA_TASK_EVENTS"));
            // step is already 3 at this point, so showNextPage shows the survey. Any other result
            // turns event tracking back on and goes through back-press handling.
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
        // Step 3 is never advanced, so further calls show the survey again.
        switch (step) {
            case 0:
                sessionResult.setTimestamp(System.currentTimeMillis());
                step = 1;
                showSleepCheckIn(R.string.sleep_intervention_cover_muscle_relax);
                break;
            case 1:
                step = 2;
                showExitConfirmation();
                break;
            case 2:
                step = 3;
                // Tracking stays off while the video activity is in front. Only a non-OK return
                // turns it back on.
                trackEvents = false;
                Intent intent = new Intent(this, InterventionVideoActivity.class);
                intent.putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_INTERVENTION_VIDEO_RES_ID", R.raw.sleep_muscle_relax);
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
                new CoverPage(R.string.sleep_muscle_relax_cover_page_1_title, R.string.sleep_muscle_relax_cover_page_1_body, R.drawable.cover_sleep_muscle_relax_1),
                new CoverPage(R.string.sleep_muscle_relax_cover_page_2_title, R.string.sleep_muscle_relax_cover_page_2_body, R.drawable.cover_sleep_muscle_relax_2),
                new CoverPage(R.string.sleep_muscle_relax_cover_page_3_title, R.string.sleep_muscle_relax_cover_page_3_body, R.drawable.cover_breathing_3)};
        showCoverPages(coverPages);
    }
}
