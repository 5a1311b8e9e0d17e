// Replaces ResearchStack's ActiveStep (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.step.active;

import java.util.ArrayList;
import java.util.List;

import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.step.active.recorder.RecorderConfig;

/** A timed step that runs recorders while its screen is shown. */
public class ActiveStep extends Step {
    private List<RecorderConfig> recorderConfigurationList = new ArrayList<>();
    private boolean shouldStartTimerAutomatically;
    private boolean shouldContinueOnFinish;
    private boolean shouldShowDefaultTimer = true;
    private int stepDuration;

    public ActiveStep(String identifier) {
        super(identifier);
    }

    public ActiveStep(String identifier, String title, String text) {
        super(identifier, title);
        setText(text);
    }

    public List<RecorderConfig> getRecorderConfigurationList() {
        return recorderConfigurationList;
    }

    public void setRecorderConfigurationList(List<RecorderConfig> recorderConfigurationList) {
        this.recorderConfigurationList = recorderConfigurationList;
    }

    public boolean getShouldStartTimerAutomatically() {
        return shouldStartTimerAutomatically;
    }

    public void setShouldStartTimerAutomatically(boolean shouldStartTimerAutomatically) {
        this.shouldStartTimerAutomatically = shouldStartTimerAutomatically;
    }

    public boolean getShouldContinueOnFinish() {
        return shouldContinueOnFinish;
    }

    public void setShouldContinueOnFinish(boolean shouldContinueOnFinish) {
        this.shouldContinueOnFinish = shouldContinueOnFinish;
    }

    public boolean getShouldShowDefaultTimer() {
        return shouldShowDefaultTimer;
    }

    public void setShouldShowDefaultTimer(boolean shouldShowDefaultTimer) {
        this.shouldShowDefaultTimer = shouldShowDefaultTimer;
    }

    /** Length of the step's timer in seconds. */
    public int getStepDuration() {
        return stepDuration;
    }

    public void setStepDuration(int stepDuration) {
        this.stepDuration = stepDuration;
    }
}
