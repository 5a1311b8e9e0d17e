/*
 * Walks a time distancing intervention through numbered steps: check-in, a cover page, an intro, a
 * video played in a separate activity, one survey question, a follow-up choice and a final survey.
 * Each showNextPage call reads currentStep, sets the following value and shows that screen, so
 * each finished screen only needs to trigger showNextPage again. The intervention version picks
 * both the label stored in the result and the video that plays. Any other version is rejected with
 * an exception.
 */
package com.samsung.sra.ucsf.gamecore.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.samsung.sra.ucsf.gamecore.Constants;
import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.fragment.InterventionFollowUpFragment2;
import com.samsung.sra.ucsf.gamecore.fragment.TimeDistancingIntroFragment;
import com.samsung.sra.ucsf.gamecore.data.CoverPage;
import com.samsung.sra.ucsf.gamecore.data.InterventionFollowUp;
import com.samsung.sra.ucsf.gamecore.data.InterventionFollowUpOption;
import com.samsung.sra.ucsf.gamecore.data.SurveyQuestion;
import com.samsung.sra.ucsf.gamecore.data.result.BaseResult;
import com.samsung.sra.ucsf.gamecore.data.result.InterventionFollowUpResult;
import com.samsung.sra.ucsf.gamecore.data.result.TimeDistancingInterventionResult;

public class TimeDistancingInterventionActivity extends InterventionBaseActivity {

    private TimeDistancingInterventionResult result;

    @NonNull
    public static Intent createIntent(@NonNull Context context, int version) {
        // Rejects any other version before an intent is built.
        if (version != Constants.InterventionVersion.EXPERIMENTAL && version != Constants.InterventionVersion.CONTROL) {
            throw new IllegalArgumentException(String.format("Invalid version={'%d'}", version));
        }
        Intent intent = new Intent(context, TimeDistancingInterventionActivity.class);
        intent.putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_INTERVENTION_VERSION", version);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result is created before showNextPage, because step 0 writes the timestamp into it.
        switch (interventionVersion) {
            case Constants.InterventionVersion.EXPERIMENTAL:
                result = new TimeDistancingInterventionResult("EXPERIMENTAL_INTERVENTION");
                break;
            case Constants.InterventionVersion.CONTROL:
                result = new TimeDistancingInterventionResult("INTERVENTION_VERSION_CONTROL");
                break;
            default:
                throw new IllegalArgumentException(String.format("Invalid version={'%d'}", interventionVersion));
        }
        showNextPage();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 300 is the request code used when the video activity starts in step 3.
        if (requestCode == 300) {
            // Events recorded by the video activity are merged into this result whether it ended
            // OK or not.
            if (data != null && data.hasExtra("com.samsung.sra.ucsf.gamecore.EXTRA_TASK_EVENTS")) {
                result.getEventList().addAll(data.getParcelableArrayListExtra("com.samsung.sra.ucsf.gamecore.EXTRA_TASK_EVENTS"));
            }
            // A finished video moves on to step 4's question; any other result code goes through
            // onBackPressed instead.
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
        // From step 3 the flow leaves for the video activity and resumes in onActivityResult,
        // which calls this method again at step 4.
        switch (currentStep) {
            case 0:
                result.setTimestamp(System.currentTimeMillis());
                currentStep = 1;
                showCheckIn();
                return;
            case 1:
                currentStep = 2;
                showExitConfirmation();
                break;
            case 2:
                currentStep = 3;
                showIntro();
                break;
            case 3:
                currentStep = 4;
                trackEvents = false;
                // Video depends on the intervention version
                int videoId;
                // The experimental and control versions play different raw video resources.
                switch (interventionVersion) {
                    case Constants.InterventionVersion.EXPERIMENTAL:
                        videoId = R.raw.time_distancing_exp;
                        break;
                    case Constants.InterventionVersion.CONTROL:
                        videoId = R.raw.time_distancing_ctrl;
                        break;
                    default:
                        throw new IllegalArgumentException(String.format("Invalid version={'%d'}", interventionVersion));
                }
                Intent intent = new Intent(this, InterventionVideoActivity.class);
                intent.putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_INTERVENTION_VIDEO_RES_ID", videoId);
                startActivityForResult(intent, 300);
                return;
            case 4:
                currentStep = 5;
                SurveyQuestion surveyQuestion = new SurveyQuestion(R.string.time_distancing_follow_up_1_title, R.array.time_distancing_follow_up_1_options);
                showSurveyQuestion(surveyQuestion);
                break;
            case 5:
                currentStep = 6;
                showFollowUp();
                break;
            case 6:
                // Last step: currentStep is left at 6.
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
    public void onResult(InterventionFollowUpResult interventionFollowUpResult) {
        // Each follow-up result is appended in arrival order, then the flow advances one step.
        result.getFollowUpResults().add(interventionFollowUpResult);
        showNextPage();
    }

    private void showExitConfirmation() {
        CoverPage[] coverPages = new CoverPage[]{
                new CoverPage(R.string.time_distancing_cover_title, R.string.time_distancing_cover_body, R.drawable.cover_time_distancing),
        };
        showCoverPage(R.string.intervention_title, coverPages, 2);
    }

    private void showIntro() {
        setStep(2);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, TimeDistancingIntroFragment.newInstance(), TimeDistancingIntroFragment.TAG)
                .commit();
    }

    private void showFollowUp() {
        String[] options = getResources().getStringArray(R.array.time_distancing_follow_up_2_options);
        InterventionFollowUpOption[] interventionFollowUpOptions = new InterventionFollowUpOption[options.length];
        // Only the last option gets true for the flag. With four options, indices 0 to 2 get false
        // and index 3 gets true.
        for (int i = 0; i < options.length; i++) {
            interventionFollowUpOptions[i] = new InterventionFollowUpOption(options[i], i == options.length - 1);
        }
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, InterventionFollowUpFragment2.newInstance(new InterventionFollowUp(R.string.time_distancing_follow_up_2_title, interventionFollowUpOptions)), InterventionFollowUpFragment2.TAG)
                .commit();
    }
}
