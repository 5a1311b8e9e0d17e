/*
 * Runs the extension sleep intervention as two steps on top of SleepInterventionActivity. The
 * first step stamps the result and shows the sleep check-in with the extension cover text. The
 * second opens the survey. The result carries the sleep day count sent in the intent.
 */
package com.samsung.sra.ucsf.gamecore.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.data.result.BaseResult;
import com.samsung.sra.ucsf.gamecore.data.result.ExtensionSleepInterventionResult;

public class ExtensionSleepInterventionActivity extends SleepInterventionActivity {
    private ExtensionSleepInterventionResult result;

    @NonNull
    public static Intent createIntent(
            @NonNull Context context,
            int sleepDayCount
    ) {
        Intent intent = new Intent(context, ExtensionSleepInterventionActivity.class);
        // The version extra is always 0 for this flow; the day count goes in its own extra.
        intent.putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_INTERVENTION_VERSION", 0);
        intent.putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_INTERVENTION_SLEEP_DAY_COUNT", sleepDayCount);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built after super.onCreate and uses the sleepDayCount field as it stands then.
        result = new ExtensionSleepInterventionResult(sleepDayCount);
        showNextPage();
    }

    @Override
    void showNextPage() {
        switch (step) {
            case 0:
                result.setTimestamp(System.currentTimeMillis());
                step = 1;
                showSleepCheckIn(R.string.sleep_intervention_cover_extension);
                break;

            case 1:
                // Step is not advanced, so a further call shows the survey again.
                showSurvey();
                break;
        }
    }

    @NonNull
    @Override
    BaseResult getResult() {
        return result;
    }
}
