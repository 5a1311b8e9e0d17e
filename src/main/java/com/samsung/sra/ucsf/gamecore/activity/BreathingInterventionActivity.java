/*
 * Drives the breathing intervention in one of two versions, experimental or control, taken from an
 * intent extra and checked both when the intent is built and in onCreate. showNextPage steps
 * currentStep through a check-in, the version's intro cover pages, a separately launched
 * BreathingTaskInterventionActivity, and finally the survey. Events returned by that task activity
 * are merged into a result labelled by version. trackEvents is switched off while the task runs
 * and switched back on only if the task returns without RESULT_OK.
 */
package com.samsung.sra.ucsf.gamecore.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.samsung.sra.ucsf.gamecore.Constants;
import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.data.CoverPage;
import com.samsung.sra.ucsf.gamecore.data.result.BaseResult;
import com.samsung.sra.ucsf.gamecore.data.result.BreathingTaskInterventionResult;

@SuppressWarnings("WeakerAccess")
public class BreathingInterventionActivity extends InterventionBaseActivity {

    /**
     * Created in onCreate once the version is known; its label string differs per version.
     */
    private BreathingTaskInterventionResult result;

    @NonNull
    public static Intent createIntent(@NonNull Context context, int version) {
        // Any version other than EXPERIMENTAL or CONTROL throws IllegalArgumentException at the
        // caller, before the activity is started.
        if (version != Constants.InterventionVersion.EXPERIMENTAL && version != Constants.InterventionVersion.CONTROL) {
            throw new IllegalArgumentException(String.format("Invalid version={'%d'}", version));
        }

        Intent intent = new Intent(context, BreathingInterventionActivity.class);
        intent.putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_INTERVENTION_VERSION", version);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result must exist before showNextPage, because step 0 writes its timestamp.
        switch (interventionVersion) {
            case Constants.InterventionVersion.EXPERIMENTAL:
                result = new BreathingTaskInterventionResult("EXPERIMENTAL_INTERVENTION");
                break;
            case Constants.InterventionVersion.CONTROL:
                result = new BreathingTaskInterventionResult("INTERVENTION_VERSION_CONTROL");
                break;
            default:
                throw new IllegalArgumentException(String.format("Invalid version={'%d'}", interventionVersion));
        }
        showNextPage();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 300 is handled, the code step 2 uses to launch the breathing task.
        switch (requestCode) {
            case 300:
                // Events are merged whether the task finished or not, so an abandoned run still
                // contributes what it recorded.
                if (data != null && data.hasExtra("com.samsung.sra.ucsf.gamecore.EXTRA_TASK_EVENTS")) {
                    result.getEventList().addAll(
                            data.getParcelableArrayListExtra("com.samsung.sra.ucsf.gamecore.EXTRA_TASK_EVENTS"));
                }

                // RESULT_OK continues to the survey, since currentStep is already 4; any other
                // code, such as RESULT_CANCELED, restores event tracking and calls onBackPressed.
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
        // Steps advance 0, 1, 2, 4; step 3 is never used.
        switch (currentStep) {
            case 0:
                result.setTimestamp(System.currentTimeMillis());
                currentStep = 1;
                showCheckIn();
                break;
            case 1:
                currentStep = 2;
                showIntroPages();
                break;
            case 2:
                // currentStep becomes 4 before the launch, so a RESULT_OK return lands directly on
                // the survey.
                currentStep = 4;
                // Tracking stays off while the task activity is in front; onActivityResult decides
                // whether it comes back on.
                trackEvents = false;
                Intent intent = new Intent(BreathingInterventionActivity.this,
                        BreathingTaskInterventionActivity.class);
                // Forwards the version so the task activity picks the matching video and status
                // bar colour.
                intent.putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_INTERVENTION_VERSION", interventionVersion);
                startActivityForResult(intent, 300);
                break;
            case 4:
                showSurvey();
                break;
        }
    }

    @Override
    @NonNull
    BaseResult getResult() {
        return result;
    }

    private void showIntroPages() {
        CoverPage[] coverPages;
        // Both versions share titles and the third image; the bodies and the first two images
        // differ.
        switch (interventionVersion) {
            case Constants.InterventionVersion.EXPERIMENTAL:
                coverPages = new CoverPage[]{
                        new CoverPage(R.string.breathing_cover_page_1_title,
                                R.string.breathing_cover_page_1_body_exp, R.drawable.cover_breathing_1),
                        new CoverPage(R.string.breathing_cover_page_2_title,
                                R.string.breathing_cover_page_2_body_exp, R.drawable.cover_breathing_2),
                        new CoverPage(R.string.breathing_cover_page_3_title,
                                R.string.breathing_cover_page_3_body_exp, R.drawable.cover_breathing_3)
                };
                break;
            case Constants.InterventionVersion.CONTROL:
                coverPages = new CoverPage[]{
                        new CoverPage(R.string.breathing_cover_page_1_title,
                                R.string.breathing_cover_page_1_body_ctrl, R.drawable.cover_breathing_control_1),
                        new CoverPage(R.string.breathing_cover_page_2_title,
                                R.string.breathing_cover_page_2_body_ctrl, R.drawable.cover_breathing_control_2),
                        new CoverPage(R.string.breathing_cover_page_3_title,
                                R.string.breathing_cover_page_3_body_ctrl, R.drawable.cover_breathing_3)
                };
                break;
            default:
                throw new IllegalArgumentException(String.format("Invalid version={'%d'}", interventionVersion));
        }
        showCoverPage(R.string.intervention_title, coverPages, 2);
    }
}
