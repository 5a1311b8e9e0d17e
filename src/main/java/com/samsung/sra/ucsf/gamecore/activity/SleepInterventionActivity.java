/*
 * Runs the sleep intervention: a check-in, cover pages, a survey and then a sleep tip chosen by
 * day count, each shown by replacing the fragment in one container under a step header. The
 * intervention version from the intent sets the header's step count and picks the survey. The
 * experimental version uses three steps and a one-page survey, and any other value uses four steps
 * and a three-page survey. Subclasses supply the result and the page order through getResult and
 * showNextPage. Answering the survey stores the answers and shows the tip, and onResult then
 * finishes the task with RESULT_OK.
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

import com.samsung.sra.ucsf.gamecore.Constants;
import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.callback.InterventionListener;
import com.samsung.sra.ucsf.gamecore.callback.SurveyListener;
import com.samsung.sra.ucsf.gamecore.dialog.ConfirmDialogFragment;
import com.samsung.sra.ucsf.gamecore.fragment.InterventionCheckinFragment;
import com.samsung.sra.ucsf.gamecore.fragment.InterventionCoverFragment;
import com.samsung.sra.ucsf.gamecore.fragment.SleepTipFragment;
import com.samsung.sra.ucsf.gamecore.fragment.SurveyFragment;
import com.samsung.sra.ucsf.gamecore.data.CoverPage;
import com.samsung.sra.ucsf.gamecore.data.SurveyPage;
import com.samsung.sra.ucsf.gamecore.data.SurveyQuestion;
import com.samsung.sra.ucsf.gamecore.data.result.BaseResult;
import com.samsung.sra.ucsf.gamecore.data.result.InterventionFollowUpResult;
import com.samsung.sra.ucsf.gamecore.data.result.SurveyQuestionResult;
import com.samsung.sra.ucsf.gamecore.data.result.TaskEvent;
import com.samsung.sra.ucsf.gamecore.widget.HeaderView;

import java.util.List;

public abstract class SleepInterventionActivity extends AppCompatActivity
        implements InterventionListener, SurveyListener {

    static final String TAG = "c";

    private HeaderView header;

    /**
     * When false, onResume and onPause log no start or pause events; the other events are logged
     * regardless.
     */
    boolean trackEvents = true;

    /**
     * Set to 0 in onCreate and never changed in this class; setStep's parameter has the same name
     * and shadows it, so setStep only updates the header.
     */
    int step;

    /**
     * Intervention version number. Defaults to -1 if not set.
     */
    int interventionVersion;

    /**
     * Day count in sleep log.
     */
    int sleepDayCount;

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_intervention_base);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        interventionVersion = getIntent().getIntExtra("com.samsung.sra.ucsf.gamecore.EXTRA_INTERVENTION_VERSION", -1);
        // Stays -1 when the extra is absent, and showSleepTip then throws because -1 matches no
        // case.
        sleepDayCount = getIntent().getIntExtra("com.samsung.sra.ucsf.gamecore.EXTRA_INTERVENTION_SLEEP_DAY_COUNT", -1);

        header = (HeaderView) findViewById(R.id.header);
        // Tapping the header opens the same exit confirmation as the back button.
        header.setOnClickListener(this::onHeaderClick);
        // A dialog restored with the activity has lost its listener, so it gets this one again.
        ConfirmDialogFragment.restorePositiveListener(getSupportFragmentManager(),
                "ExitConfirmation_" + ConfirmDialogFragment.TAG, this::onExitConfirmed);
        // Experimental gives 3 steps: check-in 1, cover and survey 2, tip 3. Any other version
        // gives 4 steps: check-in 1, cover 2, survey 3, tip 4.
        header.setMaxNumberOfSteps(interventionVersion == Constants.InterventionVersion.EXPERIMENTAL ? 3 : 4);
        step = 0;
    }

    private void onHeaderClick(View v) {
        showExitConfirmation();
    }

    private void showExitConfirmation() {
        final ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(
                R.string.dialog_intervention_confirm_exit_header,
                R.string.dialog_cognitive_confirm_exit_text,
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
        // Back only opens the confirmation, so every close goes through onExitConfirmed.
        showExitConfirmation();
    }

    @Override
    protected void onResume() {
        // Logged before super.onResume on every resume, so repeated pause and resume cycles record
        // START and PAUSE events in order.
        if (this.trackEvents) {
            getResult().getEventList().add(new TaskEvent("EVENT_START"));
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (this.trackEvents) {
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
        // A skip counts as RESULT_OK with a skip event. Any survey answers are included only if
        // they were stored before the skip.
        setResult(RESULT_OK, new Intent().putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_TASK_RESULT", getResult()));
        finish();
    }

    @Override
    public void onResult(InterventionFollowUpResult r) {
        // The task finishes here, not after the survey. Only the finish event is added; the
        // follow-up result argument itself is not stored.
        getResult().getEventList().add(new TaskEvent("EVENT_FINISH"));
        setResult(RESULT_OK, new Intent().putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_TASK_RESULT", getResult()));
        finish();
    }

    @Override
    public void onQuestionsAnswered(@NonNull List<SurveyQuestionResult> sqr) {
        // The answers are stored but the task stays open. The tip comes next, and the finish event
        // is logged only later in onResult.
        getResult().setSurveyResults(sqr);
        showSleepTip();
    }

    @NonNull
    abstract BaseResult getResult();

    /**
     * Reached from onStartTask; a subclass decides which show method comes next.
     */
    abstract void showNextPage();

    void setStep(int step) {
        // Updates only the header and leaves the step field as it is.
        header.setStep(step);
    }

    void showSleepCheckIn(@StringRes int checkInResId) {
        // The check-in is always step 1, with a fixed title; the caller chooses the body text.
        setStep(1);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container,
                        InterventionCheckinFragment.newInstanceWithSkip(R.string.sleep_intervention_title,
                                checkInResId,
                                R.drawable.cover_sleep_intervention_checkin,
                                true),
                        InterventionCheckinFragment.TAG)
                .commit();
    }

    void showCoverPages(CoverPage[] pages) {
        // Cover pages are always step 2, which in the experimental version is the same step the
        // survey uses.
        setStep(2);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container,
                        InterventionCoverFragment.newInstance(R.string.sleep_intervention_title, pages, false, true),
                        InterventionCoverFragment.TAG)
                .commit();
    }

    void showSurvey() {
        SurveyPage[] questions;
        // Experimental: one page with three questions, at step 2. Otherwise: three pages with 2, 2
        // and 3 questions (seven in all), at step 3.
        if (interventionVersion == Constants.InterventionVersion.EXPERIMENTAL) {
            setStep(2);
            questions = new SurveyPage[] {
                    new SurveyPage(new SurveyQuestion[] {
                            new SurveyQuestion(R.string.survey_sleep_intervention_ext_question_1,
                                    R.array.survey_sleep_intervention_ext_answers_1),

                            new SurveyQuestion(R.string.survey_sleep_intervention_ext_question_2,
                                    R.array.survey_sleep_intervention_ext_answers_2),

                            new SurveyQuestion(R.string.survey_sleep_intervention_ext_question_3,
                                    R.array.survey_sleep_intervention_ext_answers_3)
                    })
            };
        } else {
            setStep(3);
            questions = new SurveyPage[] {
                    new SurveyPage(new SurveyQuestion[] {
                            new SurveyQuestion(R.string.survey_sleep_intervention_ctrl_question_1,
                                    R.array.survey_sleep_intervention_ctrl_answers_1),

                            new SurveyQuestion(R.string.survey_sleep_intervention_ctrl_question_2,
                                    R.array.survey_sleep_intervention_ctrl_answers_2)
                    }),
                    new SurveyPage(new SurveyQuestion[] {
                            new SurveyQuestion(R.string.survey_sleep_intervention_ctrl_question_3,
                                    R.array.survey_sleep_intervention_ctrl_answers_3),

                            new SurveyQuestion(R.string.survey_sleep_intervention_ctrl_question_4,
                                    R.array.survey_sleep_intervention_ctrl_answers_4)
                    }),
                    new SurveyPage(new SurveyQuestion[] {
                            new SurveyQuestion(R.string.survey_sleep_intervention_ctrl_question_5,
                                    R.array.survey_sleep_intervention_ctrl_answers_5),

                            new SurveyQuestion(R.string.survey_sleep_intervention_ctrl_question_6,
                                    R.array.survey_sleep_intervention_ctrl_answers_6),

                            new SurveyQuestion(R.string.survey_sleep_intervention_ctrl_question_7,
                                    R.array.survey_sleep_intervention_ctrl_answers_7)
                    }),
            };
        }

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container,
                        SurveyFragment.newInstance(questions),
                        SurveyFragment.TAG)
                .commit();
    }

    private void showSleepTip() {
        // The tip takes the last step, which equals the header's maximum set in onCreate, so the
        // header ends full.
        setStep(interventionVersion == Constants.InterventionVersion.EXPERIMENTAL ? 3 : 4);

        SleepTipFragment sleepTipFragment;
        // Only days 7–12 and 16–21 have tips, twelve values in all. Any other value, such as 13,
        // 15 or -1 from a missing extra, falls to the default case.
        switch (sleepDayCount) {
            case 7:
                sleepTipFragment = SleepTipFragment.newInstance(R.string.sleep_tip_title_day_7, R.string.sleep_tip_body_day_7);
                break;
            case 8:
                sleepTipFragment = SleepTipFragment.newInstance(R.string.sleep_tip_title_day_8, R.string.sleep_tip_body_day_8);
                break;
            case 9:
                sleepTipFragment = SleepTipFragment.newInstance(R.string.sleep_tip_title_day_9, R.string.sleep_tip_body_day_9);
                break;
            case 10:
                sleepTipFragment = SleepTipFragment.newInstance(R.string.sleep_tip_title_day_10, R.string.sleep_tip_body_day_10);
                break;
            case 11:
                sleepTipFragment = SleepTipFragment.newInstance(R.string.sleep_tip_title_day_11, R.string.sleep_tip_body_day_11);
                break;
            case 12:
                sleepTipFragment = SleepTipFragment.newInstance(R.string.sleep_tip_title_day_12, R.string.sleep_tip_body_day_12);
                break;
            case 16:
                sleepTipFragment = SleepTipFragment.newInstance(R.string.sleep_tip_title_day_16, R.string.sleep_tip_body_day_16);
                break;
            case 17:
                sleepTipFragment = SleepTipFragment.newInstance(R.string.sleep_tip_title_day_17, R.string.sleep_tip_body_day_17);
                break;
            case 18:
                sleepTipFragment = SleepTipFragment.newInstance(R.string.sleep_tip_title_day_18, R.string.sleep_tip_body_day_18);
                break;
            case 19:
                sleepTipFragment = SleepTipFragment.newInstance(R.string.sleep_tip_title_day_19, R.string.sleep_tip_body_day_19);
                break;
            case 20:
                sleepTipFragment = SleepTipFragment.newInstance(R.string.sleep_tip_title_day_20, R.string.sleep_tip_body_day_20);
                break;
            case 21:
                sleepTipFragment = SleepTipFragment.newInstance(R.string.sleep_tip_title_day_21, R.string.sleep_tip_body_day_21);
                break;
            default:
                // The exception propagates out of onQuestionsAnswered. For a count of 13 the
                // message reads Invalid dayCount={'13'}.
                throw new IllegalArgumentException(String.format("Invalid dayCount={'%d'}", sleepDayCount));
        }

        // The tip replaces the survey in the same container; onResult is what ends the task.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container,
                        sleepTipFragment,
                        SleepTipFragment.TAG)
                .commit();
    }
}
