package org.callatra.bridge.researchstack;

import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import java.util.Locale;

import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.utils.StepResultHelper;

/**
 * Class that holds the results of a blood pressure measurement step, with conversion from
 * TaskResult.
 */
public class BpMeasurement {
    /**
     * The identifying string for the Systolic (upper) blood pressure measurement.
     */
    public static final String COMPLETION_SBP_VALUE_RESULT = "completion_sbp_result";
    /**
     * The identifying string for the Diastolic (lower) blood pressure measurement.
     */
    public static final String COMPLETION_DBP_VALUE_RESULT = "completion_dbp_result";
    /**
     * The identifying string for the Heart Rate measurement.
     */
    public static final String COMPLETION_HR_VALUE_RESULT = "completion_hr_result";
    /**
     * The identifying string for the measurement time.
     */
    public static final String COMPLETION_TIME_VALUE_RESULT = "completion_time_result";
    /**
     * Boolean result telling whether the values were measured with the watch.
     */
    public static final String MEASURED_WITH_WATCH_VALUE_RESULT = "watchYN";
    /** Alternative key for the measured-with-watch result. */
    public static final String MEASURED_WITH_WATCH_VALUE_RESULT_V8 = "measured_with_watch";

    public static final String CALIBRATION_TYPE_VALUE_RESULT= "cal_type";

    public double systolic;
    public double diastolic;
    public double hr;
    public long measurementTime;

    public boolean measuredWithWatch = false;
    /**
     * Null when the task result has no cal_type string.
     */
    @Nullable
    public String calibrationType;

    /**
     * Factory method to consume a TaskResult and distill that into a BpMeasurement.
     * Returns null if the systolic, diastolic or time result is missing.
     */
    public static BpMeasurement createFrom(TaskResult taskResult) {
        // Returns null as soon as a required value is missing, so a partly filled object never
        // reaches the caller.
        BpMeasurement bpTaskResult = new BpMeasurement();

        Number number = StepResultHelper.findNumberResult(COMPLETION_SBP_VALUE_RESULT, taskResult);
        if (number != null) {
            bpTaskResult.systolic = number.doubleValue();
        } else {
            return null;
        }

        number = StepResultHelper.findNumberResult(COMPLETION_DBP_VALUE_RESULT, taskResult);
        if (number != null) {
            bpTaskResult.diastolic = number.doubleValue();
        } else {
            return null;
        }

        // Heart rate is optional
        number = StepResultHelper.findNumberResult(COMPLETION_HR_VALUE_RESULT, taskResult);
        if (number != null) {
            // Heart rate stays 0 when the result is missing.
            bpTaskResult.hr = number.doubleValue();
        }

        number = StepResultHelper.findNumberResult(COMPLETION_TIME_VALUE_RESULT, taskResult);
        if (number != null) {
            // longValue drops any fractional part of the time value.
            bpTaskResult.measurementTime = number.longValue();
        } else {
            return null;
        }

        Boolean measuredWithWatch = StepResultHelper.findBooleanResult(
                MEASURED_WITH_WATCH_VALUE_RESULT, taskResult);

        // Fall back to the alternative result key if the first one is not set
        if (measuredWithWatch != null) {
            bpTaskResult.measuredWithWatch = measuredWithWatch;
        } else {
            measuredWithWatch = StepResultHelper.findBooleanResult(
                    MEASURED_WITH_WATCH_VALUE_RESULT_V8, taskResult);
            if (measuredWithWatch != null) {
                bpTaskResult.measuredWithWatch = measuredWithWatch;
            } else {
                bpTaskResult.measuredWithWatch = false;
            }
        }

        bpTaskResult.calibrationType = StepResultHelper.findStringResult(
                taskResult, CALIBRATION_TYPE_VALUE_RESULT);

        // If manual measurement method and there is a type of "None" with cuff offsets created
        // Then we need to add cuff offsets to the results.
        if (!bpTaskResult.measuredWithWatch &&
                bpTaskResult.calibrationType != null &&
                bpTaskResult.calibrationType.equals("None")) {

            SharedPreferences prefs = BpPrefs.getInstance().getBpRecorderPrefs();

            // Add the cuff offset to the results
            if (prefs.getBoolean("cuff_offsets_created", false)) {
                // Offsets are stored as floats and widened to double, and a missing key adds 0.
                // For example, systolic 120 with sbp_offset 5.0 becomes 125.
                double sbpOffset = prefs.getFloat("sbp_offset", 0.0f);
                double dbpOffset = prefs.getFloat("dbp_offset", 0.0f);
                bpTaskResult.systolic += sbpOffset;
                bpTaskResult.diastolic += dbpOffset;
            }
        }

        return bpTaskResult;
    }

    public String toDisplayString() {
        // Math.round of a double returns a long, which %d accepts. Locale.US keeps ASCII digits.
        // For example, 120.5 and 79.4 give "121 / 79".
        return String.format(Locale.US, "%d / %d", Math.round(systolic), Math.round(diastolic));
    }

    public String toHealthTileDisplayString() {
        // Same rounding with no spaces, for example "121/79".
        return String.format(Locale.US, "%d/%d", Math.round(systolic), Math.round(diastolic));
    }

    /**
     * Calculates the percentage change of this measurement relative to the supplied one,
     * as computed by {@link BpBaselineManager}.
     *
     * @param previousMeasurement the reference measurement to which to compare.
     */
    public double percentChangeInMeanArterialPressure(BpMeasurement previousMeasurement) {
        return BpBaselineManager.calculateChangePercentage(this, previousMeasurement);
    }

    public String toArterialDisplayStringPositive1Decimal(BpMeasurement previousMeasurement) {
        // The absolute value hides the direction of change, so -12.34 and 12.34 both show "12.3%".
        return String.format(Locale.US, "%.1f%%", Math.abs(percentChangeInMeanArterialPressure(previousMeasurement)));
    }

    public String toDisplayString1Decimal(BpMeasurement previousMeasurement) {
        // Keeps the sign, so a drop shows as, for example, "-12.3%".
        return String.format(Locale.US, "%.1f%%", BpBaselineManager.calculateChangePercentage(this, previousMeasurement));
    }
}
