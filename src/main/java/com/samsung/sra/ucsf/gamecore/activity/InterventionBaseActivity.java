/*
 * Runs an intervention task as a sequence of fragments swapped into one container, under a header
 * that shows the current step and also acts as a close button. Subclasses supply the result object
 * through getResult and pick the next page in showNextPage, which onStartTask calls; each show
 * method here replaces the container's fragment. The lifecycle callbacks append start and pause
 * events to that result. The task ends in one of three ways: confirmed close (canceled), skip or
 * answered survey (both OK). Each way packs the result into the returned intent before calling
 * finish.
 */
package com.samsung.sra.ucsf.gamecore.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.ArrayRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.callback.InterventionListener;
import com.samsung.sra.ucsf.gamecore.callback.SurveyListener;
import com.samsung.sra.ucsf.gamecore.dialog.ConfirmDialogFragment;
import com.samsung.sra.ucsf.gamecore.fragment.FollowUpFragment;
import com.samsung.sra.ucsf.gamecore.fragment.InterventionCheckinFragment;
import com.samsung.sra.ucsf.gamecore.fragment.InterventionCoverFragment;
import com.samsung.sra.ucsf.gamecore.fragment.SurveyFragment;
import com.samsung.sra.ucsf.gamecore.fragment.SurveyQuestionFragment;
import com.samsung.sra.ucsf.gamecore.data.CoverPage;
import com.samsung.sra.ucsf.gamecore.data.InterventionFollowUp;
import com.samsung.sra.ucsf.gamecore.data.InterventionFollowUpOption;
import com.samsung.sra.ucsf.gamecore.data.SurveyPage;
import com.samsung.sra.ucsf.gamecore.data.SurveyQuestion;
import com.samsung.sra.ucsf.gamecore.data.result.BaseResult;
import com.samsung.sra.ucsf.gamecore.data.result.InterventionFollowUpResult;
import com.samsung.sra.ucsf.gamecore.data.result.SurveyQuestionResult;
import com.samsung.sra.ucsf.gamecore.data.result.TaskEvent;
import com.samsung.sra.ucsf.gamecore.widget.HeaderView;

import java.util.List;

public abstract class InterventionBaseActivity extends AppCompatActivity
        implements InterventionListener, SurveyListener {

    static final String TAG = "b";

    /**
     * Set to 0 in every onCreate, including when the activity is recreated, so it does not survive
     * recreation; nothing in this class advances it.
     */
    int currentStep;

    /**
     * Intervention version number. Defaults to -1 if not set.
     */
    int interventionVersion;

    private HeaderView header;

    /**
     * When false, onResume and onPause log no start or pause events; cancel, skip and finish
     * events are logged either way.
     */
    boolean trackEvents = true;
    
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide the header and fragment_container views that the rest of the
        // class looks up.
        setContentView(R.layout.activity_intervention_base);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        header = (HeaderView) findViewById(R.id.header);
        // Tapping the header opens the same exit confirmation as the back button.
        header.setOnClickListener(this::onHeaderClick);
        // A dialog restored with the activity has lost its listener, so it gets this one again.
        ConfirmDialogFragment.restorePositiveListener(getSupportFragmentManager(),
                "ExitConfirmation_" + ConfirmDialogFragment.TAG, this::onExitConfirmed);

        // Stays -1 when the launching intent carries no version extra.
        interventionVersion = getIntent().getIntExtra("com.samsung.sra.ucsf.gamecore.EXTRA_INTERVENTION_VERSION", -1);

        currentStep = 0;
    }

    private void onHeaderClick(View v) {
        showExitConfirmation();
    }

    private void showExitConfirmation() {
        final ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(
                R.string.dialog_intervention_confirm_exit_header,
                R.string.dialog_intervention_confirm_exit_text,
                R.string.dhl_action_close,
                R.string.dhl_action_cancel);
        dialog.setPositiveListener(this::onExitConfirmed);
        // This tag must match the one passed to restorePositiveListener in onCreate, or a dialog
        // restored after recreation would close without ending the task.
        dialog.show(getSupportFragmentManager(), "ExitConfirmation_" + ConfirmDialogFragment.TAG);
    }

    private void onExitConfirmed(DialogInterface dialog, int which) {
        // The flag and the cancel event are set before the result goes into the intent, so the
        // caller sees both; finish comes last.
        getResult().setCanceledByClose(true);
        getResult().getEventList().add(new TaskEvent("EVENT_CANCEL"));
        setResult(RESULT_CANCELED, new Intent().putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_TASK_RESULT", getResult()));
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly; it only opens the confirmation, so every close goes through
        // onExitConfirmed.
        showExitConfirmation();
    }

    @Override
    protected void onResume() {
        if (trackEvents) {
            // Logged before super.onResume on every resume, so a task paused and resumed twice
            // records START, PAUSE, START, PAUSE in that order.
            getResult().getEventList().add(new TaskEvent("EVENT_START"));
        }
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        if (trackEvents) {
            getResult().getEventList().add(new TaskEvent("EVENT_PAUSE"));
        }
        super.onPause();
    }

    @Override
    public void onStartTask() {
        showNextPage();
    }

    @Override
    public void onSkip() {
        getResult().getEventList().add(new TaskEvent("EVENT_SKIP_TASK"));
        // A skip counts as RESULT_OK with a skip event, and no survey results are set.
        setResult(RESULT_OK, new Intent().putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_TASK_RESULT", getResult()));
        finish();
    }

    @Override
    public void onQuestionsAnswered(@NonNull List<SurveyQuestionResult> sqr) {
        getResult().getEventList().add(new TaskEvent("EVENT_FINISH"));
        // The finish event and the answers are stored before the result is packed, so the intent
        // carries both.
        getResult().setSurveyResults(sqr);
        setResult(RESULT_OK, new Intent().putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_TASK_RESULT", getResult()));
        finish();
    }

    @Override
    public void onResult(InterventionFollowUpResult r) {

    }

    @NonNull
    abstract BaseResult getResult();

    /**
     * Reached from onStartTask; a subclass decides which show method comes next.
     */
    abstract void showNextPage();

    void setStep(int step) {
        header.setStep(step);
    }

    void showCheckIn() {
        // The check-in is header step 1 and the survey is step 3, while cover pages take their
        // step from the caller.
        setStep(1);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container,
                        InterventionCheckinFragment.newInstance(R.string.intervention_title,
                                R.string.intervention_check_in_body,
                                R.drawable.cover_intervention_checkin),
                        InterventionCheckinFragment.TAG)
                .commit();
    }

    void showCoverPage(@StringRes int titleRes,  CoverPage[] pages, int step) {
        setStep(step);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container,
                        InterventionCoverFragment.newInstance(titleRes, pages, true, false),
                        InterventionCoverFragment.TAG)
                .commit();
    }

    void showFollowUp(@StringRes int questionStringId,
                      @StringRes int extraQuestionStringId,
                      @ArrayRes int optionsArrayId) {
        String[] optionStrings = getResources().getStringArray(optionsArrayId);
        // An array of three strings yields three options, each flagged true. The header step is
        // left unchanged.
        InterventionFollowUpOption[] options = new InterventionFollowUpOption[optionStrings.length];
        for (int i = 0; i < optionStrings.length; i++) {
            options[i] = new InterventionFollowUpOption(optionStrings[i], true);
        }
        InterventionFollowUp followUp = new InterventionFollowUp(questionStringId, extraQuestionStringId, options);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, FollowUpFragment.newInstance(followUp), FollowUpFragment.TAG)
                .commit();
    }

    void showSurveyQuestion(SurveyQuestion question) {
        // Unlike the other show methods, this does not change the header step.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container,
                        SurveyQuestionFragment.newInstance(question),
                        SurveyQuestionFragment.TAG)
                .commit();
    }

    void showSurvey() {
        setStep(3);

        // Two pages with two questions each, four in all; each question's answer choices come from
        // its matching array resource.
        SurveyPage[] pages = new SurveyPage[] {
                new SurveyPage(new SurveyQuestion[]{
                        new SurveyQuestion(R.string.survey_intervention_question_1,
                                R.array.survey_intervention_answers_1),

                        new SurveyQuestion(R.string.survey_intervention_question_2,
                                R.array.survey_intervention_answers_2)
                }),
                new SurveyPage(new SurveyQuestion[]{
                        new SurveyQuestion(R.string.survey_intervention_question_3,
                                R.array.survey_intervention_answers_3),

                        new SurveyQuestion(R.string.survey_intervention_question_4,
                                R.array.survey_intervention_answers_4)
                })
        };

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container,
                        SurveyFragment.newInstance(pages),
                        SurveyFragment.TAG)
                .commit();
    }
}
