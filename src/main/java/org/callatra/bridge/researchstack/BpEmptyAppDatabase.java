/*
 * Implements AppDatabase without storing anything. The setter and saveTaskResult do nothing, and
 * every load method returns null rather than an empty list, so callers must handle null.
 */
package org.callatra.bridge.researchstack;

import java.util.List;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.storage.database.AppDatabase;

public class BpEmptyAppDatabase implements AppDatabase
{

    @Override
    public void setEncryptionKey(String encryptionKey)
    {

    }

    @Override
    public TaskResult loadLatestTaskResult(String taskIdentifier)
    {
        return null;
    }

    @Override
    public List<StepResult> loadStepResults(String stepIdentifier)
    {
        return null;
    }

    @Override
    public List<TaskResult> loadTaskResults(String taskIdentifier)
    {
        return null;
    }

    @Override
    public void saveTaskResult(TaskResult taskResult)
    {

    }

}
