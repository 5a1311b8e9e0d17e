/*
 * Keeps tasks in an in-memory HashMap keyed by identifier; get returns null for an unknown
 * identifier, put replaces an existing entry, and the context is unused.
 */
package org.callatra.bridge.researchstack;

import android.content.Context;

import java.util.HashMap;

import org.researchstack.backbone.TaskProvider;
import org.researchstack.backbone.task.Task;

public class BpTaskProvider extends TaskProvider {
    private HashMap<String, Task> map;
    public BpTaskProvider(Context context) {
        map = new HashMap<>();
    }

    @Override
    public Task get(String identifier) {
        return map.get(identifier);
    }

    @Override
    public void put(String identifier, Task task) {
        map.put(identifier, task);
    }
}
