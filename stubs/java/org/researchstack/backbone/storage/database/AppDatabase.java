// Replaces ResearchStack's AppDatabase (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.storage.database;

import java.util.List;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;

/** Local storage of task results; it gets its key once storage is unlocked with the pin. */
public interface AppDatabase {
    void setEncryptionKey(String key);

    void saveTaskResult(TaskResult result);

    TaskResult loadLatestTaskResult(String taskIdentifier);

    List<TaskResult> loadTaskResults(String taskIdentifier);

    List<StepResult> loadStepResults(String stepIdentifier);
}
