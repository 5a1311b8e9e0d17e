/*
 * Holds one scheduled activity that stands for user feedback and, once it is set, asks the shared
 * data provider to complete that activity with a task result. setActivity must be called first;
 * until then sendFeedback only logs an error and returns.
 */
package org.callatra.bridge.researchstack;

import android.app.Activity;

import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.utils.LogExt;
import org.callatra.bridge.rest.model.ScheduledActivity;

public class BpFeedbackManager {
    private ScheduledActivity feedbackActivity;

    /** Returns an activity used to set activity feedback. Initialize with setActivity(). */
    public ScheduledActivity getFeedbackActivity() {
        return feedbackActivity;
    }

    public boolean isInitialized() {
        return feedbackActivity != null;
    }

    public void setActivity(ScheduledActivity feedbackActivity) {
        this.feedbackActivity = feedbackActivity;
    }

    public void sendFeedback(Activity activity, TaskResult result) {
        if (!isInitialized()) {
            LogExt.e(BpFeedbackManager.class, "Error: trying to give feedback before " +
                    "feedback manager is initialized");
            return;
        }

        // The stored feedback activity is the record being completed; the Android activity is only
        // passed along.
        BpDataProvider.getInstance().completeActivity(activity, result, feedbackActivity);
    }
}
