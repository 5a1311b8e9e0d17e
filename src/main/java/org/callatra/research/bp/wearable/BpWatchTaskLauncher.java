package org.callatra.research.bp.wearable;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.researchstack.backbone.factory.IntentFactory;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.task.NavigableOrderedTask;
import org.researchstack.backbone.task.Task;
import org.researchstack.backbone.utils.LogExt;
import org.researchstack.backbone.utils.StepResultHelper;
import org.callatra.bridge.researchstack.BpBaselineManager;
import org.callatra.bridge.researchstack.BpCheckInManager;
import org.callatra.bridge.researchstack.BpDataProvider;
import org.callatra.bridge.researchstack.BpPrefs;
import org.callatra.bridge.researchstack.BpTaskFactory;
import org.callatra.bridge.rest.model.ScheduledActivity;
import org.callatra.research.bp.BpActiveTaskActivity;
import org.callatra.research.bp.BpMainActivity;

/**
 * BpWatchTaskLauncher is responsible for creating and launching a watch task from within
 * the phone app as well as taking the result of the watch task and completing it.
 * The result is then sent back to the watch.
 */

public class BpWatchTaskLauncher {

    /**
     * Checks the intent for a request to run a task from the watch and launches it accordingly.
     * If there is no such request, the watch baseline task may be launched instead.
     * @param activity used for launching the task.
     * @param intent checked for the run_task_from_watch extra. When present we run the requested task else
     *               we check whether the watch baseline task should be launched.
     */
    public void checkIntentForRunTasksFromWatch(@NonNull Activity activity, @Nullable Intent intent) {
        if (intent == null)
            return;

        String actionValue = intent.getStringExtra("run_task_from_watch");

        if (actionValue != null) {

            // Do not call runTaskFromWatch() if the intent's flags are exactly
            // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY
            if (intent.getFlags() != (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)) {
                runTaskFromWatch(activity, intent, actionValue);
            }
        } else {
            launchWatchBaselineTaskIfFirstTimeItsApplicable(activity);
        }
    }

    /**
     * Offers the watch baseline task only when the phone baseline is set, a compatible watch is
     * paired, the watch is not calibrated, and the user has not been asked before.
     */
    public void launchWatchBaselineTaskIfFirstTimeItsApplicable(Activity activity) {

        BpPrefs prefs = BpPrefs.getInstance();
        if (!prefs.getHasSetBaseline())
            return;

        BpDataProvider sdk = BpDataProvider.getInstance();
        if (!sdk.getBleManager().hasCompatibleSamsungBpWatch())
            return;

        if (BpBaselineManager.isWatchCalibrated())
            return;

        // Only ask the user once
        if (BpPrefs.getInstance().getHasAskedIfUserWantsToCalibrateWatch())
            return;

        // The cast picks the overload whose listener receives a BpBaselineManager.
        sdk.waitForManagerInitialization((BpDataProvider.BaselineManagerInitializationListener)
                manager -> runWatchBaselineTask(activity, manager, null));
    }

    /**
     * Run a task from the watch. This can be either the watch's calibration task or a check-in
     * task like Body and Mind or Morning or it can be an on-demand task like Blood Pressure on demand
     * @param activity activity used for launching the watch task
     * @param intent Intent possibly holding the task result from the watch
     * @param taskResourceName The type of task to run
     */
    public void runTaskFromWatch(Activity activity, Intent intent, String taskResourceName) {
        LogExt.d(BpMainActivity.class, "Run task from watch found with resource " + taskResourceName);

        TaskResult taskResult = null;
        // Stays null when the watch sent no result with the request.
        if (intent.hasExtra("ViewTaskActivity.ExtraTaskResult")) {
            taskResult = (TaskResult) intent.getSerializableExtra("ViewTaskActivity.ExtraTaskResult");
        }

        if ("WatchBaseline".equals(taskResourceName)) {
            // This copy is needed because taskResult is reassigned above and so can't be captured
            // by the lambda.
            TaskResult finalTaskResult = taskResult;
            BpDataProvider.getInstance().waitForManagerInitialization((BpDataProvider.BaselineManagerInitializationListener)
                    manager -> runWatchBaselineTask(activity, manager, finalTaskResult));
        } else {
            TaskResult finalTaskResult = taskResult;
            BpDataProvider.getInstance().waitForManagerInitialization(activity, new BpDataProvider.TodaysActivitiesManagerInitializationListener() {
                @Override
                public void onInitialized(BpCheckInManager manager) {
                    runWatchCheckInOrOnDemandTask(activity, manager, taskResourceName, finalTaskResult);
                }

                @Override
                public void onInitializationFailed(Throwable t) {
                    // Initialization failure is logged and does not stop the task.
                    String message = t.getMessage();
                    LogExt.e(BpMainActivity.class,"Error running task from watch " + message);
                    // Initialization failed, but we can still run the task without a manager.
                    // In this case we just won't save the users history.
                    runWatchCheckInOrOnDemandTask(activity,  null, taskResourceName, finalTaskResult);
                }
            });
        }
    }

    /**
     * Runs the watch calibration task. The result returns with request code 1492, the same code
     * used for check-in tasks.
     */
    private void runWatchBaselineTask(@NonNull Activity activity, @NonNull BpBaselineManager manager, @Nullable TaskResult taskResult) {
        Task task = BpTaskFactory.INSTANCE.createTask(activity, "watch_baseline");
        if (task == null) {
            LogExt.e(BpMainActivity.class, "Invalid task resource");
            return;
        }

        ScheduledActivity activityPayload = manager.getWatchBaselineActivity();
        if (activityPayload == null) {
            LogExt.e(BpMainActivity.class, "Watch baseline activity can't be null");
            return;
        }

        // The asked flag is set only once a task and payload exist, so an early failure lets the
        // user be offered calibration again later.
        BpPrefs.getInstance().setHasAskedIfUserWantsToCalibrateWatch();
        BpDataProvider.getInstance().setCurrentActivity(activityPayload);
        Intent intent = IntentFactory.INSTANCE.newTaskIntent(activity, BpActiveTaskActivity.class, task, taskResult);
        activity.startActivityForResult(intent, BpMainActivity.REQUEST_TASK);
    }

    private void runWatchCheckInOrOnDemandTask(@NonNull Activity activity, @Nullable BpCheckInManager manager,
                                               @NonNull String taskResourceName, @NonNull TaskResult taskResult) {
        // Any other resource name is ignored, so nothing is launched or completed.
        if ("Blood Pressure".equals(taskResourceName)) {
            completeWatchOnDemandBp(activity, manager, taskResult);

        } else if ("Morning".equals(taskResourceName) ||
                "Body and Mind".equals(taskResourceName) ||
                "Night".equals(taskResourceName)) {
            runWatchCheckInTask(activity, manager, taskResourceName, taskResult);
        }
    }

    private void runWatchCheckInTask(@NonNull Activity activity, @Nullable BpCheckInManager manager,
                                     @NonNull String taskResourceName, @NonNull TaskResult taskResult) {
        NavigableOrderedTask task = new BpTaskFactory().createCheckInTask(activity, taskResourceName);

        if (task == null) {
            LogExt.e(BpMainActivity.class, "Error creating check-in task");
            return;
        }

        ScheduledActivity activityPayload = null;
        if (manager != null) {
            activityPayload = BpDataProvider.findActivity(manager.getTodaysActivityList(), taskResourceName);
        }

        // If the activity was unable to be retrieved we can still run the task (but we won't
        // be able to save the users history), so log and continue
        if (activityPayload == null) {
            LogExt.d(BpMainActivity.class,"CheckIny task is null, we will not be able to save the users history, but we can run the task and at least upload the data to synapse later");
        }

        BpDataProvider.getInstance().setCurrentActivity(activityPayload);
        Intent intent = IntentFactory.INSTANCE.newTaskIntent(activity, BpActiveTaskActivity.class, task, taskResult);
        activity.startActivityForResult(intent, BpMainActivity.REQUEST_TASK);
    }

    /**
     * The on-demand reading already comes from the watch, so it is completed directly without
     * showing any task.
     */
    private void completeWatchOnDemandBp(@NonNull Activity activity, @Nullable BpCheckInManager manager, @NonNull TaskResult taskResult) {
        ScheduledActivity activityPayload = null;
        if (manager != null) {
            activityPayload = BpDataProvider.findActivity(manager.getTodaysActivityList(), "Blood Pressure");
        }

        // If we can't find an activity payload, we won't be able to save the users
        // history, but we still complete the activity with the result.
        if (activityPayload == null) {
            LogExt.d(BpMainActivity.class,"BloodPressure task is null, we will not be able to save the users history, but we can run the task and at least upload the data to synapse later");
        }

        BpDataProvider.getInstance().setCurrentActivity(activityPayload);
        BpDataProvider.getInstance().completeActivity(activity, taskResult);
    }

    /**
     * Handles a finished task and sends the completion message back to the watch over the
     * conversation recorded in the result.
     */
    public void completeTask(Activity activity, Intent intent) {
        TaskResult result = (TaskResult) intent.getSerializableExtra("ViewTaskActivity.ExtraTaskResult");
        if (result == null)
            return;

        // Tasks not started from the watch are left untouched here.
        if (!hasWatchConversationContext(result))
            return;

        BpWatchService.SapConversationContext conversationContext
                = BpWatchService.SapConversationContext.createFromTaskResult(result);

        // The context must be built before this removal because createFromTaskResult reads this
        // step result. Removing it keeps the conversation data out of the result that gets
        // completed.
        result.getResults().remove(BpWatchService.SAP_CONVERSATION_STEP_RESULT_ID);
        // "Baseline" is handled like "WatchBaseline". Any other identifier sends no finish message
        // to the watch.
        switch (result.getIdentifier()) {
            case "WatchBaseline":
            case "Baseline":
                completeWatchBaselineTask(activity, conversationContext, result);
                break;

            case "Morning":
            case "Body and Mind":
            case "Night":
                completeWatchCheckInTask(activity, conversationContext);
                break;

            default:
                break;
        }
    }

    private void completeWatchBaselineTask(Activity activity, BpWatchService.SapConversationContext conversationContext, TaskResult result) {
        // Both cuff values are required. The cuff type is optional and stored only when present.
        Number sbpStepResultNumber = StepResultHelper.findNumberResult("cuffvalue_sbp", result);
        Number dbpStepResultNumber = StepResultHelper.findNumberResult("cuffvalue_dbp", result);
        if (sbpStepResultNumber == null || dbpStepResultNumber == null) {
            LogExt.e(BpMainActivity.class,"Cuff Measurement task failed to return results");
            return;
        }

        // These key names are the ones read back elsewhere, so they must keep their exact
        // spelling.
        SharedPreferences.Editor prefsEditor = BpPrefs.getInstance().getBpRecorderPrefs().edit();
        prefsEditor.putInt("sbp_watch_calibartion_value", sbpStepResultNumber.intValue());
        prefsEditor.putInt("dbp_watch_calibartion_value", dbpStepResultNumber.intValue());
        String cuffType = StepResultHelper.findStringResult(result, "cuff_type");
        if (cuffType != null) {
            prefsEditor.putString("watch_calibartion_cuff", cuffType);
        }
        // The values are saved before the reply is sent to the watch.
        prefsEditor.apply();

        //Store the result as string sbp,dbp
        String cuffMeasurements = sbpStepResultNumber.intValue() + "," + dbpStepResultNumber.intValue();

        if (conversationContext != null) {
            conversationContext.taskType = BpWatchService.TASK_TYPE_CALIBRATION;
        }

        // The service runs the callback when it is available, and the context is set before the
        // finish message so the reply goes to the right conversation.
        BpWatchService.requestInstance(activity, service -> {
            service.setConversationContext(conversationContext);
            service.sendFinishTaskMessage(cuffMeasurements);
        });
    }

    private void completeWatchCheckInTask(Activity activity, BpWatchService.SapConversationContext conversationContext) {
        BpWatchService.requestInstance(activity, service -> {
            service.setConversationContext(conversationContext);
            // Check-in tasks send no payload back to the watch.
            service.sendFinishTaskMessage(null);
        });
    }

    private boolean hasWatchConversationContext(TaskResult taskResult) {
        return BpWatchService.SapConversationContext.createFromTaskResult(taskResult) != null;
    }
}
