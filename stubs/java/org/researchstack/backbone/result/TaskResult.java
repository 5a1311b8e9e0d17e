// Replaces ResearchStack's TaskResult (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.result;

import java.util.LinkedHashMap;
import java.util.Map;

/** The results of one run of a task, one StepResult per step identifier. */
public class TaskResult extends Result {
    private Map<String, StepResult> results = new LinkedHashMap<>();
    private final Map<String, Object> taskDetails = new LinkedHashMap<>();

    public TaskResult(String identifier) {
        super(identifier);
    }

    public Map<String, StepResult> getResults() {
        return results;
    }

    public void setResults(Map<String, StepResult> results) {
        this.results = results;
    }

    public StepResult getStepResult(String identifier) {
        return results.get(identifier);
    }

    public void setStepResultForStepIdentifier(String identifier, StepResult result) {
        results.put(identifier, result);
    }

    public Map<String, Object> getTaskDetails() {
        return taskDetails;
    }
}
