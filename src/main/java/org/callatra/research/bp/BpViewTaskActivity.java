/*
 * Extends ResearchStack's ViewTaskActivity with a BpTaskToolbar and refreshes it per step. After
 * each step is shown, showStep updates the toolbar icons, overlap and hiding, the step progress
 * text, the status bar colour and the volume stream. It then passes the current TaskResult to step
 * layouts that implement BpResultListener. Step layouts opt into toolbar clicks, media volume and
 * forwarded activity results through interfaces checked with instanceof. The static helpers take
 * the activity and layout as arguments, so other task screens can share them.
 */
package org.callatra.research.bp;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.ViewTaskActivity;
import org.researchstack.backbone.ui.step.layout.ActiveStepLayout;
import org.researchstack.backbone.ui.step.layout.StepLayout;
import org.researchstack.backbone.utils.TextUtils;
import org.callatra.research.bp.step.BpActivityResultListener;
import org.callatra.research.bp.step.BpResultListener;
import org.callatra.research.bp.toolbar.BpTaskToolbar;
import org.callatra.research.bp.toolbar.BpTaskToolbarActionManipulator;

public class BpViewTaskActivity extends ViewTaskActivity {

    protected TextView stepProgressTextView;
    protected ViewGroup toolbarContainer;

    /**
     * Returns null when the base toolbar is not a BpTaskToolbar. onCreate, onCreateOptionsMenu and
     * showStep use the result directly, so the bp_task_toolbar view has to be one.
     */
    protected BpTaskToolbar getToolbar() {
        if (this.toolbar != null && this.toolbar instanceof BpTaskToolbar) {
            return (BpTaskToolbar) this.toolbar;
        }

        return null;
    }

    /**
     * Implemented by step layouts that decide, each time they are shown, whether the volume keys
     * should control media playback.
     */
    public interface MediaVolumeController {
        boolean controlMediaVolume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ret = super.onCreateOptionsMenu(menu);
        getToolbar().refreshToolbarIcons(currentStepLayout, getSupportActionBar());
        return ret;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextUtils.adjustFontScale(getResources().getConfiguration(), this, 1.3f);

        this.stepProgressTextView = (TextView)findViewById(R.id.bp_step_progress_textview);
        this.toolbarContainer = (ViewGroup)findViewById(R.id.bp_toolbar_container);

        // Setup defaults for toolbar
        BpTaskToolbar bpToolbar = getToolbar();
        bpToolbar.setDefaultLeftIcon(R.drawable.bp_ic_close); // cancel button for ViewTaskActivity
        bpToolbar.setDefaultRightIcon(-1);
        bpToolbar.setDefaultStepProgressColor(R.color.darkGrayText);
        bpToolbar.setDefaultTintColor(R.color.salmon);
        bpToolbar.setDefaultBehindToolbar(false);
        bpToolbar.setDefaultStatusBarColor(R.color.statusBarGrey);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Always reports the item as consumed, whatever toolbarItemClicked returns.
        toolbarItemClicked(item, currentStepLayout, this);
        return true;
    }

    @Override
    public void showStep(Step step, boolean addToBackStack) {
        super.showStep(step, addToBackStack);
        BpTaskToolbar taskToolbar = getToolbar();

        taskToolbar.refreshToolbarIcons(currentStepLayout, getSupportActionBar());
        taskToolbar.refreshViewBehindToolbar(root, currentStepLayout);
        taskToolbar.refreshViewHideToolbar(currentStepLayout, toolbarContainer);

        // Progress text is computed from the task and the current step, then applied to the
        // layout's progress view.
        BpTaskToolbar.Progress stepProgress = taskToolbar.createOrderedTaskStepProgressText(
                task, currentStep);
        taskToolbar.refreshStepProgress(currentStepLayout, stepProgressTextView, stepProgress);
        taskToolbar.setStatusBarColor(this, currentStepLayout);
        refreshVolumeControl(this, currentStepLayout);

        // Listeners receive the live taskResult each time their step is shown.
        callTaskResultListener(taskResult, currentStepLayout);
    }

    /**
     * Gives the step layout the first chance to handle the click. For the clear item, the
     * manipulator's answer is returned as is; for Up, its answer decides whether the confirm-exit
     * dialog is skipped. For example, Up on a layout whose bpToolbarLeftIconClicked returns false
     * shows the dialog and returns true, while any other item on a non-manipulator layout returns
     * false.
     */
    public static boolean toolbarItemClicked(MenuItem item, StepLayout stepLayout,
            ViewTaskActivity activity) {
        // Let the step layout handle the click first
        boolean handled = false;
        if (stepLayout instanceof BpTaskToolbarActionManipulator) {
            BpTaskToolbarActionManipulator manipulator = (BpTaskToolbarActionManipulator)stepLayout;
            if (item.getItemId() == R.id.rsb_clear_menu_item) {
                return manipulator.bpToolbarRightIconClicked();
            } else if (item.getItemId() == android.R.id.home) {
                handled = manipulator.bpToolbarLeftIconClicked();
            }
        }

        // Respond to the action bar's Up/Home button
        if (!handled && item.getItemId() == android.R.id.home) {
            activity.showConfirmExitDialog();
            return true;
        }
        return handled;
    }

    public static void callTaskResultListener(TaskResult taskResult, StepLayout stepLayout) {
        if (stepLayout instanceof BpResultListener) {
            ((BpResultListener) stepLayout).bpTaskResult(taskResult);
        }
    }

    public static void refreshVolumeControl(Activity activity, StepLayout stepLayout) {
        // Integer.MIN_VALUE equals AudioManager.USE_DEFAULT_STREAM_TYPE and restores the default
        // volume key behaviour. The MediaVolumeController check comes first, so a layout that
        // implements it and returns false gets the default even if it is also an ActiveStepLayout.
        int streamType = Integer.MIN_VALUE;
        if (stepLayout instanceof BpViewTaskActivity.MediaVolumeController) {
            BpViewTaskActivity.MediaVolumeController controller = (BpViewTaskActivity.MediaVolumeController)stepLayout;
            if (controller.controlMediaVolume()) {
                streamType = AudioManager.STREAM_MUSIC;
            }
        } else if (stepLayout instanceof ActiveStepLayout) {
                streamType = AudioManager.STREAM_MUSIC;
        }
        activity.setVolumeControlStream(streamType);
    }

    @Override
    public void onDataAuth() {
        storageAccessUnregister();

        BpMainApplication.mockAuthenticate(this);

        super.onDataReady();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first, then the current step layout, if it implements
        // BpActivityResultListener, receives the same request code, result code and data.
        super.onActivityResult(requestCode, resultCode, data);
        StepLayout stepLayout = getCurrentStepLayout();
        if (stepLayout instanceof BpActivityResultListener) {
            ((BpActivityResultListener)stepLayout).onActivityFinished(
                    requestCode, resultCode, data);
        }
    }

    /**
     * Layout and view ids given to the base class for its content view, toolbar and step switcher.
     */
    @Override
    public int getContentViewId() {
        return R.layout.bp_activity_view_task;
    }

    @Override
    @IdRes
    public int getToolbarResourceId() {
        return R.id.bp_task_toolbar;
    }

    @Override
    @IdRes
    public int getViewSwitcherRootId() {
        return R.id.bp_step_switcher;
    }

}
