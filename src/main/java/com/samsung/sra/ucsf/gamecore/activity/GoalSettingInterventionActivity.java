/*
 * Runs the goal-setting intervention in experimental or control form as numbered steps driven by
 * showNextPage. The steps are check-in, cover page, a version-specific video run as a separate
 * activity, one follow-up, and then the survey. The version picks the result label, the video and
 * the follow-up strings; an unknown version throws IllegalArgumentException. The video's events
 * arrive through onActivityResult and follow-up answers through onResult, both into one result
 * object. onQuestionsAnswered hands answers on only at the survey step and otherwise just
 * advances.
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
import com.samsung.sra.ucsf.gamecore.data.result.GoalSettingInterventionResult;
import com.samsung.sra.ucsf.gamecore.data.result.InterventionFollowUpResult;
import com.samsung.sra.ucsf.gamecore.data.result.SurveyQuestionResult;

import java.util.List;

public class GoalSettingInterventionActivity extends InterventionBaseActivity {
    /**
     * Created in onCreate with a version label, then filled with video events and follow-up
     * results.
     */
    private GoalSettingInterventionResult result;

    @NonNull
    public static Intent createIntent(@NonNull Context context, int version) {
        // Rejects any version other than experimental or control before an intent is built.
        if (version != Constants.InterventionVersion.EXPERIMENTAL && version != Constants.InterventionVersion.CONTROL)
            throw new IllegalArgumentException(String.format(
                    "Invalid version={'%d'}", version));

        Intent intent = new Intent(context, GoalSettingInterventionActivity.class);
        intent.putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_INTERVENTION_VERSION", version);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses interventionVersion as it stands after super.onCreate; an unknown value throws
        // before any page is shown.
        switch (interventionVersion) {
            case Constants.InterventionVersion.EXPERIMENTAL:
                result = new GoalSettingInterventionResult("EXPERIMENTAL_INTERVENTION");
                break;

            case Constants.InterventionVersion.CONTROL:
                result = new GoalSettingInterventionResult("INTERVENTION_VERSION_CONTROL");
                break;

            default:
                throw new IllegalArgumentException(String.format(
                        "Invalid version={'%d'}", interventionVersion));
        }

        showNextPage();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // 300 is the request code used when the video is launched in step 2.
            case 300:
                // Events from the video are kept whether it finished or was aborted.
                if (data != null && data.hasExtra("com.samsung.sra.ucsf.gamecore.EXTRA_TASK_EVENTS")) {
                    //noinspection ConstantConditions
                    result.getEventList().addAll(data.getParcelableArrayListExtra("com.samsung.sra.ucsf.gamecore.EXTRA_TASK_EVENTS"));
                }

                if (resultCode == RESULT_OK) {
                    // task completed successfully
                    trackEvents = false;
                    // currentStep is already 4 here, so this shows the follow-up and moves to step
                    // 5.
                    showNextPage();
                } else {
                    // task aborted
                    trackEvents = true;
                    onBackPressed();
                }
                break;
        }
    }

    @Override
    void showNextPage() {
        // Step 3 is never used: step 2 jumps to 4. Step 5 opens the survey without advancing.
        switch (currentStep) {
            case 0:
                result.setTimestamp(System.currentTimeMillis());
                currentStep = 1;
                showCheckIn();
                break;

            case 1:
                currentStep = 2;
                showExitConfirmation();
                break;

            case 2:
                // Set before launching, so the callback for a finished video resumes at step 4.
                currentStep = 4;
                trackEvents = false;

                int videoResId;
                switch (interventionVersion) {
                    case Constants.InterventionVersion.EXPERIMENTAL:
                        videoResId = R.raw.goal_setting_exp;
                        break;
                    case Constants.InterventionVersion.CONTROL:
                        videoResId = R.raw.goal_setting_ctrl;
                        break;
                    default:
                        throw new IllegalArgumentException(String.format(
                                "Invalid version={'%d'}", interventionVersion));
                }

                Intent videoIntent = new Intent(this, InterventionVideoActivity.class);
                videoIntent.putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_INTERVENTION_VIDEO_RES_ID", videoResId);
                startActivityForResult(videoIntent, 300);
                break;

            case 4:
                // Advanced before the follow-up is shown, so the answer's call to showNextPage
                // lands on step 5 and opens the survey.
                currentStep = 5;

                switch (interventionVersion) {
                    case Constants.InterventionVersion.EXPERIMENTAL:
                        showFollowUp(
                                R.string.goal_setting_follow_up_title_exp,
                                R.string.goal_setting_follow_up_subtitle_exp,
                                R.array.goal_setting_follow_up_options_exp
                        );
                        break;

                    case Constants.InterventionVersion.CONTROL:
                        showFollowUp(
                                R.string.goal_setting_follow_up_title_ctrl,
                                R.string.goal_setting_follow_up_subtitle_ctrl,
                                R.array.goal_setting_follow_up_options_ctrl
                        );
                        break;

                    // Unreachable once onCreate has accepted the version, but it keeps the switch
                    // total.
                    default:
                        throw new IllegalArgumentException(String.format(
                                "Invalid version={'%d'}", interventionVersion));
                }
                break;

            case 5:
                showSurvey();
                break;
        }
    }

    @NonNull
    @Override
    BaseResult getResult() {
        return result;
    }

    @Override
    public void onResult(InterventionFollowUpResult result) {
        // The follow-up answer is stored before the step moves on, so it is in the result before
        // the survey opens.
        this.result.getFollowUpResults().add(result);
        showNextPage();
    }

    @Override
    public void onQuestionsAnswered(@NonNull List<SurveyQuestionResult> results) {
        // Only answers given at step 5 go to the parent handler. At any other step the answers are
        // not stored here, and the flow just advances.
        if (currentStep == 5)
            super.onQuestionsAnswered(results);
        else
            showNextPage();
    }

    // cover
    private void showExitConfirmation() {
        // A single cover page, shown the same way for both versions.
        CoverPage[] coverPages = new CoverPage[]{
                new CoverPage(
                        R.string.goal_setting_cover_title,
                        R.string.goal_setting_cover_body,
                        R.drawable.cover_goal_setting
                )
        };
        showCoverPage(R.string.intervention_title, coverPages, 2);
    }
}
