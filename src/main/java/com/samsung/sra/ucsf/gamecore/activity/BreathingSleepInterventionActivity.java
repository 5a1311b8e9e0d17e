/*
 * Runs a breathing exercise inside the sleep-intervention flow. showNextPage walks step from 0 to
 * 3 through a sleep check-in, three breathing cover pages, a launched
 * BreathingTaskSleepInterventionActivity and the survey. Events returned from that activity are
 * appended to a result built from sleepDayCount. trackEvents is off while the task runs and is
 * restored only if the task returns without RESULT_OK.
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
import com.samsung.sra.ucsf.gamecore.data.result.BreathingSleepInterventionResult;

public class BreathingSleepInterventionActivity extends SleepInterventionActivity {

    private BreathingSleepInterventionResult result;

    @NonNull
    public static Intent createIntent(@NonNull final Context context, int dayCount) {
        Intent intent = new Intent(context, BreathingSleepInterventionActivity.class);
        intent.putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_INTERVENTION_VERSION", 1);
        intent.putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_INTERVENTION_SLEEP_DAY_COUNT", dayCount);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before showNextPage, whose step 0 sets the timestamp on it.
        result = new BreathingSleepInterventionResult(sleepDayCount);

        showNextPage();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 300:
                // Returned events are merged on any result code, so a partial run still keeps its
                // events.
                if (data != null && data.hasExtra("com.samsung.sra.ucsf.gamecore.EXTRA_TASK_EVENTS")) {
                    result.getEventList().addAll(
                            data.getParcelableArrayListExtra("com.samsung.sra.ucsf.gamecore.EXTRA_TASK_EVENTS"));
                }

                // RESULT_OK proceeds to the survey; any other code restores tracking and backs
                // out.
                if (resultCode == RESULT_OK) {
                    // task finished
                    trackEvents = false;
                    showNextPage();
                } else {
                    // exit task
                    trackEvents = true;
                    onBackPressed();
                }
                break;
        }
    }

    @Override
    void showNextPage() {
        switch (step) {
            case 0:
                result.setTimestamp(System.currentTimeMillis());
                step = 1;
                showSleepCheckIn(R.string.sleep_intervention_cover_breathing);
                break;
            case 1:
                step = 2;
                showExitConfirmation();
                break;
            case 2:
                // step is already 3 when the task returns, so a successful return goes straight to
                // the survey.
                step = 3;
                trackEvents = false;
                startActivityForResult(new Intent(this, BreathingTaskSleepInterventionActivity.class), 300);
                break;
            case 3:
                showSurvey();
                break;
        }
    }

    @Override
    @NonNull
    BaseResult getResult() {
        return result;
    }

    private void showExitConfirmation() {
        CoverPage[] coverPages = new CoverPage[]{
                new CoverPage(R.string.sleep_breathing_cover_page_1_title,
                        R.string.sleep_breathing_cover_page_1_body, R.drawable.cover_breathing_1),
                new CoverPage(R.string.sleep_breathing_cover_page_2_title,
                        R.string.sleep_breathing_cover_page_2_body, R.drawable.cover_breathing_2),
                new CoverPage(R.string.sleep_breathing_cover_page_3_title,
                        R.string.sleep_breathing_cover_page_3_body, R.drawable.cover_breathing_3)
        };
        showCoverPages(coverPages);
    }
}
