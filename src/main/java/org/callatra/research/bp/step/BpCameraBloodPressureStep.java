/*
 * Active step for a blood pressure measurement taken with the phone camera; it runs without a
 * visible or automatic timer and keeps its stress recorder configuration apart from the standard
 * recorder list. Its mode is calibration or estimation, and any other value becomes default_mode.
 * The task skips the step whenever the watch helper reports that the phone measurement is not
 * needed.
 */
package org.callatra.research.bp.step;

import java.util.ArrayList;
import java.util.List;

import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.active.ActiveStep;
import org.researchstack.backbone.task.NavigableOrderedTask;
import org.callatra.research.bp.step.active.BloodPressureStressRecorderConfig;
import org.callatra.research.bp.wearable.BpWatchServiceHelper;

public class BpCameraBloodPressureStep extends ActiveStep implements NavigableOrderedTask.NavigationSkipRule {

    public static final String BLOOD_PRESSURE_MODE_DEFAULT = "default_mode";
    public static final String BLOOD_PRESSURE_MODE_CALIBRATION = "calibration";
    public static final String BLOOD_PRESSURE_MODE_ESTIMATION = "estimation";

    public static final String BLOOD_PRESSURE_STRESS_RECORDER_ID = "blood_pressure_stress_recorder";

    // Used as the step duration; large enough that the step effectively has no time limit.
    public static final int INFINITE_TIME = 999999;

    protected BloodPressureStressRecorderConfig bpRecorderConfig;

    protected String mBloodPressureMode;

    public void setBloodPressureMode(String mBloodPressureMode) { this.mBloodPressureMode = mBloodPressureMode;  }
    public String getBloodPressureMode() { return this.mBloodPressureMode; }

    /**
     * Minimum constructor needs a step identifier that is unique within
     * the task.
     *
     * @param identifier Unique string within task
     */
    public BpCameraBloodPressureStep(String identifier) {
        // This constructor never sets a mode, so commonInit builds the recorder config with a null
        // mode.
        super(identifier);
        commonInit();
    }

    public BpCameraBloodPressureStep(String bloodPressureMode, String identifier, /* @Nullable */ String title, /* @Nullable */ String text) {
        super(identifier, title, text);
        // A null or unknown mode, such as "test", falls back to default_mode; the mode is set
        // before commonInit because the recorder config reads it there.
        if (bloodPressureMode != null &&
                (bloodPressureMode.equals(BLOOD_PRESSURE_MODE_CALIBRATION) ||
                        bloodPressureMode.equals(BLOOD_PRESSURE_MODE_ESTIMATION))) {
            setBloodPressureMode(bloodPressureMode);
        } else {
            setBloodPressureMode(BLOOD_PRESSURE_MODE_DEFAULT);
        }
        commonInit();
    }

    /**
     * The standard recorder list is left empty, so the blood pressure recorder is reachable only
     * through getBpRecorderConfig. The timer neither starts by itself nor shows, and finishing
     * does not advance automatically.
     */
    public void commonInit() {
        setRecorderConfigurationList(new ArrayList<>());
        bpRecorderConfig = new BloodPressureStressRecorderConfig(BLOOD_PRESSURE_STRESS_RECORDER_ID, getBloodPressureMode());
        setShouldStartTimerAutomatically(false);
        setShouldContinueOnFinish(false);
        setStepDuration(INFINITE_TIME);
        setShouldShowDefaultTimer(false);
    }

    public BloodPressureStressRecorderConfig getBpRecorderConfig() {
        return bpRecorderConfig;
    }

    @Override
    public Class getStepLayoutClass() {
        return BpCameraBloodPressureStepLayout.class;
    }

    /**
     * Decided entirely by BpWatchServiceHelper from the task result so far; additional task
     * results are not consulted.
     */
    @Override
    public boolean shouldSkipStep(TaskResult result, List<TaskResult> additionalTaskResults)
    {
        return BpWatchServiceHelper.shouldSkipPhoneBp(result);
    }
}
