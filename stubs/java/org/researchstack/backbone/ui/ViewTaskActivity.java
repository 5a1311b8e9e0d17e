// Replaces ResearchStack's ViewTaskActivity (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import org.researchstack.backbone.R;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.task.Task;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.ui.step.layout.StepLayout;
import org.researchstack.backbone.ui.step.layout.StepPermissionRequest;
import org.researchstack.backbone.ui.views.StepSwitcher;
import org.researchstack.backbone.utils.StepLayoutHelper;

import java.util.Date;

/**
 * Runs a task: shows its steps one by one through their step layouts, keeps their results in the
 * task result and returns it under {@link #EXTRA_TASK_RESULT} with RESULT_OK when the task ends,
 * or RESULT_CANCELED when it is discarded.
 */
public class ViewTaskActivity extends PinCodeActivity implements StepCallbacks {
    public static final String EXTRA_TASK = "ViewTaskActivity.ExtraTask";
    public static final String EXTRA_TASK_RESULT = "ViewTaskActivity.ExtraTaskResult";
    public static final String EXTRA_STEP = "ViewTaskActivity.ExtraStep";

    /** Told the task's result each time a step layout that implements it is shown. */
    public interface ResultListener {
        void taskResult(ViewTaskActivity activity, TaskResult taskResult);
    }

    protected Toolbar toolbar;
    protected StepSwitcher root;
    protected Task task;
    protected Step currentStep;
    protected StepLayout currentStepLayout;
    protected TaskResult taskResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        setContentView(getContentViewId());
        toolbar = (Toolbar) findViewById(getToolbarResourceId());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        root = (StepSwitcher) findViewById(getViewSwitcherRootId());

        Bundle state = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        task = (Task) state.getSerializable(EXTRA_TASK);
        taskResult = (TaskResult) state.getSerializable(EXTRA_TASK_RESULT);
        currentStep = (Step) state.getSerializable(EXTRA_STEP);
        if (taskResult == null) {
            taskResult = new TaskResult(task.getIdentifier());
            taskResult.setStartDate(new Date());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(EXTRA_TASK, task);
        outState.putSerializable(EXTRA_TASK_RESULT, taskResult);
        outState.putSerializable(EXTRA_STEP, currentStep);
    }

    public int getContentViewId() {
        return R.layout.rsb_activity_step_switcher;
    }

    public int getToolbarResourceId() {
        return R.id.rsb_toolbar;
    }

    public int getViewSwitcherRootId() {
        return R.id.rsb_step_switcher;
    }

    /** Shows the current step again (after a restart), or else the first one. */
    @Override
    public void onDataReady() {
        super.onDataReady();
        if (currentStepLayout != null) {
            return;
        }
        Step step = currentStep != null ? currentStep : task.getStepAfterStep(null, taskResult);
        if (step == null) {
            saveAndFinish();
        } else {
            showStep(step, false);
        }
    }

    @Override
    public void onDataFailed() {
        super.onDataFailed();
        finish();
    }

    /** Shows the step's layout in place of the current one; back marks a move to an earlier step. */
    public void showStep(Step step, boolean back) {
        StepLayout layout = StepLayoutHelper.createLayoutFromStep(step, this);
        layout.setCallbacks(this);
        layout.initialize(step, taskResult.getStepResult(step.getIdentifier()));
        currentStep = step;
        currentStepLayout = layout;
        root.show(layout.getLayout(), back);
        if (layout instanceof ResultListener) {
            ((ResultListener) layout).taskResult(this, taskResult);
        }
        int title = step.getStepTitle();
        setTitle(title != 0 ? getString(title) : step.getTitle());
        supportInvalidateOptionsMenu();
    }

    protected void showNextStep() {
        Step next = task.getStepAfterStep(currentStep, taskResult);
        if (next == null) {
            saveAndFinish();
        } else {
            showStep(next, false);
        }
    }

    protected void showPreviousStep() {
        Step previous = task.getStepBeforeStep(currentStep, taskResult);
        if (previous == null) {
            finish();
        } else {
            showStep(previous, true);
        }
    }

    protected void saveAndFinish() {
        taskResult.setEndDate(new Date());
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_TASK_RESULT, taskResult));
        finish();
    }

    protected void discardResultsAndFinish() {
        setResult(RESULT_CANCELED);
        finish();
    }

    protected void onExecuteStepAction(int action) {
        if (action == ACTION_NEXT) {
            showNextStep();
        } else if (action == ACTION_PREV) {
            showPreviousStep();
        } else if (action == ACTION_END) {
            discardResultsAndFinish();
        }
    }

    @Override
    public void onSaveStep(int action, Step step, StepResult result) {
        if (result != null) {
            taskResult.setStepResultForStepIdentifier(step.getIdentifier(), result);
        }
        onExecuteStepAction(action);
    }

    @Override
    public void onCancelStep() {
        discardResultsAndFinish();
    }

    public StepLayout getCurrentStepLayout() {
        return currentStepLayout;
    }

    /** Lets the current layout handle back; it saves its step and asks to go back itself. */
    public void notifyStepOfBackPress() {
        if (currentStepLayout != null) {
            currentStepLayout.isBackEventConsumed();
        }
    }

    @Override
    public void onBackPressed() {
        notifyStepOfBackPress();
    }

    public void showConfirmExitDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.rsb_are_you_sure)
                .setPositiveButton(R.string.rsb_discard_results, (dialog, which) -> discardResultsAndFinish())
                .setNegativeButton(R.string.rsb_cancel, null).show();
    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rsb_task_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            notifyStepOfBackPress();
            return true;
        } else if (item.getItemId() == R.id.rsb_clear_menu_item) {
            showConfirmExitDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (currentStepLayout instanceof StepPermissionRequest) {
            ((StepPermissionRequest) currentStepLayout).onUpdateForPermissionResult();
        }
    }
}
