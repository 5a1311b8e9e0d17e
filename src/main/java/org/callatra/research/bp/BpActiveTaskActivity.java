/*
 * Extends the ResearchStack active task screen with a custom toolbar, a watch helper and a
 * quick-instructions sub-task. onCreate sets the BpTaskToolbar defaults and looks up the views.
 * Each showStep then hides the title button, lets the superclass swap in the new step layout, and
 * refreshes toolbar icons, progress text, status bar colour, volume control and the task result
 * listener for that layout. Quick-instructions results advance the task on success, and other
 * activity results are forwarded to the current step layout if it listens for them. The watch
 * helper reads the live task result and step layout through a listener and is told when results
 * are discarded.
 */
package org.callatra.research.bp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.researchstack.backbone.factory.IntentFactory;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.task.Task;
import org.researchstack.backbone.ui.ActiveTaskActivity;
import org.researchstack.backbone.ui.step.layout.StepLayout;
import org.researchstack.backbone.utils.TextUtils;
import org.callatra.bridge.researchstack.BpTaskFactory;
import org.callatra.research.bp.step.BpActivityResultListener;
import org.callatra.research.bp.step.BpCameraBloodPressureStepLayout;
import org.callatra.research.bp.toolbar.BpTaskToolbar;
import org.callatra.research.bp.wearable.BpWatchServiceHelper;

public class BpActiveTaskActivity extends ActiveTaskActivity {

    /**
     * runBpQuickInstructions starts its sub-task with this code, and onActivityResult matches it
     * to decide whether to advance.
     */
    public static int REQUEST_CODE_QUICK_INSTRUCTIONS = 1501;

    protected BpWatchServiceHelper watchHelper;

    public BpWatchServiceHelper getWatchHelper() {
        return watchHelper;
    }

    /**
     * Returns the inherited toolbar only when it is a BpTaskToolbar, otherwise null; the callers
     * in this class use the result directly, so the layout must provide that toolbar type.
     */
    protected BpTaskToolbar getToolbar() {
        if (toolbar != null && toolbar instanceof BpTaskToolbar) {
            return (BpTaskToolbar) toolbar;
        } else {
            return null;
        }
    }

    private TextView stepProgressTextView;
    protected LinearLayout toolbarContainer;
    protected Button taskToolbarButton;

    public LinearLayout getToolbarContainer() {
        return toolbarContainer;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean showMenu = super.onCreateOptionsMenu(menu);

        BpTaskToolbar toolbar = getToolbar();
        // Icons are recomputed for whichever step layout is current when the menu is rebuilt.
        toolbar.refreshToolbarIcons(currentStepLayout, getSupportActionBar());
        return showMenu;
    }

    @Override
    public void onDataAuth() {
        // Skips the superclass authentication: storage access is unregistered,
        // BpMainApplication.mockAuthenticate is called, and the task goes straight on through
        // onDataReady.
        storageAccessUnregister();
        BpMainApplication.mockAuthenticate(this);
        super.onDataReady();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextUtils.adjustFontScale(getResources().getConfiguration(), this, 1.3F);
        this.stepProgressTextView = findViewById(R.id.crf_step_progress_textview);
        this.toolbarContainer = findViewById(R.id.bp_toolbar_container);
        BpTaskToolbar toolbar = getToolbar();
        toolbar.setDefaultLeftIcon(R.drawable.bp_ic_close);
        toolbar.setDefaultRightIcon(-1);
        toolbar.setDefaultStepProgressColor(R.color.darkGrayText);
        toolbar.setDefaultTintColor(R.color.salmon);
        toolbar.setDefaultBehindToolbar(true);
        toolbar.setDefaultStatusBarColor(R.color.statusBarGrey);
        this.taskToolbarButton = findViewById(R.id.bp_task_toolbar_button_title);
        // Must come after stepProgressTextView is looked up, because it may set that view's alpha.
        this. ifApplicableForceHideProgressForCalibration();
        // The listener field is initialised during construction, so the helper already has a
        // non-null listener here.
        watchHelper = new BpWatchServiceHelper(watchHelperListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resume the camera capture step layout if it is the current step
        if (currentStepLayout != null && currentStepLayout instanceof BpCameraBloodPressureStepLayout) {
            ((BpCameraBloodPressureStepLayout)currentStepLayout).resumeActiveStepLayout();
        }
    }

    protected void ifApplicableForceHideProgressForCalibration() {
        // Only a task with the identifier "Baseline" hides its progress, and a null task returns
        // early; alpha 0 hides the bar and text but keeps their layout space.
        if (task == null || !task.getIdentifier().equals("Baseline")) {
            return;
        }
        getToolbar().getProgressBar().setAlpha(0);
        stepProgressTextView.setAlpha(0);
    }

    @Override
    public void notifyStepOfBackPress() {
        // Temporarily enable the back button so the step is notified of the back press
        boolean originalValue = isBackButtonEnabled;
        isBackButtonEnabled = true;
        super.notifyStepOfBackPress();
        isBackButtonEnabled = originalValue;
    }

    @Override
    public void showStep(Step step, boolean isAddedToBackStack) {
        // The title button is hidden before every step, so a step that wants it must call
        // showTaskToolbarTitleButton again after it is shown.
        taskToolbarButton.setVisibility(View.GONE);
        super.showStep(step, isAddedToBackStack);

        BpTaskToolbar toolbar = getToolbar();
        // These refreshes read currentStepLayout, which super.showStep has just replaced, so they
        // have to run after it.
        toolbar.refreshToolbarIcons(currentStepLayout, getSupportActionBar());
        toolbar.refreshViewBehindToolbar(root, currentStepLayout);
        toolbar.refreshViewHideToolbar(currentStepLayout, toolbarContainer);
        // Progress text is built from the ordered task and the step now shown, then applied to the
        // layout and text view.
        BpTaskToolbar.Progress progress = toolbar.createOrderedTaskStepProgressText(this.task, this.currentStep);
        toolbar.refreshStepProgress(currentStepLayout, stepProgressTextView, progress);
        toolbar.setStatusBarColor(this, currentStepLayout);
        BpViewTaskActivity.refreshVolumeControl(this, currentStepLayout);
        BpViewTaskActivity.callTaskResultListener(this.taskResult, currentStepLayout);
    }

    @Override
    @IdRes public int getToolbarResourceId() {
        return R.id.crf_task_toolbar;
    }

    @Override
    public int getViewSwitcherRootId() {
        return R.id.bp_step_switcher;
    }

    @Override
    protected void lockOrientation() {
    }

    @Override
    protected void unlockOrientation() {

    }

    public void showTaskToolbarTitleButton(String title, View.OnClickListener clickListener){
        SpannableString content = new SpannableString(title);
        // The underline spans the whole title, so title must be non-null.
        content.setSpan(new UnderlineSpan(), 0, title.length(), 0);

    //assigning your button to this now underlined text
        taskToolbarButton.setText(content);

        taskToolbarButton.setOnClickListener(clickListener);
        taskToolbarButton.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item goes to the shared handler, and returning true consumes the event, so
        // the superclass handler is never called.
        BpViewTaskActivity.toolbarItemClicked(item, currentStepLayout, this);
        return true;
    }

    @Override
    public int getContentViewId() {
        return R.layout.bp_activity_active_task;
    }


    /**
     * Gives the watch helper live reads of the activity's task result and step layout rather than
     * copies taken at creation; either may be null.
     */
    private BpWatchServiceHelper.WatchHelperListener watchHelperListener = new BpWatchServiceHelper.WatchHelperListener() {
        @Nullable
        @Override
        public TaskResult getTaskResult() {
            return taskResult;
        }

        @Nullable
        @Override
        public StepLayout getCurrentStepLayout() {
            return currentStepLayout;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed quick-instructions task leaves the current step in place; only
        // RESULT_OK advances.
        if (requestCode == REQUEST_CODE_QUICK_INSTRUCTIONS) {
            // If results ok, show next step
            if (resultCode == Activity.RESULT_OK) {
                showNextStep();
            }
        }
        else {
            // Any other request code is passed to the step layout when it implements
            // BpActivityResultListener; the superclass has already seen the result.
            StepLayout stepLayout = getCurrentStepLayout();
            if (stepLayout instanceof BpActivityResultListener) {
                ((BpActivityResultListener)stepLayout).onActivityFinished(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onExecuteStepAction(int action) {

        // When action is 2 and the current layout listens for activity results, results are
        // discarded and the activity finishes without the superclass handling the action.
        if ((action == 2) && getCurrentStepLayout() instanceof BpActivityResultListener) {
            discardResultsAndFinish();
            return;
        }
        super.onExecuteStepAction(action);
    }

    public void runBpQuickInstructions() {
        // Builds the instruction task from a named content resource and runs it in a new instance
        // of this same activity class for a result.
        BpTaskFactory factory = new BpTaskFactory();
        Task quickInstructionTask = factory.createTask(
                this, "how_to_measure_bp_instruction_content");
        Intent quickInstructionIntent = IntentFactory.INSTANCE.newTaskIntent(
                this, BpActiveTaskActivity.class, quickInstructionTask);
        startActivityForResult(quickInstructionIntent, REQUEST_CODE_QUICK_INSTRUCTIONS);
    }

    @Override
    protected void discardResultsAndFinish() {
        // The watch is told to discard first, before the superclass discards and finishes.
        watchHelper.watchDiscardResultsAndFinish(getApplicationContext());
        super.discardResultsAndFinish();
    }

    /**
     * Returns the same helper as getWatchHelper.
     */
    public BpWatchServiceHelper getWatchProviderHelper() {
        return watchHelper;
    }
}
