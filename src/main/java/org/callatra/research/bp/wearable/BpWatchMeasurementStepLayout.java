/*
 * Runs the phone side of a watch blood pressure measurement step. initialize binds the Step and
 * the host activity's BpWatchServiceHelper. A button tap then runs setupWatch, which gets the
 * watch service, checks the accessory status, and either alerts, opens the watch app's store page,
 * or sends a TASK_START message. The helper later calls bpReceived, bpCancelled or bpError on the
 * main thread, and bpReceived merges any cuff readings into the watch result and advances the
 * task. taskResult from the host should arrive before a measurement starts, since it supplies the
 * task identifier and cuff values.
 */
package org.callatra.research.bp.wearable;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.researchstack.backbone.factory.IntentFactory;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.task.NavigableOrderedTask;
import org.researchstack.backbone.task.Task;
import org.researchstack.backbone.ui.ViewTaskActivity;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.utils.LogExt;
import org.researchstack.backbone.utils.StepResultHelper;
import org.callatra.bridge.researchstack.BpBaselineManager;
import org.callatra.bridge.researchstack.BpDataProvider;
import org.callatra.bridge.researchstack.BpPrefs;
import org.callatra.bridge.researchstack.BpTaskFactory;
import org.callatra.research.bp.BpActiveTaskActivity;
import org.callatra.research.bp.BpViewTaskActivity;
import org.callatra.research.bp.R;
import org.callatra.research.bp.step.BpInstructionStep;
import org.callatra.research.bp.step.BpInstructionStepLayout;
import org.callatra.research.bp.step.BpInstructionSurveyItem;

/**
 * A step layout that manages waiting for a blood pressure reading from Samsung Gear watch
 */
public class BpWatchMeasurementStepLayout extends BpInstructionStepLayout implements
        BpWatchServiceHelper.BpStepLayoutWatchEventListener, ViewTaskActivity.ResultListener {

    private static final String TAG = BpWatchMeasurementStepLayout.class.getCanonicalName();
    /**
     * Set in initialize; refreshButtons treats null as not yet initialized, and its
     * showMoreInfoButton flag decides which button starts the measurement.
     */
    private Step watchSetupStep;
    /**
     * Created in initialize, so it posts to the looper of the thread that ran initialize; the
     * accessory status result is posted here so dialogs and button changes run on that looper.
     */
    private Handler mMainHandler;
    private BpWatchServiceHelper watchHelper;
    /**
     * Identifier of the enclosing task, set by taskResult; while it is null,
     * startWatchMeasurementTask falls back to calibration and bottomLinkTextClicked calls
     * onComplete.
     */
    private String taskIdentifier;
    /**
     * Cuff readings found in the task result under cuffvalue_dbp, cuffvalue_sbp and cuffvalue_hr;
     * each may be null, and bpReceived copies only the non-null ones.
     */
    private Number cuffDbpNum;
    private Number cuffSbpNum;
    private Number cuffHrNum;

    public BpWatchMeasurementStepLayout(Context context) {
        super(context);
    }

    public BpWatchMeasurementStepLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BpWatchMeasurementStepLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BpWatchMeasurementStepLayout(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void initialize(org.researchstack.backbone.step.Step step, StepResult result) {
        super.initialize(step, result);
        // The cast below and the later showMoreInfoButton reads need this file's Step subclass, so
        // any other step type fails at once.
        if (!(step instanceof Step)) {
            throw new IllegalStateException(BpWatchMeasurementStepLayout.class.getSimpleName() +
                    " only works with " + Step.class.getSimpleName());
        }

        watchSetupStep = (Step) step;
        mMainHandler = new Handler();

        // The watch helper is taken from the hosting activity, so this layout can only live inside
        // a BpActiveTaskActivity.
        if (!(getContext() instanceof BpActiveTaskActivity)) {
            throw new IllegalStateException(BpWatchMeasurementStepLayout.class.getSimpleName() +
                    " only works with " + BpActiveTaskActivity.class.getSimpleName());
        }

        this.watchHelper = ((BpActiveTaskActivity) getContext()).getWatchProviderHelper();

        // Records in preferences that the calibration question has been asked, every time this
        // step is initialized, whether or not a measurement follows.
        BpPrefs.getInstance().setHasAskedIfUserWantsToCalibrateWatch();
    }

    @Override
    public void refreshStep() {
        super.refreshStep();
        refreshButtons();
    }

    @Override
    public void goForwardClicked(View view) {
        // In more-info mode the next button is the see-how-it-works button, so it opens the
        // watch_calibration_tips task in a separate BpViewTaskActivity and leaves this step in
        // place; the top button starts the measurement instead.
        if (watchSetupStep.showMoreInfoButton) {
            Task watchTipsTask = new BpTaskFactory()
                    .createTask(getContext(), "watch_calibration_tips");
            Intent tipsIntent = IntentFactory.INSTANCE.newTaskIntent(getContext(), BpViewTaskActivity.class,
                    watchTipsTask);
            getContext().startActivity(tipsIntent);
            return;
        }
        // Begin measurement task
        setupWatch();
    }

    protected void topButtonClicked(View view) {
        setupWatch();
    }

    protected void setupWatch() {
        // Stays disabled until an outcome re-enables it: the no-watch alert, the store launch,
        // bpCancelled or bpError. When the app is installed it stays disabled and bpReceived moves
        // the task on.
        setNextButtonEnabled(false);
        Context appContext = getContext().getApplicationContext();

        watchHelper.createWatchService(appContext, (watchService) -> {
            watchService.requestAccessoryStatus(requestedStatus -> {
                // The status callback may arrive off the UI thread, so the switch runs through the
                // main handler.
                mMainHandler.post(() -> {
                    switch (requestedStatus) {
                        case NO_ACCESSORY_CONNECTED:
                            showNoWatchConnectedAlert();
                            break;
                        case APP_NOT_INSTALLED:
                            launchGalaxyStore();
                            break;
                        case APP_INSTALLED:
                            startWatchMeasurementTask(watchService);
                            // For Baseline or WatchBaseline the calibration info alert is shown
                            // right after the start message has been sent to the watch.
                            if (isBaselineTask()) {
                                showWatchCalibrationInfoAlert();
                            }
                            break;
                    }
                });
            });
        });
    }


    protected void setNextButtonEnabled(boolean enabled) {
        // In more-info mode the top button starts the measurement, so that is the one toggled; 0.4
        // alpha dims it while disabled.
        Button buttonToEnable = watchSetupStep.showMoreInfoButton ? topButton : nextButton;
        buttonToEnable.setEnabled(enabled);
        if (enabled) {
            buttonToEnable.setAlpha(1);
        } else {
            buttonToEnable.setAlpha(0.4f);
        }
    }

    @Override
    public void bottomLinkTextClicked() {
        // In WatchBaseline the link steps back with no result saved; any other task, including a
        // still-null identifier, is ended through onComplete.
        if ("WatchBaseline".equals(taskIdentifier)) {
            callbacks.onSaveStep(StepCallbacks.ACTION_PREV, watchSetupStep, null);
        } else {
            // complete Baseline on phone onlys
            onComplete();
        }
    }

    /**
     * If the user does not have a connected Samsung Watch to their gear a simple alert is presented
     * and the continue button enabled
     */
    private void showNoWatchConnectedAlert() {
        LogExt.d(TAG, "No watch connected, alerting user.");
        new AlertDialog.Builder(getContext())
                .setMessage(R.string.bp_watch_not_connected_msg)
                .setPositiveButton("Okay", null)
                .create()
                .show();
        setNextButtonEnabled(true);
    }

    private void launchGalaxyStore() {
        // Opens the watch manager's details page for the watch app through the gearmanager URI
        // scheme, then re-enables the button so another attempt can be made after installing.
        Uri uri = Uri.parse("gearmanager://" + "Details?appID=" + "org.callatra.bp-lab");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        getContext().startActivity(intent);
        setNextButtonEnabled(true);
    }

    private void showWatchCalibrationInfoAlert() {
        LogExt.d(TAG, "Showing watch calibration info alert");
        new AlertDialog.Builder(getContext())
                .setMessage(R.string.bp_watch_calibration_info_alert_msg)
                .setPositiveButton("Okay", null)
                .create()
                .show();
    }

    private void startWatchMeasurementTask(BpWatchService watchService) {
        // Defaults to calibration and the first matching identifier wins. For example, "Night"
        // gives TASK_TYPE_CHECKIN_NIGHT, while null or an unlisted identifier keeps
        // TASK_TYPE_CALIBRATION, the same type the baseline branch sets.
        String taskType = BpWatchService.TASK_TYPE_CALIBRATION;
        if ("Morning".equals(taskIdentifier)) {
            taskType = BpWatchService.TASK_TYPE_CHECKIN_MORNING;
        } else if ("Body and Mind".equals(taskIdentifier)) {
            taskType = BpWatchService.TASK_TYPE_CHECKIN_AFTERNOON;
        } else if ("Night".equals(taskIdentifier)) {
            taskType = BpWatchService.TASK_TYPE_CHECKIN_NIGHT;
        } else if ("Blood Pressure".equals(taskIdentifier)) {
            taskType = BpWatchService.TASK_TYPE_ON_DEMAND;
        } else if (isBaselineTask()) {
            taskType = BpWatchService.TASK_TYPE_CALIBRATION;
        }
        LogExt.d(TAG, "Watch App installed. Sending start calibration message.");
        // The same task type fills both arguments of the conversation context sent with
        // TASK_START.
        BpWatchService.SapConversationContext taskContext = BpWatchService.SapConversationContext
                .create(taskType, taskType);
        watchService.sendMessage(BpWatchService.MessageType.TASK_START, taskContext);
    }

    private boolean isBaselineTask() {
        return "Baseline".equals(taskIdentifier) ||
                "WatchBaseline".equals(taskIdentifier);
    }

    @Override
    public void bpReceived(TaskResult taskResult) {
        // Adapt watch step result so we can use it as an embedded results
        StepResult watchStepResult = new StepResult<>(step);
        // Each inner result of the watch's task result is copied under its own identifier into one
        // StepResult for this step, so the watch's steps become nested results of the phone step.
        for (StepResult innerStepResult : taskResult.getResults().values()) {
            if (BpWatchService.WATCH_BP_STEP_RESULT_ID.equals(innerStepResult.getIdentifier())) {
                for (Object nestedResult : innerStepResult.getResults().values()) {
                    if (nestedResult instanceof StepResult) {
                        StepResult nestedStepResult = (StepResult) nestedResult;
                        // Only the WATCH_BP_STEP_RESULT_ID entry of a Baseline or WatchBaseline
                        // watch result has its completion readings replaced, judged by the watch
                        // result's identifier rather than taskIdentifier. For example, cuffSbpNum
                        // 120 overwrites completion_sbp_result, while a null cuff value leaves the
                        // watch's own reading.
                        if ("WatchBaseline".equals(taskResult.getIdentifier()) ||
                                "Baseline".equals(taskResult.getIdentifier())) {
                            if ("completion_sbp_result".equals(nestedStepResult.getIdentifier())) {
                                if (cuffSbpNum != null) {
                                    nestedStepResult.setResult(cuffSbpNum);
                                }
                            }
                            if ("completion_dbp_result".equals(nestedStepResult.getIdentifier())) {
                                if (cuffDbpNum != null) {
                                    nestedStepResult.setResult(cuffDbpNum);
                                }
                            }
                            if ("completion_hr_result".equals(nestedStepResult.getIdentifier())) {
                                if (cuffHrNum != null) {
                                    nestedStepResult.setResult(cuffHrNum);
                                }
                            }
                        }
                    }
                }
            }
            watchStepResult.setResultForIdentifier(innerStepResult.getIdentifier(), innerStepResult);
        }
        // Saving with ACTION_NEXT advances the task, which is why the start button is not
        // re-enabled on success.
        callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, watchSetupStep, watchStepResult);
    }

    @Override
    public void bpCancelled() {
        // A cancel from the watch only re-enables the start button; the step stays current.
        setNextButtonEnabled(true);
    }

    @Override
    public boolean isBackEventConsumed() {
        // The cancel is sent only for a conversation started on the phone, and only when the
        // posted service callback runs, after the ACTION_PREV save below has already moved back.
        // Returning true keeps the host from handling back itself.
        watchHelper.createWatchService(getContext().getApplicationContext(), (watchService) -> {
            if (watchService.getConversationContext() != null &&
                    watchService.getConversationContext().startedOnPhone) {
                watchService.sendCancelTaskMessage();
            }
        });
        callbacks.onSaveStep(StepCallbacks.ACTION_PREV, watchSetupStep, null);
        return true;
    }

    @Override
    public void bpError(int errorEventType, String errorString) {
        LogExt.e(TAG, "Error communicating with watch " + errorString);
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.bp_error)
                .setMessage(R.string.bp_watch_error_msg)
                .setPositiveButton("Okay", null)
                .create()
                .show();
        // Re-enabled after the error dialog so the measurement can be tried again.
        setNextButtonEnabled(true);
    }

    @Override
    public void taskResult(ViewTaskActivity viewTaskActivity, TaskResult taskResult) {
        // Called by the hosting ViewTaskActivity with the running task result. Each call
        // overwrites the identifier and all three cuff values, any of which is null when the
        // result lacks it, then restyles the buttons.
        taskIdentifier = taskResult.getIdentifier();
        cuffSbpNum = StepResultHelper.findNumberResult("cuffvalue_sbp", taskResult);
        cuffDbpNum = StepResultHelper.findNumberResult("cuffvalue_dbp", taskResult);
        cuffHrNum = StepResultHelper.findNumberResult("cuffvalue_hr", taskResult);
        refreshButtons();
    }

    protected void refreshButtons() {
        if (watchSetupStep == null) {
            // have not had initialize() called yet
            return;
        }

        // More-info mode swaps roles: the top button shows the step's button text and runs
        // setupWatch, while the next button is restyled white with the see-how-it-works string and
        // opens the tips through goForwardClicked.
        if (watchSetupStep.showMoreInfoButton) {
            topButton.setText(bpInstructionStep.buttonText);
            topButton.setOnClickListener(this::topButtonClicked);
            topButton.setVisibility(VISIBLE);
            nextButton.setBackgroundResource(R.drawable.bp_rounded_button_white);
            nextButton.setTextColor(ResourcesCompat
                    .getColor(getResources(), R.color.charcoalGrey, null));
            nextButton.setText(R.string.bp_see_how_it_works);
        } else {
            nextButton.setText(bpInstructionStep.buttonText);
            nextButton.setBackgroundResource(R.drawable.bp_rounded_button_salmon);
            nextButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.white, null));
            topButton.setVisibility(GONE);
        }

        // Watch-only devices never show the bottom link, so bottomLinkTextClicked cannot be
        // reached there.
        if (BpBaselineManager.isWatchOnlyDevice()) {
            bottomLinkButton.setVisibility(GONE);
        }
    }

    /**
     * Step type this layout requires; besides naming its layout class it carries the button mode
     * and a skip rule that NavigableOrderedTask evaluates.
     */
    public static class Step extends BpInstructionStep implements
            NavigableOrderedTask.NavigationSkipRule {
        /**
         * True selects the tips-plus-top-button arrangement used by refreshButtons,
         * goForwardClicked and setNextButtonEnabled.
         */
        public boolean showMoreInfoButton;

        public Step() {
            super();
        }

        public Step(String identifier, String title, String detailText) {
            super(identifier, title, detailText);
        }

        @Override
        public Class getStepLayoutClass() {
            return BpWatchMeasurementStepLayout.class;
        }

        @Override
        public boolean shouldSkipStep(TaskResult result, List<TaskResult> conditionalRule) {
            // No GUI for watch only users where watch calibration is done
            if (BpBaselineManager.isWatchOnlyDevice()) {
                // If we completed the Baseline calibration move past this step
                BpWatchService.SapConversationContext context =
                        BpWatchService.SapConversationContext.createFromTaskResult(result);
                // This watch-only branch must come before shouldSkipPhoneBp, which returns true
                // for every watch-only device. Here the step is skipped only once a calibration
                // conversation context and a watch BP result are both in the task result.
                return context != null && BpWatchService.TASK_TYPE_CALIBRATION.equals(context.taskType) &&
                        StepResultHelper.findStepResult(result,
                                BpWatchService.WATCH_BP_STEP_RESULT_ID) != null;
            }
            // Skip if a watch measurement has already been recorded
            if (BpWatchServiceHelper.shouldSkipPhoneBp(result)) {
                // Skips when a non-Baseline task with a watch conversation context already holds a
                // watch BP result.
                return true;
            }
            // Disable measurement with Watch if there is no compatible watch
            if (!BpDataProvider.getInstance().getBleManager().hasCompatibleSamsungBpWatch()) {
                return true;
            }
            String identifier = result.getIdentifier();
            // A task without an identifier shows the step regardless of calibration. Otherwise an
            // uncalibrated watch hides it except in Baseline and WatchBaseline; for example,
            // "Morning" is skipped until calibration while "Baseline" is shown.
            if (identifier == null) {
                return false;
            }
            // Disable watch for on-demand unless the watch has been calibrated
            return !BpBaselineManager.isWatchCalibrated() &&
                       !"Baseline".equals(identifier) &&
                       !"WatchBaseline".equals(identifier);
        }
    }

    public static class SurveyItem extends BpInstructionSurveyItem {
        /**
         * A boxed Boolean, so Gson leaves it null when the JSON omits showMoreInfoButton.
         */
        @SerializedName("showMoreInfoButton")
        public Boolean showMoreInfoButton;
    }

}
