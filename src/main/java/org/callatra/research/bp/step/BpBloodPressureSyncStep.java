/*
 * A navigation active step that sets up its timer in commonInit, which both constructors call. It
 * picks its successor from a stored identifier rather than from any results.
 */
package org.callatra.research.bp.step;

import java.util.ArrayList;
import java.util.List;

import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.active.NavigationActiveStep;

/**
 * Blood Pressure Sync step runs a 10 second countdown without the default timer
 * and then continues on to the next step identifier
 */
public class BpBloodPressureSyncStep extends NavigationActiveStep {

    protected String nextStepIdentifier;
    /**
     * Only stored and returned here; nothing in this class branches on it.
     */
    protected String skipStepIdentifier;

    public BpBloodPressureSyncStep(String identifier) {
        super(identifier);

        commonInit();
    }

    public BpBloodPressureSyncStep(String identifier, String title, String text) {
        super(identifier, title, text);

        commonInit();
    }

    public void setNextStepIdentifier(String identifier) {
        nextStepIdentifier = identifier;
    }

    public String getNextStepIdentifier() {
        return nextStepIdentifier;
    }

    public void setSkipStepIdentifier(String skipStepIdentifier) {
        this.skipStepIdentifier = skipStepIdentifier;
    }

    public String getSkipStepIdentifier() {
        return skipStepIdentifier;
    }

    public void commonInit() {
        List<String> bpMeasurementList = new ArrayList<>();
        // The countdown starts as soon as the step is shown, with no user action needed.
        setShouldStartTimerAutomatically(true);
        setStepDuration(10);
        setShouldShowDefaultTimer(false);
    }

    @Override
    public Class getStepLayoutClass() {
        return BpBloodPressureSyncStepLayout.class;
    }

    @Override
    public String nextStepIdentifier(TaskResult result, List<TaskResult> additionalTasksResults) {
        // Ignores both result arguments and returns whatever setNextStepIdentifier stored, or null
        // if it was never called.
        return nextStepIdentifier;
    }
}
