/*
 * Provides the shared frame for task screens. It builds the layout with a four-step header and
 * asks for confirmation before the header or back key closes the task. It logs start, pause, skip,
 * cancel and finish events into the subclass's result and finishes with that result in an intent
 * extra. Fragments call back into onStartRequested, onLoadRequested and onTrialComplete, which
 * route to the subclass hooks runPhase, loadDataset, hasMoreTrials and nextTrial. phase and
 * trialIndex are state that both base and subclass methods read and change.
 */
package com.samsung.sra.ucsf.gamecore.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.badlogic.gdx.Gdx;
import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.callback.SurveyResultsCallback;
import com.samsung.sra.ucsf.gamecore.callback.TaskCallback;
import com.samsung.sra.ucsf.gamecore.dialog.ConfirmDialogFragment;
import com.samsung.sra.ucsf.gamecore.fragment.CheckinFragment;
import com.samsung.sra.ucsf.gamecore.fragment.CountdownFragment;
import com.samsung.sra.ucsf.gamecore.fragment.CoverFragment;
import com.samsung.sra.ucsf.gamecore.fragment.SurveyFragment;
import com.samsung.sra.ucsf.gamecore.data.CoverPage;
import com.samsung.sra.ucsf.gamecore.data.SurveyPage;
import com.samsung.sra.ucsf.gamecore.data.SurveyQuestion;
import com.samsung.sra.ucsf.gamecore.data.result.BaseResult;
import com.samsung.sra.ucsf.gamecore.data.result.BaseTrialResult;
import com.samsung.sra.ucsf.gamecore.data.result.SurveyQuestionResult;
import com.samsung.sra.ucsf.gamecore.data.result.TaskEvent;
import com.samsung.sra.ucsf.gamecore.widget.HeaderView;

import java.util.List;

abstract class TaskBaseActivity extends AppCompatActivity implements SurveyResultsCallback, TaskCallback {

    /**
     * Package-visible so subclasses can move through phases and trials; both are set to 0 in
     * onCreate.
     */
    int phase, trialIndex;
    /**
     * Read from the intent on create, and can be turned on later by onPracticeRequested.
     */
    boolean practiceMode;

    private HeaderView header;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_base);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        header = findViewById(R.id.header);
        // The header counts four steps; showSurvey uses the last one.
        header.setMaxNumberOfSteps(4);
        header.setOnClickListener(this::onHeaderClicked);
        // A dialog restored with the activity has lost its listener, so it gets this one again.
        ConfirmDialogFragment.restorePositiveListener(getSupportFragmentManager(),
                "ExitConfirmation_" + ConfirmDialogFragment.TAG, this::onExitConfirmed);

        // Defaults to false when the extra is missing.
        practiceMode = getIntent().getBooleanExtra("com.samsung.sra.ucsf.gamecore.EXTRA_PRACTICE", false);

        // Every create, including one after recreation, starts again from phase 0 and trial 0,
        // since savedInstanceState is not used to restore them.
        phase = trialIndex = 0;
        runPhase();
    }

    private void onHeaderClicked(View v) {
        confirmExit();
    }

    private void confirmExit() {
        ConfirmDialogFragment dff = ConfirmDialogFragment.newInstance(R.string.dialog_cognitive_confirm_exit_header, R.string.dialog_cognitive_confirm_exit_text,
                R.string.dhl_action_close, R.string.dhl_action_cancel);
        dff.setPositiveListener(this::onExitConfirmed);
        dff.show(getSupportFragmentManager(), "ExitConfirmation_" + ConfirmDialogFragment.TAG);
    }

    private void onExitConfirmed(DialogInterface dialog, int which) {
        // The result is updated before it goes into the intent, so the canceled flag and the
        // cancel event travel with it.
        getResult().setCanceledByClose(true);
        getResult().getEventList().add(new TaskEvent("EVENT_CANCEL"));
        setResult(RESULT_CANCELED, new Intent().putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_TASK_RESULT", getResult()));
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back does not leave at once; it opens the same confirmation as a header click.
        confirmExit();
    }

    @Override
    protected void onResume() {
        // Logged on every resume, so the list holds a start for the first showing and for each
        // return after a pause.
        getResult().getEventList().add(new TaskEvent("EVENT_START"));
        super.onResume();
    }

    @Override
    protected void onPause() {
        getResult().getEventList().add(new TaskEvent("EVENT_PAUSE"));
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        // Clears the static libGDX references, so they do not keep this activity's backend
        // reachable after it is destroyed.
        Gdx.app = null;
        Gdx.input = null;
        Gdx.audio = null;
        Gdx.files = null;
        Gdx.graphics = null;
        Gdx.net = null;
        super.onDestroy();
    }

    @Override
    public void onStartRequested() {
        runPhase();
    }

    @Override
    public void onSkipTask() {
        getResult().getEventList().add(new TaskEvent("EVENT_SKIP_TASK"));
        // A skipped task still ends with RESULT_OK, unlike a confirmed close, which ends canceled.
        setResult(RESULT_OK, new Intent().putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_TASK_RESULT", getResult()));
        finish();
    }

    @Override
    public void onPracticeRequested() {
        // Forces practice and rewinds to phase 1, so runPhase takes the practice branch whatever
        // the intent said.
        practiceMode = true;
        phase = 1;
        runPhase();
    }

    @Override
    public void onLoadRequested() {
        loadDataset();
    }

    @Override
    public void onContinueTrial() {
        showTrialScreen();
    }

    @Override
    public void onRetryTrial() {
        showTrialScreen();
    }

    @Override
    public void onTrialComplete(int trialIndex, BaseTrialResult trialResult) {
        // The fragment's index is stored first, because hasMoreTrials compares it with the
        // dataset. True lets the subclass runPhase move the flow on; false makes nextTrial prepare
        // the following trial.
        this.trialIndex = trialIndex;
        if (hasMoreTrials()) {
            runPhase();
        } else {
            nextTrial();
        }
    }

    @Override
    public void onQuestionsAnswered(@NonNull List<SurveyQuestionResult> surveyResults) {
        getResult().getEventList().add(new TaskEvent("EVENT_FINISH"));
        getResult().setSurveyResults(surveyResults);
        setResult(RESULT_OK, new Intent().putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_TASK_RESULT", getResult()));
        finish();
    }

    void setStep(int step) {
        header.setStep(step);
    }

    void showInstructions() {
        setStep(1);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, CheckinFragment.newInstance(), CheckinFragment.TAG)
                .commit();
    }

    void showCoverPages(@StringRes int instructionsStringId, CoverPage[] coverPages, int step, boolean startWithInstructions) {
        // The header shows one more than the given step, so step 1 appears as 2.
        setStep(step + 1);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, CoverFragment.newInstance(instructionsStringId, coverPages, startWithInstructions), CoverFragment.TAG)
                .commit();
    }

    void showCountdown(@StringRes int instructionsStringId) {
        // Does not change the header, which keeps the step from the preceding cover.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, CountdownFragment.newInstance(instructionsStringId), CoverFragment.TAG)
                .commit();
    }

    void showSurvey() {
        setStep(4);

        // One page holding two questions, each with its answer options from an array resource.
        SurveyPage[] surveyPages = new SurveyPage[]{
                new SurveyPage(new SurveyQuestion[]{
                        new SurveyQuestion(R.string.survey_challenge_question_1, R.array.survey_challenge_answers_1),
                        new SurveyQuestion(R.string.survey_challenge_question_2, R.array.survey_challenge_answers_2),
                }),
        };

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, SurveyFragment.newInstanceWithTitle(R.string.dhl_survey_title, surveyPages), SurveyFragment.TAG)
                .commit();
    }

    /**
     * Called on create and on each start request; it must move phase forward itself and show the
     * matching screen.
     */
    abstract void runPhase();

    /**
     * Called when a fragment asks for loading; it must fill the dataset before a trial is shown.
     */
    abstract void loadDataset();

    abstract @NonNull BaseResult getResult();

    /**
     * Decides the branch in onTrialComplete: true calls runPhase, false calls nextTrial.
     */
    abstract boolean hasMoreTrials();

    abstract void nextTrial();

    abstract void showTrialScreen();

}
