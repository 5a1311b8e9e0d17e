/*
 * Recorder configuration that stores a blood pressure mode string next to its identifier, and for
 * each step builds a BloodPressureRecorder from that mode, the identifier, the step and the output
 * directory.
 */
package org.callatra.research.bp.step.active;

import java.io.File;

import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.step.active.recorder.Recorder;
import org.researchstack.backbone.step.active.recorder.RecorderConfig;

public class BloodPressureStressRecorderConfig extends RecorderConfig {
    String mBloodPressureMode;

    public BloodPressureStressRecorderConfig(String identifier, String bloodPressureMode) {
        super(identifier);
        mBloodPressureMode = bloodPressureMode;
    }

    @Override public Recorder recorderForStep(Step stepResult, File outputDirectory) {
        return new BloodPressureRecorder(mBloodPressureMode, getIdentifier(), stepResult, outputDirectory);
    }
}
