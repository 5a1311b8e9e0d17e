package org.callatra.bridge.researchstack;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.utils.StepResultHelper;
import org.callatra.bridge.rest.model.ScheduledActivity;

/**
 * Helper class for managing the Blood Pressure baseline experience, including the baseline check-in data collected
 * at the time of app sign-up.
 */
public class BpBaselineManager {
    public static final String CUFF_STEP_IDENTIFIER = "cuff_type";
    public static final String CUFF_VALUE_HR_STEP_IDENTIFIER = "cuffvalue_hr";
    public static final String CUFF_MANUAL_FORM_STEP = "blood_pressure_manual";
    public static final String CUFF_STEP_IDENTIFIER_DEPRECATED = "cuff";
    public static final String CUFF_VALUE_DIASTOLIC_STEP_IDENTIFIER = "cuffvalue_dbp";
    public static final String CUFF_VALUE_SYSTOLIC_STEP_IDENTIFIER = "cuffvalue_sbp";
    public static final String CUFF_ANSWER_A_AND_D = "A&D";
    public static final String CUFF_ANSWER_OTHER = "Other";
    public static final String CUFF_ANSWER_NONE = "None";
    public static final String A_AND_D_CUFF_BLUETOOTH_INSTRUCTION_STEP = "bluetooth_sync";
    public static final String WATCH_CALIBRATION_STEP_IDENTIFIER = "bp_watch_setup";
    public static final String WATCH_CALIBRATED_THROUGH_PHONE_BASELINE = "watch_calibrated_through_phone_baseline";
    /**
     * 1000 * 60 * 5 = 300,000 ms, which is five minutes.
     */
    public static final long WATCH_CALIBRATION_TIMEOUT_MILLISECONDS = 1000 * 60 * 5;

    /**
     * Backs getWatchBaselineMeasurement(). Set only by setWatchActivity(), never by setActivity().
     */
    private TaskResult currentWatchTaskResult;
    private ScheduledActivity baselineActivity;
    private ScheduledActivity watchBaselineActivity;

    /**
     * All cuff lookups read this result, so getCuffState() returns null until setActivity() has
     * run with a result that answers the cuff question.
     */
    private TaskResult currentTaskResult;
    private static final String TAG = BpBaselineManager.class.getCanonicalName();

    /**
     * The scheduled activity used for the baseline check-in survey.
     */
    public ScheduledActivity getBaselineActivity() {
        return baselineActivity;
    }

    /**
     * The scheduled activity used for the watch calibration.
     */
    public ScheduledActivity getWatchBaselineActivity() {
        return watchBaselineActivity;
    }

    /**
     *
     * @return true if is the baseline scheduled activity has been initialized. Otherwise false;
     */
    public boolean isInitialized() {
        return baselineActivity != null;
    }

    /**
     * Assign the baseline check-in scheduled-activity and response to the manager.
     *
     * @param baselineActivity The baseline check-in scheduled activity.
     */
    public void setActivity(ScheduledActivity baselineActivity, TaskResult currentTaskResult) {
        this.baselineActivity = baselineActivity;
        this.currentTaskResult = currentTaskResult;

        // The fields must be assigned first because getCuffState() reads currentTaskResult. A
        // missing answer (null) is treated the same as NONE.
        CuffState cuffState = getCuffState();
        if (cuffState == null || CuffState.NONE.equals(cuffState)) {
            // Set to not calibrated (probably already set but just to be safe) if they didn't select a cuff.
            BpPrefs.getInstance().setIsCalibrated(false);
        } else {
            BpPrefs.getInstance().setIsCalibrated(true);
        }
    }

    /**
     * Unlike setActivity(), this does not touch the calibration preference.
     */
    public void setWatchActivity(ScheduledActivity baselineActivity, TaskResult currentTaskResult) {
        this.watchBaselineActivity = baselineActivity;
        this.currentWatchTaskResult = currentTaskResult;
    }

    /**
     * @return A measurement for the baseline blood pressure values collected at signup.
     */
    public BpMeasurement getBaselineMeasurement() {
        return BpMeasurement.createFrom(currentTaskResult);
    }

    /**
     * @return A measurement for the watch baseline blood pressure values.
     */
    public BpMeasurement getWatchBaselineMeasurement() {
        return BpMeasurement.createFrom(currentWatchTaskResult);
    }

    /**
     * @return The cached current task result.
     */
    public TaskResult getCachedTaskResult() {
        return currentTaskResult;
    }

    /**
     * Given a task data of most recent blood pressure, set the blood pressure and change
     * percentage (relative to the baseline user's baseline reading) to the given UI elements.
     * Then, set the correctly colored change arrow next to the change percentage and determine
     * whether the user's blood pressure increased from the initial baseline.
     * <p>
     * Note that the presence and visibility of the UI elements may provide additional information
     * for the user on the belonging activity and therefore, this method is non-discriminatory and
     * will not do anything if one or all of the UI elements are not present.
     *
     * @param bloodPressureView The text view to display the user's most recent blood pressure.
     * @param changeView The text view to display the difference between the initial baseline
     *                   blood pressure and the most recent blood pressure as a percentage.
     * @param arrowView The image view to display the colored arrow indicating the direction
     *                  of the user's most recent blood pressure in relation to the initial
     *                  baseline.
     * @return true if the blood pressure displays were set, false if the blood pressure display
     * was not set
     */
    @SuppressLint("SetTextI18n")
    public boolean setMostRecentChangeInBloodPressure(TextView bloodPressureView,
                                                      TextView changeView,
                                                      ImageView arrowView) {
        // Returns false only when a reading is missing. If both readings exist it returns true
        // even when every view is null, and each null view is skipped on its own.
        BpMeasurement mostRecentMeasurement = getMostRecentBloodPressure();
        BpMeasurement baseline = getBaselineMeasurement();
        if (baseline != null && mostRecentMeasurement != null) {
            if (bloodPressureView != null) {
                bloodPressureView.setText(createBloodPressureDisplayString(getCuffState(), baseline, mostRecentMeasurement));
            }

            if (changeView != null) {
                Double changePercentage = calculateChangePercentage(baseline, mostRecentMeasurement);
                // Locale.US keeps the decimal point a dot, e.g. 7.142857 becomes "7.14%".
                String percentage = String.format(Locale.US, "%.2f", changePercentage) + "%";
                changeView.setText(percentage);
            }

            if (arrowView != null) {
                Boolean hasIncreased = hasBloodPressureIncreased(baseline, mostRecentMeasurement);
                setImageViewChangeInBloodPressure(hasIncreased, arrowView);
            }
            return true;
        }

        return false;
    }

    /**
     * Calculate the change in mean arterial pressure as a percentage of the initial baseline value.
     */
    @Nullable
    public static Double calculateChangePercentage(@Nullable BpMeasurement baseline,
                                                  @Nullable BpMeasurement mostRecentMeasurement) {
        // Missing readings give 0 rather than null, so callers always get a number for display.
        if (baseline == null || mostRecentMeasurement == null) {
            return 0d;
        }

        // Example: baseline 120/80 gives MAP 93.33 and recent 130/85 gives MAP 100.00. The delta
        // is 6.67, the ratio 0.0714, so the result is about 7.14%.
        double mostRecentMeanArterialPressure = BpBloodPressureManager.calculateMeanArterialPressure(
                mostRecentMeasurement.systolic, mostRecentMeasurement.diastolic
        );

        double baselineMeanArterialPressure = BpBloodPressureManager.calculateMeanArterialPressure(
                baseline.systolic, baseline.diastolic
        );

        double delta = mostRecentMeanArterialPressure - baselineMeanArterialPressure;
        double ratio = delta / baselineMeanArterialPressure;
        double percentage = ratio * 100;

        return percentage;
    }

    /**
     * Calculate the change in heart rate as a percentage of the initial baseline value.
     */
    public static double calculateHeartRateChangePercentage(@Nullable BpMeasurement baseline,
                                                           @Nullable BpMeasurement mostRecentMeasurement) {
        if (baseline == null || mostRecentMeasurement == null) {
            return 0d;
        }
        else if (baseline.hr == 0) {
            return 0;
        }

        // The delta is held in a double so the division below is floating-point. Example: baseline
        // 60 and recent 66 give 10%.
        double delta = mostRecentMeasurement.hr - baseline.hr;
        double ratio = delta / baseline.hr;
        double percentage = ratio * 100;

        return percentage;
    }

    /**
     * Determines whether or not the user's blood pressure has increased from the initial baseline
     * blood pressure reading collected during sign up as a boolean.
     *
     * @return null if one of the readings is missing, Boolean true if more recent blood pressure is higher, and false
     * otherwise.
     */
    @Nullable
    public static Boolean hasBloodPressureIncreased(@Nullable BpMeasurement baselineBloodPressure,
                                                    @Nullable BpMeasurement mostRecentBloodPressure) {
        if (baselineBloodPressure == null || mostRecentBloodPressure == null) {
            return null;
        }

        double mostRecentMeanArterialPressure = BpBloodPressureManager.calculateMeanArterialPressure(
                mostRecentBloodPressure.systolic, mostRecentBloodPressure.diastolic
        );

        double baselineMeanArterialPressure = BpBloodPressureManager.calculateMeanArterialPressure(
                baselineBloodPressure.systolic, baselineBloodPressure.diastolic
        );

        // Strictly greater, so an equal MAP reports false and the down arrow is shown.
        return mostRecentMeanArterialPressure > baselineMeanArterialPressure;
    }

    /**
     * Given a boolean indicator of whether or not the user's blood pressure has increased in
     * comparison to the baseline blood pressure reading, the method will set the ImageView's
     * image resource to the correct image (up arrow or down arrow) and tint the image a
     * corresponding colour (tomato red for decrease in blood pressure, greeny blue for increase in
     * blood pressure).
     */
    public static void setImageViewChangeInBloodPressure(@Nullable Boolean isIncrease,
                                                         @NonNull ImageView arrowView) {
        // Null means a reading is missing. The view is left exactly as it was.
        if (isIncrease == null) {
            return;
        }

        Resources resources = arrowView.getResources();

        int resourceId; int activeColorId;
        if (isIncrease) {
            resourceId = org.callatra.research.bp.R.drawable.bp_arrow_up;
            activeColorId = org.callatra.research.bp.R.color.greenyBlue;
        } else {
            resourceId = org.callatra.research.bp.R.drawable.bp_arrow_down;
            activeColorId = org.callatra.research.bp.R.color.tomato;
        }

        // create() can return null when the vector cannot be inflated. In that case the view keeps
        // its previous image.
        VectorDrawableCompat arrow =
                VectorDrawableCompat.create(resources, resourceId, null);
        if (arrow == null) {
            return;
        }

        // The drawable is wrapped so setTint also works through the compat layer on older API
        // levels.
        Drawable wrappedArrow = DrawableCompat.wrap(arrow);
        DrawableCompat.setTint(wrappedArrow, ResourcesCompat.getColor(resources, activeColorId, null));
        arrowView.setImageDrawable(wrappedArrow);
    }

    /**
     * Return a display string for the blood pressure. If the user specified they don't have a cuff,
     * the baseline measurement formats the most recent one with one decimal place, otherwise the
     * most recent systolic and diastolic values are rounded to whole numbers.
     *
     * @param cuffState The user's response to the cuff question during baseline check-in.
     * @param baselineBloodPressure The user's reported DBP and SBP values during baseline check-in.
     * @param mostRecentBloodPressure The user's most recently collected blood pressure reading.
     * @return String representation of the blood pressure, or null if a reading is missing.
     */
    @Nullable
    public static String createBloodPressureDisplayString(final CuffState cuffState, @Nullable BpMeasurement baselineBloodPressure,
                                                          @Nullable BpMeasurement mostRecentBloodPressure) {
        if (baselineBloodPressure == null || mostRecentBloodPressure == null) {
            return null;
        }

        String bloodPressure;
        // Only NONE uses the baseline's one-decimal formatter. A null cuff state falls into the
        // rounded branch, e.g. 119.6 / 79.4 becomes "120 / 79".
        if (cuffState == CuffState.NONE) {
            bloodPressure = baselineBloodPressure.toDisplayString1Decimal(mostRecentBloodPressure);
        } else {
            bloodPressure = String.format(
                    Locale.US,
                    "%d / %d",
                    Math.round(mostRecentBloodPressure.systolic),
                    Math.round(mostRecentBloodPressure.diastolic)
            );
        }

        return bloodPressure;
    }

    /**
     * @return true if the most recent blood pressure measurement was taken at the same time as the baseline
     * measurement; false otherwise, including when either measurement is missing.
     */
    public boolean isMostRecentTheBaseline() {
        BpMeasurement baselineMeasurement = getBaselineMeasurement();
        BpMeasurement mostRecentBloodPressure = getMostRecentBloodPressure();

        if (baselineMeasurement == null || mostRecentBloodPressure == null) {
            return false;
        }

        // The timestamps must match exactly. Readings close together in time still count as
        // different.
        return mostRecentBloodPressure.measurementTime == baselineMeasurement.measurementTime;
    }

    /**
     * @return The cached most recent blood pressure from history.
     */
    public BpMeasurement getMostRecentBloodPressure() {
        return BpPrefs.getInstance().getMostRecentBloodPressure();
    }

    /**
     * @return The cached second most recent blood pressure from history.
     */
    public BpMeasurement getSecondMostRecentBloodPressure() {
        return BpPrefs.getInstance().getSecondMostRecentBloodPressure();
    }

    /**
     * @return The CuffState that is selected initially in baseline check-in.
     */
    public CuffState getCuffState() {
        // Returns null only when neither cuff step has an answer. Any unrecognised answer string
        // maps to NONE unless the watch-only override applies.
        String selection = getCuffStateAsString();
        if (selection == null) {
            return null;
        }

        switch (selection) {
            case CUFF_ANSWER_A_AND_D:
                return CuffState.A_AND_D;
            case CUFF_ANSWER_OTHER:
                return CuffState.OTHER;
            case CUFF_ANSWER_NONE:
            default:
                // On Watch only devices, select "Other" if the user chose "None" but a systolic value was entered.
                if (isWatchOnlyNoneCuffTreatedAsOther()) {
                    return CuffState.OTHER;
                }
                return CuffState.NONE;
        }
    }

    /**
     * Same mapping as getCuffState() but without the watch-only override, so "None" always stays
     * NONE here.
     */
    public CuffState getRawWatchOnlyCuffState() {
        String selection = getCuffStateAsString();
        if (selection == null) {
            return null;
        }

        switch (selection) {
            case CUFF_ANSWER_A_AND_D:
                return CuffState.A_AND_D;
            case CUFF_ANSWER_OTHER:
                return CuffState.OTHER;
            case CUFF_ANSWER_NONE:
            default:
                return CuffState.NONE;
        }
    }

    public String getCuffStateAsString() {
        // The deprecated step identifier is checked first. If both steps are answered, the
        // deprecated answer wins.
        String selection = StepResultHelper.findStringResult(currentTaskResult, CUFF_STEP_IDENTIFIER_DEPRECATED);
        if (selection != null) {
            return selection;
        }
        return StepResultHelper.findStringResult(currentTaskResult, CUFF_STEP_IDENTIFIER);
    }

    /**
     * @return true if the watch baseline has been set; false otherwise.
     */
    public static boolean isWatchCalibrated() {
        return BpPrefs.getInstance().getHasSetWatchBaseline();
    }

    /**
     * Completes the baseline task result collected during the baseline check-in through the data provider.
     *
     * @param activity The activity used to complete the task.
     * @param result The baseline task result to be completed
     */
    public void completeBaselineTask(Activity activity, TaskResult result) {
        // The presence of the watch calibration step result is what marks an expanded baseline.
        // Both the trimming below and the second upload depend on it.
        boolean expandedBaseline = StepResultHelper.findStepResult(result, WATCH_CALIBRATION_STEP_IDENTIFIER) != null;

        TaskResult baselineTaskResultWithDescription = BpTaskHelper.copy(result, "Baseline");
        if (expandedBaseline) {
            if (isWatchOnlyDevice()) {
                setupWatchOnlyBaselineTaskResult(baselineTaskResultWithDescription);
            } else {
                // On other devices the watch calibration step is dropped from the baseline copy.
                // It still reaches the watch upload below through the separate copy.
                baselineTaskResultWithDescription.getResults().remove(WATCH_CALIBRATION_STEP_IDENTIFIER);
            }
        }
        // Each completeActivity() call is preceded by setCurrentActivity() for the activity it
        // belongs to. Keep these pairs together and in this order.
        BpDataProvider.getInstance().setCurrentActivity(getBaselineActivity());
        BpDataProvider.getInstance().completeActivity(activity, baselineTaskResultWithDescription);

        // Only when the watch calibration step is present do we need to create the duplicate task result with the
        // watch baseline description and without the blood pressure result.
        if (expandedBaseline) {
            // This copy is built from the caller's result, not from the baseline copy modified
            // above.
            TaskResult watchCalibrationTaskResultWithDescription = BpTaskHelper.copy(result, "WatchBaseline");
            // The watch-baseline upload excludes the "bloodPressure" step result.
            watchCalibrationTaskResultWithDescription.getResults().remove("bloodPressure");
            // Adds a true flag recording that the watch was calibrated through the phone baseline.
            StepResult<Boolean> manualBaselineSkippedStepResult =
                    new StepResult<>(new Step(WATCH_CALIBRATED_THROUGH_PHONE_BASELINE));
            manualBaselineSkippedStepResult.setResult(true);
            watchCalibrationTaskResultWithDescription.setStepResultForStepIdentifier(
                    WATCH_CALIBRATED_THROUGH_PHONE_BASELINE, manualBaselineSkippedStepResult
            );

            BpDataProvider.getInstance().setCurrentActivity(getWatchBaselineActivity());
            BpDataProvider.getInstance().completeActivity(activity, watchCalibrationTaskResultWithDescription);
        }
    }

    public static boolean isWatchOnlyDevice() {
        // Matches on substrings of the upper-cased model name, so any model string that contains
        // one of these prefixes also matches.
        return android.os.Build.MODEL.toUpperCase().contains("SM-N970")  ||
               android.os.Build.MODEL.toUpperCase().contains("SM-N971") ||
               android.os.Build.MODEL.toUpperCase().contains("SM-N975") ||
               android.os.Build.MODEL.toUpperCase().contains("SM-N976") ||
               android.os.Build.MODEL.toUpperCase().contains("SM-G980") ||
               android.os.Build.MODEL.toUpperCase().contains("SM-G981") ||
               android.os.Build.MODEL.toUpperCase().contains("SM-G985") ||
               android.os.Build.MODEL.toUpperCase().contains("SM-G986") ||
               android.os.Build.MODEL.toUpperCase().contains("SM-G988") ||
               android.os.Build.MODEL.toUpperCase().contains("SM-N980") ||
               android.os.Build.MODEL.toUpperCase().contains("SM-N981") ||
               android.os.Build.MODEL.toUpperCase().contains("SM-N985") ||
               android.os.Build.MODEL.toUpperCase().contains("SM-N986");
    }

    private boolean isWatchOnlyNoneCuffTreatedAsOther() {
        if (isWatchOnlyDevice()) {
            // True only on these devices when the answer is exactly "None" and a systolic number
            // was entered. Unrecognised answers never trigger it.
            return CUFF_ANSWER_NONE.equals(getCuffStateAsString()) &&
                    StepResultHelper.findNumberResult(CUFF_VALUE_SYSTOLIC_STEP_IDENTIFIER, currentTaskResult) != null;
        } else {
            return false;
        }
    }

    protected static void setupWatchOnlyBaselineTaskResult(TaskResult taskResult) {
        // Sets this exact key to true in the task details. Anything reading the flag must use the
        // same string.
        taskResult.getTaskDetails().put("BpIgnoreUplaod", true);

        // Collects systolic, diastolic and heart rate under the completion_* keys that
        // BpBloodPressureManager.INCLUDE_IN_CLIENT_DATA lists.
        StepResult<StepResult> summaryStepResult = new StepResult<>(new Step("BaselineMeasurement"));
        copyAndAddNumberIntResult(taskResult, summaryStepResult, CUFF_VALUE_SYSTOLIC_STEP_IDENTIFIER,
                "completion_sbp_result");
        copyAndAddNumberIntResult(taskResult, summaryStepResult, CUFF_VALUE_DIASTOLIC_STEP_IDENTIFIER,
                "completion_dbp_result");
        copyAndAddNumberIntResult(taskResult, summaryStepResult, CUFF_VALUE_HR_STEP_IDENTIFIER,
                "completion_hr_result");
        taskResult.setStepResultForStepIdentifier("BaselineMeasurement", summaryStepResult);
    }

    private static void copyAndAddNumberIntResult(TaskResult taskResult, StepResult<StepResult> dstTaskResult,
                                                  String sourceStepIdentifier, String dstStepIdentifier) {
        // A source step with no number is skipped, so the summary may hold fewer than three
        // entries. intValue() truncates, e.g. 120.7 becomes 120.
        Number number = StepResultHelper.findNumberResult(sourceStepIdentifier, taskResult);
        if (number != null) {
            StepResult<Integer> result = new StepResult<>(new Step(dstStepIdentifier));
            result.setResult(number.intValue());
            dstTaskResult.setResultForIdentifier(dstStepIdentifier, result);
        }
    }

    /**
     * Represents user's selection in regards to cuff used during baseline check-in.
     */
    public enum CuffState {
        A_AND_D,
        OTHER,
        NONE;

        /**
         * Null maps to null. NONE and any other value map to "None", the reverse of the lookup in
         * getCuffState().
         */
        public static String cuffStateResultString(CuffState state) {
            if (state == null) {
                return null;
            }
            switch (state) {
                case A_AND_D:
                    return CUFF_ANSWER_A_AND_D;
                case OTHER:
                    return CUFF_ANSWER_OTHER;
                case NONE:
                default:
                    return CUFF_ANSWER_NONE;
            }
        }
    }
}
