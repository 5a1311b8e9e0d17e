/*
 * Adapts the ResearchStack onboarding task screen: it styles the task toolbar, shows step
 * progress, sets a background color per step layout, and handles the reconsent flow. Each showStep
 * calls refreshToolbar, which refreshes the toolbar, then refreshStepProgress, then the background
 * color for the current step layout. During registration and reconsent the task result is written
 * to BpPrefs on every forward or back step. After reconsent, saving opens the overview in a
 * cleared task, while cancelling clears the stored result and finishes without the superclass
 * handling.
 */
package org.callatra.research.bp;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.annotation.IdRes;
import android.support.v4.content.res.ResourcesCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.researchstack.backbone.onboarding.OnboardingTaskType;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.task.OrderedTask;
import org.researchstack.backbone.ui.OnboardingTaskActivity;
import org.researchstack.backbone.ui.step.layout.ConsentVisualStepLayout;
import org.researchstack.backbone.ui.step.layout.StepLayout;
import org.researchstack.backbone.utils.TextUtils;
import org.callatra.bridge.researchstack.BpPrefs;
import org.callatra.research.bp.step.BpFormStep;
import org.callatra.research.bp.step.BpFormStepLayout;
import org.callatra.research.bp.step.BpInterventionOptInStepLayout;
import org.callatra.research.bp.step.BpResultListener;
import org.callatra.research.bp.step.consent.BpConsentEligibilityStepLayout;
import org.callatra.research.bp.step.consent.BpEmailLoginStepLayout;
import org.callatra.research.bp.toolbar.BpTaskToolbar;

public class BpOnboardingTaskActivity extends OnboardingTaskActivity {
    /**
     * Shows the formatted count text for the current step; refreshStepProgress hides it as
     * INVISIBLE when there is no progress to show.
     */
    protected TextView stepProgressTextView;

    /**
     * Its background is reset on every step from getBackgroundColor.
     */
    protected ViewGroup activityContainer;

    protected  ViewGroup toolbarContainer;

    /**
     * The order of this list fixes the question numbers; for example "consent.quizPrivacyForm" is
     * question 2 of 4.
     */
    public static final List<String> QUIZ_FORM_STEP_ID_LIST =
            Arrays.asList("consent.quizPurposeForm", "consent.quizPrivacyForm",
                    "consent.quizDiagnosisForm", "consent.quizDataStorageForm");

    /**
     * A step layout that implements this chooses the container background; getBackgroundColor uses
     * white for any other layout.
     */
    public interface BackgroundColorManipulator {
        @ColorRes
        int onboardingActivityBackgroundColor();
    }

    @Override
    public void onDataAuth() {
        storageAccessUnregister();

        // Instead of an authentication step, the activity calls mockAuthenticate and goes straight
        // to onDataReady.
        BpMainApplication.mockAuthenticate(this);
        super.onDataReady();
    }

     protected BpTaskToolbar getToolbar() {
        // Returns null for any other toolbar type, yet onCreateOptionsMenu, onCreate and
        // refreshToolbar call methods on the result directly, so the layout must supply a
        // BpTaskToolbar.
        if (toolbar != null && toolbar instanceof BpTaskToolbar) {
            return (BpTaskToolbar)toolbar;
        } else {
            return null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        getToolbar().refreshToolbarIcons(currentStepLayout, getSupportActionBar());
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextUtils.adjustFontScale(getResources().getConfiguration(), this, 1.3F);

        activityContainer = (ViewGroup) findViewById(R.id.bp_onboarding_activity_container);

        stepProgressTextView = (TextView) findViewById(R.id.bp_step_progress_textview);
        toolbarContainer = (ViewGroup) findViewById(R.id.bp_toolbar_container);

        // These defaults are set once here; refreshToolbar applies the per-step settings each time
        // a step is shown.
        BpTaskToolbar bpToolbar = getToolbar();
        bpToolbar.setDefaultLeftIcon(R.drawable.bp_ic_close);
        bpToolbar.setDefaultRightIcon(-1);
        bpToolbar.setDefaultStepProgressColor(R.color.darkGrayText);
        bpToolbar.setDefaultTintColor(R.color.salmon);
        bpToolbar.setDefaultBehindToolbar(false);
        bpToolbar.setDefaultStatusBarColor(R.color.statusBarGrey);
    }

    @Override
    protected void onExecuteStepAction(int action) {
        // action 2 is cancel
        if (action == 2) {
            // Cancel goes to this class's override, which handles reconsent itself and hands every
            // other task to the superclass.
            discardResultsAndFinish();
        } else {
            super.onExecuteStepAction(action);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Toolbar item handling is shared with BpViewTaskActivity
        BpViewTaskActivity.toolbarItemClicked(item, currentStepLayout, this);
        // Always reports the item as handled, so no other handler sees the selection.
        return true;
    }

    @Override
    public void showStep(Step step, boolean backNavigation) {
        super.showStep(step, backNavigation);

        // Runs after super.showStep so that currentStepLayout and currentStep already refer to the
        // new step.
        refreshToolbar();

        if (getCurrentStepLayout() instanceof BpResultListener) {
            ((BpResultListener) getCurrentStepLayout()).bpTaskResult(taskResult);
        }

        if (isRegistrationOrReconsent()) {
            // Saved on each step change, so the stored result keeps up with the user's progress
            // through the task.
            BpPrefs.getInstance().setOnboardingTaskResult(taskResult);
        }

        BpViewTaskActivity.callTaskResultListener(taskResult, currentStepLayout);
    }

    @Override
    protected void showPreviousStep() {
        // Going back also rewrites the stored result, so the prefs match the result after the
        // previous step is shown.
        super.showPreviousStep();

        if (isRegistrationOrReconsent()) {
            BpPrefs.getInstance().setOnboardingTaskResult(taskResult);
        }
    }

    @Override
    protected void saveAndFinish() {

        if (OnboardingTaskType.RECONSENT.toString().equals(task.getIdentifier())) {
            // After reconsent, start the overview screen in a fresh task
            Intent mainActivityIntent = new Intent(this, BpOverviewActivity.class);
            // NEW_TASK together with CLEAR_TASK clears the existing back stack, so the overview
            // starts fresh before super.saveAndFinish closes this screen.
            mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.startActivity(mainActivityIntent);
        }

        super.saveAndFinish();
    }

    @Override
    protected void discardResultsAndFinish() {
        if (OnboardingTaskType.RECONSENT.toString().equals(task.getIdentifier())) {
            taskResult = null; // we discard results, so clear the task result
            setResult(RESULT_CANCELED);
            // The stored onboarding result is also cleared, so a cancelled reconsent leaves
            // nothing in prefs, and finish is called without the superclass handling.
            BpPrefs.getInstance().setOnboardingTaskResult(null);
            finish();
        } else {
            super.discardResultsAndFinish();
        }
    }

    /**
     * @return true iff task identifier is either "registration" or "reconsent",
     * in which case the task result is stored in prefs.
     */
    protected boolean isRegistrationOrReconsent() {
        // The identifier is compared with the enum constants' toString values.
        return OnboardingTaskType.REGISTRATION.toString().equals(task.getIdentifier()) ||
                OnboardingTaskType.RECONSENT.toString().equals(task.getIdentifier());
    }

    public void refreshToolbar() {
        BpTaskToolbar bpToolbar = getToolbar();
        bpToolbar.refreshToolbarIcons(currentStepLayout, getSupportActionBar());
        bpToolbar.refreshViewBehindToolbar(root, currentStepLayout);
        bpToolbar.refreshViewHideToolbar(currentStepLayout, toolbarContainer);
        bpToolbar.setStatusBarColor(this, currentStepLayout);
        BpViewTaskActivity.refreshVolumeControl(this, currentStepLayout);
        BpViewTaskActivity.callTaskResultListener(taskResult, currentStepLayout);

        // Progress is refreshed before the background so both match the same current step.
        refreshStepProgress(bpToolbar, currentStepLayout, currentStep);

        activityContainer.setBackgroundResource(getBackgroundColor(currentStepLayout));
    }

    @ColorRes
    protected int getBackgroundColor(StepLayout stepLayout) {
        if (stepLayout instanceof BackgroundColorManipulator) {
            return ((BackgroundColorManipulator) stepLayout).onboardingActivityBackgroundColor();
        } else {
            return R.color.white;
        }
    }

    protected void refreshStepProgress(BpTaskToolbar toolbar, StepLayout stepLayout, Step step) {
        boolean showProgress = false;
        // -1 marks an unknown count; the text is drawn only when both values are at least 0.
        int progressCount = -1;
        int progressTotal = -1;
        int progressFormat = R.string.bp_step_progress;
        if (step != null && QUIZ_FORM_STEP_ID_LIST.contains(step.getIdentifier())) {
            showProgress = true;
            progressCount = QUIZ_FORM_STEP_ID_LIST.indexOf(step.getIdentifier()) + 1;
            progressTotal = QUIZ_FORM_STEP_ID_LIST.size();
            progressFormat = R.string.bp_question_progress;
        } else if (stepLayout instanceof ConsentVisualStepLayout) {
            showProgress = true;
            ConsentVisualStepLayout visualLayout = (ConsentVisualStepLayout)stepLayout;
            // the first section is not counted in the section total
            progressCount = visualLayout.getSectionIndex() + 1;
            // For example, section index 2 in a layout with 6 sections gives 3 of 5.
            progressTotal = visualLayout.getSectionCount() - 1;
        } else if (((stepLayout instanceof BpFormStepLayout && !(stepLayout instanceof BpEmailLoginStepLayout) && !(stepLayout instanceof BpConsentEligibilityStepLayout))
                || stepLayout instanceof BpInterventionOptInStepLayout) && task instanceof OrderedTask) {
            // No progress is shown for the email login and eligibility steps.
            showProgress = true;
            // BpFormStep and opt-in steps are counted in task order, and the count records the
            // position of the current step among them; for steps [form, instruction, form, opt-in]
            // with the second form current, the result is 2 of 3, and the count stays 0 if the
            // step is not found.
            progressCount = 0;
            progressTotal = 0;
            for (Step oneStep: ((OrderedTask)task).getSteps()) {
                if (oneStep instanceof BpFormStep || oneStep instanceof BpInterventionOptInStepLayout.Step) {
                    progressTotal += 1;
                    if (oneStep.equals(step)) {
                        progressCount = progressTotal;
                    }
                }
            }
        }

        if (showProgress) {
            toolbar.showProgressInToolbar(true);
            if (progressCount >= 0 && progressTotal >= 0) {
                // The color comes from defaultStepProgressColor, so a subclass can change it.
                int progressColor = ResourcesCompat.getColor(getResources(), defaultStepProgressColor(), null);
                stepProgressTextView.setTextColor(progressColor);
                String progressCountStr = String.valueOf(progressCount);
                String progressTotalStr = String.valueOf(progressTotal);
                String progressText =  String.format(getString(progressFormat), progressCountStr, progressTotalStr);
                SpannableStringBuilder spannable = new SpannableStringBuilder(progressText);
                // The bold span starts at the first occurrence of the count text in the formatted
                // string.
                spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), progressText.indexOf(progressCountStr), progressText.indexOf(progressCountStr) + progressCountStr.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                stepProgressTextView.setText(spannable);
                stepProgressTextView.setVisibility(View.VISIBLE);
                // The toolbar receives the same count and total as the text.
                toolbar.setProgress(progressCount, progressTotal);
            } else {
                // INVISIBLE rather than GONE keeps the text's space in the layout, so the toolbar
                // does not shift between steps.
                stepProgressTextView.setVisibility(View.INVISIBLE);
            }
        } else {
            toolbar.showProgressInToolbar(false);
            stepProgressTextView.setVisibility(View.INVISIBLE);
        }
    }

    @ColorRes
    protected int defaultStepProgressColor() {
        return R.color.darkGrayText;
    }

    @Override
    public int getContentViewId() {
        // The superclass inflates this layout; the switcher and toolbar ids below must exist in
        // it.
        return R.layout.bp_activity_view_task;
    }

    @Override
    @IdRes
    public int getViewSwitcherRootId() {
        return R.id.bp_step_switcher;
    }

    @Override
    @IdRes
    public int getToolbarResourceId() {
        return R.id.bp_task_toolbar;
    }
}
