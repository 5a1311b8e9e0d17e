// Replaces ResearchStack's RecorderConfig (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.step.active.recorder;

import java.io.File;
import java.io.Serializable;

import org.researchstack.backbone.step.Step;

/** Describes a recorder that an active step runs, and creates it for the step. */
public abstract class RecorderConfig implements Serializable {
    private final String identifier;

    public RecorderConfig(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    public abstract Recorder recorderForStep(Step step, File outputDirectory);
}
