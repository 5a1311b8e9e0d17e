// Replaces ResearchStack's TaskProvider (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone;

import org.researchstack.backbone.task.Task;

/** Hands tasks around by identifier without serializing them. */
public abstract class TaskProvider {
    private static TaskProvider instance;

    public static TaskProvider getInstance() {
        return instance;
    }

    static void init(TaskProvider taskProvider) {
        instance = taskProvider;
    }

    public abstract Task get(String identifier);

    public abstract void put(String identifier, Task task);
}
