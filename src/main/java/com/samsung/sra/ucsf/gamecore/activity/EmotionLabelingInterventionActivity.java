/*
 * Runs the emotion-labeling intervention in experimental or control form as a numbered step
 * sequence driven by showNextPage. The sequence is check-in, cover page, a version-specific video
 * run as a separate activity, then follow-ups, and finally the survey. The version picks the
 * result label, the video, and the follow-up screens; an unknown version throws
 * IllegalArgumentException. The video's events come back through onActivityResult, and follow-up
 * answers arrive through onResult. Both go into one result object, and each callback calls
 * showNextPage again to move the step forward.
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
import com.samsung.sra.ucsf.gamecore.data.InterventionFollowUp;
import com.samsung.sra.ucsf.gamecore.data.InterventionFollowUpOption;
import com.samsung.sra.ucsf.gamecore.data.SurveyQuestion;
import com.samsung.sra.ucsf.gamecore.data.result.BaseResult;
import com.samsung.sra.ucsf.gamecore.data.result.EmotionLabelingInterventionResult;
import com.samsung.sra.ucsf.gamecore.data.result.InterventionFollowUpResult;
import com.samsung.sra.ucsf.gamecore.fragment.InterventionFollowUpFragment2;
import com.samsung.sra.ucsf.gamecore.fragment.InterventionFollowUpGridFragment;

public class EmotionLabelingInterventionActivity extends InterventionBaseActivity {
    /**
     * Created in onCreate with a version label, then filled with video events and follow-up
     * results.
     */
    private EmotionLabelingInterventionResult result;

    @NonNull
    public static Intent createIntent(@NonNull Context context, int version) {
        // Rejects any version other than experimental or control before an intent is built.
        if (version != Constants.InterventionVersion.EXPERIMENTAL && version != Constants.InterventionVersion.CONTROL)
            throw new IllegalArgumentException(String.format(
                    "Invalid version={'%d'}", version));

        Intent intent = new Intent(context, EmotionLabelingInterventionActivity.class);
        intent.putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_INTERVENTION_VERSION", version);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses interventionVersion as it stands after super.onCreate; an unknown value throws
        // here, before any page is shown.
        switch (interventionVersion) {
            case Constants.InterventionVersion.EXPERIMENTAL:
                result = new EmotionLabelingInterventionResult("EXPERIMENTAL_INTERVENTION");
                break;

            case Constants.InterventionVersion.CONTROL:
                result = new EmotionLabelingInterventionResult("INTERVENTION_VERSION_CONTROL");
                break;

            default:
                throw new IllegalArgumentException(String.format(
                        "Invalid version={'%d'}", interventionVersion));
        }

        // Starts the sequence at whatever currentStep holds, which is step 0 on a first run.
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
                    // currentStep is already 4 here, so this moves on to step 5 and the first
                    // follow-up.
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
        // Step 3 is never used: step 2 jumps to 4. Steps 4 to 7 each advance by one and hand off
        // to showNextStep. Step 8 shows the survey without advancing, so another call shows the
        // survey again.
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
                        videoResId = R.raw.emotion_labeling_exp;
                        break;
                    case Constants.InterventionVersion.CONTROL:
                        videoResId = R.raw.emotion_labeling_ctrl;
                        break;
                    default:
                        throw new IllegalArgumentException(String.format(
                                "Invalid version={'%d'}", interventionVersion));
                }

                Intent videoIntent = new Intent(this, InterventionVideoActivity.class);
                videoIntent.putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_INTERVENTION_VIDEO_RES_ID", videoResId);
                // The result comes back in onActivityResult under the same request code.
                startActivityForResult(videoIntent, 300);
                break;

            case 4:
                currentStep = 5;
                showNextStep();
                break;

            case 5:
                currentStep = 6;
                showNextStep();
                break;

            case 6:
                currentStep = 7;
                showNextStep();
                break;

            case 7:
                currentStep = 8;
                showNextStep();
                break;

            case 8:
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
        // Each follow-up answer is appended in the order it arrives before the step moves on.
        this.result.getFollowUpResults().add(result);
        showNextPage();
    }

    // cover page
    private void showExitConfirmation() {
        CoverPage[] coverPages = new CoverPage[]{
                new CoverPage(
                        R.string.emotional_labeling_cover_title,
                        R.string.emotional_labeling_cover_body,
                        R.drawable.cover_emotion_labeling
                )
        };
        showCoverPage(R.string.intervention_title, coverPages, 2);
    }

    // follow-ups
    private void showNextStep() {
        // showNextPage has already advanced currentStep, so these cases run for steps 5 to 8.
        switch (currentStep) {
            case 5:
                showFollowUpQuestion();
                break;

            case 6:
                // Only the experimental version has the emotion grid; control goes on to its
                // second follow-up.
                switch (interventionVersion) {
                    case Constants.InterventionVersion.EXPERIMENTAL:
                        getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.fragment_container,
                                        InterventionFollowUpGridFragment.newInstance(),
                                        InterventionFollowUpGridFragment.TAG)
                                .commit();
                        break;
                    case Constants.InterventionVersion.CONTROL:
                        // For control this advances straight from 6 to 7 with nothing shown at
                        // step 6.
                        showNextPage();
                        break;
                }
                break;

            case 7:
                switch (interventionVersion) {
                    case Constants.InterventionVersion.EXPERIMENTAL:
                        // Experimental numbering is one ahead here because control skips the grid:
                        // experimental shows its third follow-up, control its second.
                        showSurveyQuestion(new SurveyQuestion(
                                R.string.emotion_labeling_follow_up_3_title_exp,
                                R.array.emotion_labeling_follow_up_3_options_exp
                        ));
                        break;

                    case Constants.InterventionVersion.CONTROL:
                        showSurveyQuestion(new SurveyQuestion(
                                R.string.emotion_labeling_follow_up_2_title_ctrl,
                                R.array.emotion_labeling_follow_up_2_options_ctrl
                        ));
                        break;
                }
                break;

            case 8:
                switch (interventionVersion) {
                    case Constants.InterventionVersion.EXPERIMENTAL:
                        // The second argument is 0 for both versions, where
                        // GoalSettingInterventionActivity passes a subtitle string resource.
                        showFollowUp(
                                R.string.emotion_labeling_follow_up_4_title_exp,
                                0,
                                R.array.emotion_labeling_follow_up_4_options_exp
                        );
                        break;

                    case Constants.InterventionVersion.CONTROL:
                        showFollowUp(
                                R.string.emotion_labeling_follow_up_3_title_ctrl,
                                0,
                                R.array.emotion_labeling_follow_up_3_options_ctrl
                        );
                        break;
                }
                break;
        }
    }

    private void showFollowUpQuestion() {
        // Options come from the string array in array order.
        String[] optionStrings = getResources().getStringArray(R.array.emotion_labeling_follow_up_1_options);
        InterventionFollowUpOption[] options = new InterventionFollowUpOption[optionStrings.length];

        // The second constructor argument is false for every option, and only the last option gets
        // true as the third. For example, with four strings only index 3 does. An empty array
        // gives no options.
        for (int i = 0; i < optionStrings.length; i++)
            options[i] = new InterventionFollowUpOption(optionStrings[i], false, i == optionStrings.length - 1);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container,
                        InterventionFollowUpFragment2.newInstance(new InterventionFollowUp(
                                R.string.emotion_labeling_follow_up_1_title,
                                options
                        )),
                        InterventionFollowUpFragment2.TAG)
                .commit();
    }
}
