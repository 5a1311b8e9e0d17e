package org.callatra.research.bp.wearable;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.AnyThread;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.function.Consumer;

import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.ui.step.layout.StepLayout;
import org.researchstack.backbone.utils.StepResultHelper;
import org.callatra.bridge.researchstack.BpBaselineManager;

/**
 * Helper class to assist with managing the lifecycle of the BpWatchService.
 */
public class BpWatchServiceHelper {

    /**
     * Supplied by the host. Both getters may return null. They are read on the main thread inside
     * posted callbacks.
     */
    public interface WatchHelperListener {

        @Nullable
        StepLayout getCurrentStepLayout();

        @Nullable
        TaskResult getTaskResult();
    }

    public interface BpStepLayoutWatchEventListener {

        void bpReceived(TaskResult results);

        void bpCancelled();

        void bpError(int errorEventType, String errorString);
    }

    @NonNull
    WatchHelperListener listener;

    Handler mainViewHandler = null;

    /**
     * Cached after the first requestInstance callback and reused for all later calls. Nothing here
     * clears it.
     */
    private BpWatchService mProviderService;

    @MainThread
    public BpWatchServiceHelper(@NonNull WatchHelperListener listener) {
        this.listener = listener;
        this.mainViewHandler = new Handler();
    }

    /**
     * Cancel the running watch task
     */
    public void watchDiscardResultsAndFinish(Context appContext) {
        // With a connected service, the cancel is sent directly. Otherwise the helper connects
        // only when the task result holds a conversation context, since without one there is no
        // watch task to cancel.
        if (mProviderService != null) {
            mProviderService.sendCancelTaskMessage();
        } else if (hasWatchConversationContext()) {
            createWatchService(appContext, (watchService) -> {
                watchService.sendCancelTaskMessage();
            });
        }
    }

    @MainThread
    public void createWatchService(Context appContext, Consumer<BpWatchService> providedWatchService) {
        if (mProviderService != null) {
            //Use the already connected watch service
            mainViewHandler.post(() -> {
                providedWatchService.accept(mProviderService);
            });
        } else {
            //Connect to watch service and notify
            BpWatchService.requestInstance(appContext.getApplicationContext(), (BpWatchService watchService) -> {
                mProviderService = watchService;
                //Restore context
                BpWatchService.SapConversationContext context =
                        BpWatchService.SapConversationContext
                                .createFromTaskResult(listener.getTaskResult());

                if (context != null) {
                    mProviderService.setConversationContext(context);
                }

                //Add listener to save state and pass through the events to the current step
                mProviderService.setWatchBpTaskListener(new BpWatchService.WatchBpTaskListener() {
                    @Override
                    @AnyThread
                    public void bpConversationContextUpdated(BpWatchService.SapConversationContext context) {
                        mainViewHandler.post(() -> {
                            TaskResult taskResult = listener.getTaskResult();
                            // Saving the context into the task result is what
                            // hasWatchConversationContext and later reconnections read back.
                            BpWatchService.SapConversationContextResult.saveToTaskResult(context, taskResult);
                        });
                    }

                    @Override
                    @AnyThread
                    public void bpTaskFinished(TaskResult results) {
                        mainViewHandler.post(() -> {
                            StepLayout stepLayout = listener.getCurrentStepLayout();
                            if (stepLayout instanceof BpStepLayoutWatchEventListener) {
                                ((BpStepLayoutWatchEventListener) stepLayout).bpReceived(results);
                            }
                        });
                    }

                    @Override
                    @AnyThread
                    public void bpTaskCancelled() {
                        mainViewHandler.post(() -> {
                            StepLayout stepLayout = listener.getCurrentStepLayout();
                            if (stepLayout instanceof BpStepLayoutWatchEventListener) {
                                ((BpStepLayoutWatchEventListener) stepLayout).bpCancelled();
                            }
                        });
                    }

                    @Override
                    @AnyThread
                    public void bpError(int errorEventType, String errorString) {
                        mainViewHandler.post(() -> {
                            StepLayout stepLayout = listener.getCurrentStepLayout();
                            if (stepLayout instanceof BpStepLayoutWatchEventListener) {
                                ((BpStepLayoutWatchEventListener) stepLayout).bpError(errorEventType, errorString);
                            }
                        });
                    }
                });

                mainViewHandler.post(() -> {
                    providedWatchService.accept(mProviderService);
                });
            });
        }
    }

    /**
     * Check if there is a conversation context object in the TaskResult
     *
     * @return if there is a conversation context object in the TaskResult
     */
    public boolean hasWatchConversationContext() {
        return hasWatchConversationContext(listener.getTaskResult());
    }

    /**
     * Static method to check if the given result has a conversation context object in the TaskResult
     *
     * @return if there is a conversation context object in the TaskResult
     */
    public static boolean hasWatchConversationContext(TaskResult taskResult) {
        return BpWatchService.SapConversationContext.createFromTaskResult(taskResult) != null;
    }

    /**
     * On watch-only devices this always skips, even with a null result. Otherwise it skips only
     * when all of these hold: the task is not "Baseline", a conversation context exists, and a
     * watch BP result is recorded. WatchBaseline is not exempt.
     */
    public static boolean shouldSkipPhoneBp(@Nullable TaskResult taskResult) {
        // The executor is configured for the Watch only flow
        if (BpBaselineManager.isWatchOnlyDevice()) {
            return true;
        }
        if (taskResult == null) {
            return false;
        }
        String identifier = taskResult.getIdentifier();
        if (identifier == null) {
            return false;
        }
        // Never skip during the Baseline task
        if ("Baseline".equals(identifier)) {
            return false;
        }
        // Only skip when a watch conversation context is set
        if (!hasWatchConversationContext(taskResult)) {
            return false;
        }
        // watch blood-pressure measurement results have been recorded
        return StepResultHelper.findStepResult(taskResult,
                BpWatchService.WATCH_BP_STEP_RESULT_ID) != null;
    }
}
