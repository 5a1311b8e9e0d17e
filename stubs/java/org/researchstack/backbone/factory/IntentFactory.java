// Replaces ResearchStack's IntentFactory (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.factory;

import android.content.Context;
import android.content.Intent;

import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.task.Task;
import org.researchstack.backbone.ui.ViewTaskActivity;

/** Builds the intents that start a task screen on a task, with an earlier result and step. */
public class IntentFactory {
    public static final IntentFactory INSTANCE = new IntentFactory();

    public Intent newTaskIntent(Context context, Class<? extends ViewTaskActivity> activityClass, Task task) {
        return newTaskIntent(context, activityClass, task, null, null);
    }

    public Intent newTaskIntent(Context context, Class<? extends ViewTaskActivity> activityClass,
            Task task, TaskResult existingResult) {
        return newTaskIntent(context, activityClass, task, existingResult, null);
    }

    public Intent newTaskIntent(Context context, Class<? extends ViewTaskActivity> activityClass,
            Task task, TaskResult existingResult, Step resumeStep) {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra(ViewTaskActivity.EXTRA_TASK, task);
        if (existingResult != null) {
            intent.putExtra(ViewTaskActivity.EXTRA_TASK_RESULT, existingResult);
        }
        if (resumeStep != null) {
            intent.putExtra(ViewTaskActivity.EXTRA_STEP, resumeStep);
        }
        return intent;
    }
}
