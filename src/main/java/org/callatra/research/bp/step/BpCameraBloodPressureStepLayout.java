/*
 * Runs one phone-sensor blood-pressure measurement inside a task and turns it into many keyed
 * child results. initialize checks the step type and creates a main-thread handler.
 * setupActiveViews binds the views and either asks for the body-sensor permission or calls start,
 * which builds a BloodPressureRecorder and reacts to its UI callbacks by switching between the
 * start, warning, error-tips and finished screens. The host's taskResult call supplies earlier
 * cuff readings, the cuff answer and the check-in flag; these decide which keys saveResult writes
 * and whether repeated errors offer a skip. A paired watch can be asked to run a simultaneous
 * check, and a watch error ends the step.
 */
package org.callatra.research.bp.step;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Path;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.samsung.sra.ucsf.gamecore.widget.chart.BpMeasureChartView;

import java.util.Arrays;
import java.util.List;

import org.researchstack.backbone.result.Result;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.step.active.recorder.Recorder;
import org.researchstack.backbone.step.active.recorder.RecorderListener;
import org.researchstack.backbone.task.OrderedTask;
import org.researchstack.backbone.task.Task;
import org.researchstack.backbone.ui.ViewTaskActivity;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.ui.step.layout.ActiveStepLayout;
import org.researchstack.backbone.ui.step.layout.StepLayout;
import org.researchstack.backbone.ui.step.layout.StepPermissionRequest;
import org.researchstack.backbone.ui.views.ArcDrawable;
import org.researchstack.backbone.utils.LogExt;
import org.researchstack.backbone.utils.StepLayoutHelper;
import org.researchstack.backbone.utils.StepResultHelper;
import org.callatra.bridge.researchstack.BpBaselineManager;
import org.callatra.bridge.researchstack.BpCheckInManager;
import org.callatra.bridge.researchstack.BpDataProvider;
import org.callatra.bridge.researchstack.BpPrefs;
import org.callatra.bridge.researchstack.BpTaskFactory;
import org.callatra.research.bp.BpActiveTaskActivity;
import org.callatra.research.bp.R;
import org.callatra.research.bp.step.active.BloodPressureRecorder;
import org.callatra.research.bp.step.active.BloodPressureStressRecorderConfig;
import org.callatra.research.bp.toolbar.BpTaskStatusBarManipulator;
import org.callatra.research.bp.toolbar.BpTaskToolbarTintManipulator;
import org.callatra.research.bp.wearable.BpWatchService;
import org.callatra.research.bp.wearable.BpWatchServiceHelper;

public class BpCameraBloodPressureStepLayout extends ActiveStepLayout implements BpTaskToolbarTintManipulator,
        BpTaskStatusBarManipulator, RecorderListener, StepPermissionRequest, ViewTaskActivity.ResultListener,
        BpWatchServiceHelper.BpStepLayoutWatchEventListener {

    /**
     * Tag for the platform log calls in this class, such as the saveResult summary and the
     * permission-denied message.
     */
    private static final String LOG_TAG = BpCameraBloodPressureStepLayout.class.getCanonicalName();

    /**
     * Set from the task result's identifier in taskResult. It is compared with fixed task names to
     * pick the measurement-type value and which systolic/diastolic values are stored as the
     * completion results.
     */
    protected String taskIdentifer;

    /**
     * Key that appears only in EXCLUDE_CLIENT_DATA; this class never writes a value under it.
     */
    public static final String WATCH_DEVICE_NAME = "watchname";

    /**
     * Key for the integer measurement type that setBpStressResult stores. "Baseline" maps to 0,
     * "Morning" to 2, "Body and Mind" to 3, "Night" to 4, and any other identifier, including
     * null, to 1.
     */
    public static final String TASK_TYPE_DURING_MEASUREMENT = "MeasurementType";
    public static final int TASK_TYPE_DURING_MEASUREMENT_CALIBRATION = 0;
    public static final int TASK_TYPE_DURING_MEASUREMENT_ON_DEMAND = 1;
    public static final int TASK_TYPE_DURING_MEASUREMENT_CHECK_IN_MORNING = 2;
    public static final int TASK_TYPE_DURING_MEASUREMENT_CHECK_IN_AFTERNOON = 3;
    public static final int TASK_TYPE_DURING_MEASUREMENT_CHECK_IN_NIGHT = 4;

    /**
     * Keys for the recorder's calibration systolic and diastolic values, written on every
     * completed measurement.
     */
    public static final String CALIBRATION_SBP = "calibrationvalue_sbp";
    public static final String CALIBRATION_DBP = "calibrationvalue_dbp";

    /**
     * BP_ERROR_COUNT holds mErrorCount. CHECK_IN_SKIPPED_BP is true after a skip and false after a
     * completed check-in measurement.
     */
    public static final String BP_ERROR_COUNT = "bp_error_count";
    public static final String CHECK_IN_SKIPPED_BP = "check_in_skipped_bp";

    /**
     * Keys for the recorder's RRI, duration and RMSSD values, copied as they are from
     * BpRecorderData.
     */
    public static final String BP_MEAN_RRI = "MeanRRI";
    public static final String BP_MEAN_RRI_SUCCESS = "MeanRRI_Success";
    public static final String BP_DURATION = "BPDuration";
    public static final String BP_DURATION_SUCCESS = "BPDuration_Success";
    public static final String BP_RMSSD = "RMSSD";

    /**
     * Last progress fraction passed to displayArcUpdate, in the 0 to 1 range. displayWarningUI
     * reuses it so the red warning arc stays at the same sweep the progress had reached.
     */
    float mLastProgressPercentage = 0;
    /**
     * True from the permission request until onUpdateForPermissionResult. The system permission
     * dialog pauses the layout, and pauseActiveStepLayout must not cancel the step for that pause.
     */
    protected boolean isRequestingPermission;

    /**
     * Cuff readings taken from the task result. Zero means no usable value was given. They are
     * handed to the recorder through getCuffSBP/DBP/HR, decide between the cuff and cuffless
     * feature keys, and feed the offsets in the simulated-entry dialog.
     */
    protected int previousSBP = 0;
    protected int previousDBP = 0;
    protected int previousHR = 0;

    /**
     * Set when the recorder reports its finished UI and cleared when a new start UI is shown.
     * pauseActiveStepLayout advances when it is true and cancels when it is false.
     */
    protected boolean didFinishMeasurement = false;

    protected TextView bpCameraTitleTextView;
    protected TextView bpCameraSubtitleTextView;
    protected View arcDrawableContainer;
    protected View arcDrawableActiveView;
    protected FrameLayout bpErrorContainer;

    /**
     * Live plot of LED sensor values; hidden once the measurement finishes.
     */
    protected BpMeasureChartView featureGraph;

    /**
     * Progress ring drawn behind arcDrawableActiveView; its sweep is 360 degrees times the
     * completed fraction.
     */
    protected ArcDrawable arcDrawableActive;

    protected TextView bpTimerTextView;
    protected TextView bpTimerDetailTextView;

    protected ImageView bpWarningImageView;
    protected Button bpDoneButton;
    protected Button bpRedoMeasurementButton;

    /**
     * The validated step, assigned in initialize; start() reads its recorder config from it.
     */
    protected BpCameraBloodPressureStep bpStep;
    /**
     * Created in start(); stays null until then, which is why the redo button, stop and forceStop
     * check it first.
     */
    protected BloodPressureRecorder bpStressRecorder;

    /**
     * Created in initialize. Watch callbacks post to it so that view and dialog work runs on the
     * thread that created the layout.
     */
    protected Handler mMainHandler;

    //used for debugging
    protected boolean debugHasShownNoSensorAlert;

    private int signalQualityFailureErrorCount = 0;

    /**
     * SQI keys take the five entries of the recorder's sqi array in order; Timestamp_Lib takes the
     * wall-clock time of saving.
     */
    public static final String COMPLETION_SQI_0 = "SQI_0";
    public static final String COMPLETION_SQI_1 = "SQI_1";
    public static final String COMPLETION_SQI_2 = "SQI_2";
    public static final String COMPLETION_SQI_3 = "SQI_3";
    public static final String COMPLETION_SQI_4 = "SQI_4";

    public static final String COMPLETION_TIMESTAMP_LIB = "Timestamp_Lib";

    /**
     * The cuff feature keys are used only when both earlier cuff readings are nonzero; otherwise
     * the same four feature values go under the cuffless keys.
     */
    public static final String COMPLETION_FEATURE_0_RESULT_Cuff = "Feature_Cuff_0";
    public static final String COMPLETION_FEATURE_1_RESULT_Cuff = "Feature_Cuff_1";
    public static final String COMPLETION_FEATURE_2_RESULT_Cuff = "Feature_Cuff_2";
    public static final String COMPLETION_FEATURE_3_RESULT_Cuff = "Feature_Cuff_3";

    public static final String COMPLETION_FEATURE_0_RESULT_Cuffless = "Feature_Cuffless_0";
    public static final String COMPLETION_FEATURE_1_RESULT_Cuffless = "Feature_Cuffless_1";
    public static final String COMPLETION_FEATURE_2_RESULT_Cuffless = "Feature_Cuffless_2";
    public static final String COMPLETION_FEATURE_3_RESULT_Cuffless = "Feature_Cuffless_3";

    /**
     * Base_0 and Base_1 record previousSBP and previousDBP; Base_2 is always written as 0.
     */
    public static final String COMPLETION_BASE_0 = "Base_0";
    public static final String COMPLETION_BASE_1 = "Base_1";
    public static final String COMPLETION_BASE_2 = "Base_2";

    /**
     * RunMode is 1 in estimation mode and 0 when a cuff answer is present in any other mode.
     * cuff_calibration holds the cached baseline calibration type, or the cuff answer in that
     * second case.
     */
    public static final String COMPLETION_RUN_MODE = "RunMode";
    public static final String COMPLETION_CUFF_MODE = "cuff_calibration";

    /**
     * Sensor outputs copied from the recorder; the SBP and DBP entries are the raw values with
     * offset, whatever the task.
     */
    public static final String COMPLETION_OUTPUT_SBP = "sensorvalue_SBP";
    public static final String COMPLETION_OUTPUT_DBP = "sensorvalue_DBP";
    public static final String COMPLETION_OUTPUT_HR = "sensorvalue_HR";
    public static final String COMPLETION_OUTPUT_CUFFLESS = "Output_Cuffless";

    /**
     * Stress score and its baseline, stored on every completed measurement.
     */
    public static final String COMPLETION_STRESS_VALUE_RESULT = "completion_stress_result";
    public static final String COMPLETION_STRESS_BASELINE = "baseline_stress_score";

    /**
     * Offsets copied from the recorder data; the simulated-entry path fills them from the cuff
     * difference in calibration mode.
     */
    public static final String COMPLETION_SBP_OFFSET = "completion_sbp_offset";
    public static final String COMPLETION_DBP_OFFSET = "completion_dbp_offset";

    public static final String BP_CAMERA_BLOOD_PRESSURE_STEP_RESULT_ID = "bloodPressure";

    /**
     * Groups the names of most per-measurement keys this class writes, plus WATCH_DEVICE_NAME and
     * one literal key declared nowhere else here. The completion_*_result values, stress, offset
     * and watchYN keys are not in the list.
     */
    public static final List<String> EXCLUDE_CLIENT_DATA = Arrays.asList(
            COMPLETION_FEATURE_0_RESULT_Cuff,
            COMPLETION_FEATURE_1_RESULT_Cuff,
            COMPLETION_FEATURE_2_RESULT_Cuff,
            COMPLETION_FEATURE_3_RESULT_Cuff,
            COMPLETION_FEATURE_0_RESULT_Cuffless,
            COMPLETION_FEATURE_1_RESULT_Cuffless,
            COMPLETION_FEATURE_2_RESULT_Cuffless,
            COMPLETION_FEATURE_3_RESULT_Cuffless,
            COMPLETION_BASE_0,
            COMPLETION_BASE_1,
            COMPLETION_BASE_2,
            COMPLETION_SQI_0,
            COMPLETION_SQI_1,
            COMPLETION_SQI_2,
            COMPLETION_SQI_3,
            COMPLETION_SQI_4,
            COMPLETION_RUN_MODE,
            COMPLETION_CUFF_MODE,
            COMPLETION_OUTPUT_SBP,
            COMPLETION_OUTPUT_DBP,
            COMPLETION_OUTPUT_HR,
            COMPLETION_OUTPUT_CUFFLESS,
            COMPLETION_TIMESTAMP_LIB,
            WATCH_DEVICE_NAME,
            BP_ERROR_COUNT,
            CALIBRATION_SBP,
            CALIBRATION_DBP,
            TASK_TYPE_DURING_MEASUREMENT,
            BP_MEAN_RRI,
            BP_MEAN_RRI_SUCCESS,
            BP_DURATION,
            BP_DURATION_SUCCESS,
            BP_RMSSD,
            CHECK_IN_SKIPPED_BP,
            "bp_cuff_enable_sliders"
    );

    /**
     * String answer found under "cuff_type" in the task result. It is used as cal_type and cuff
     * mode only when the recorder did not run in estimation mode.
     */
    protected String cuffAnswer;
    /**
     * Set from BpCheckInManager for the task's identifier. It enables the skip offer after
     * repeated errors and the check-in skipped flag in results.
     */
    protected boolean isCheckIn = false;

    /**
     * With a value of 3, a check-in shows error tips for the first and second errors and the skip
     * dialog from the third onward.
     */
    private static final int ERROR_THRESHOLD_BEFORE_SKIP_MESSAGE = 3;
    /**
     * Counts showErrorUI calls since the step started or since the last redo tap; it is saved with
     * both completed and skipped results.
     */
    protected int mErrorCount = 0;
    /**
     * Set when the user skips before the recorder's own result is stored, so onComplete finishes
     * the step once that result arrives.
     */
    protected boolean finishOnRecorder = false;


    /**
     * The four constructors only pass their arguments to ActiveStepLayout; each field starts at
     * its declared default.
     */
    public BpCameraBloodPressureStepLayout(Context context) {
        super(context);
    }

    public BpCameraBloodPressureStepLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BpCameraBloodPressureStepLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BpCameraBloodPressureStepLayout(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Layout resource holding every view that setupActiveViews looks up by id.
     */
    @Override
    public int getContentResourceId() {
        return R.layout.bp_step_layout_camera_blood_pressure;
    }

    /**
     * Binds and resets the measurement views, wires the done and redo buttons, then starts
     * measuring at once or after the permission result.
     */
    @Override
    public void setupActiveViews() {
        super.setupActiveViews();

        bpCameraTitleTextView = (TextView) findViewById(R.id.bp_camera_blood_pressure_title);
        bpCameraTitleTextView.setText(R.string.bp_keep_still);
        bpCameraSubtitleTextView = (TextView) findViewById(R.id.bp_camera_blood_pressure_subtitle);
        bpCameraSubtitleTextView.setText("");

        arcDrawableContainer = findViewById(R.id.bp_arc_drawable_container);
        arcDrawableActiveView = findViewById(R.id.bp_arc_drawable_active);
        bpErrorContainer = (FrameLayout) findViewById(R.id.bp_error_container);

        featureGraph = (BpMeasureChartView) findViewById(R.id.bp_feature_graph);
        featureGraph.setLineColor(ResourcesCompat.getColor(getResources(), R.color.greenyBlue, null));
        featureGraph.setLineWidth(4);

        arcDrawableActive = new ArcDrawable();
        arcDrawableActive.setArchWidth(
                getResources().getDimensionPixelOffset(R.dimen.bp_arc_drawable_width));
        arcDrawableActive.setDirection(Path.Direction.CW);
        arcDrawableActive.setSweepAngle(0f);
        arcDrawableActive.setFullCirclePreviewColor(getResources().getColor(R.color.bpBackgroundGray));
        arcDrawableActive.setIncludeFullCirclePreview(true);
        arcDrawableActiveView.setBackground(arcDrawableActive);

        bpTimerTextView = (TextView) findViewById(R.id.bp_camera_blood_pressure_timer);
        // A fraction of 0 is below 1, so the timer shows the capturing text rather than a
        // percentage.
        updateCompletionPercentage(0);

        bpTimerDetailTextView = (TextView) findViewById(R.id.bp_camera_blood_pressure_timer_detail_text);
        bpTimerDetailTextView.setText(R.string.bp_camera_complete_string);
        bpTimerDetailTextView.setAllCaps(true);

        bpWarningImageView = (ImageView) findViewById(R.id.bp_camera_blood_pressure_warning_image);
        bpWarningImageView.setVisibility(View.GONE);

        bpDoneButton = (Button) findViewById(R.id.bp_camera_done_button);
        bpDoneButton.setVisibility(View.GONE);
        // Disabling the button first stops a second tap from saving the step result again while
        // the step is moving on.
        bpDoneButton.setOnClickListener((View.OnClickListener) view -> {
            bpDoneButton.setEnabled(false);
            finishStep();
        });

        bpRedoMeasurementButton = (Button) findViewById(R.id.bp_redo_measurement_button);
        bpRedoMeasurementButton.setVisibility(View.GONE);
        bpRedoMeasurementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // only call start() if we're still on the page
                if (bpStressRecorder != null) {
                    displayStartUI();
                    displayArcUpdate(0f);
                    BpWatchService.setIsTakingPhoneBpMeasurement(true);
                    bpStressRecorder.start(getContext());
                }
                // Resets the count so the check-in skip threshold applies to the new attempt only.
                mErrorCount = 0;
                // Once the no-sensor alert has been shown, a redo opens manual entry again,
                // because no real readings can arrive on such a device.
                if (debugHasShownNoSensorAlert) {
                    showDebugSensorNotFoundAlert();
                }
            }
        });

        // Runtime permission checks exist only from Android M. Older versions grant declared
        // permissions at install, so the measurement starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request permission for reading body sensors before starting the recorder
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BODY_SENSORS)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.BODY_SENSORS});
            } else {
                start();
            }
        } else {
            start();
        }
    }

    /**
     * Marks the request before showing the system dialog so that the pause it causes is ignored by
     * pauseActiveStepLayout.
     */
    private void requestPermissions(String[] permissions) {
        isRequestingPermission = true;
        ActivityCompat.requestPermissions((Activity) getContext(), permissions, 142);
    }

    /**
     * Returns every view to the in-progress look: empty arc in blue, capturing text, graph shown,
     * warning, detail text and both buttons hidden.
     */
    private void displayStartUI() {
        arcDrawableActive.setSweepAngle(0f);
        bpCameraTitleTextView.setText(R.string.bp_keep_still);
        bpCameraSubtitleTextView.setVisibility(View.GONE);
        bpWarningImageView.setVisibility(View.GONE);

        bpTimerTextView.setVisibility(View.VISIBLE);
        bpTimerTextView.setTextColor(getResources().getColor(R.color.black54));

        bpTimerDetailTextView.setVisibility(View.GONE);

        arcDrawableActive.setColor(getResources().getColor(R.color.bpBlue));
        updateCompletionPercentage(0f);

        featureGraph.setVisibility(View.VISIBLE);

        bpDoneButton.setVisibility(View.GONE);
        bpRedoMeasurementButton.setVisibility(View.GONE);
    }

    /**
     * Shows the completed state with a full cyan ring and "100 %" from
     * updateCompletionPercentage(1f). Calibration mode gets the baseline title and any other mode
     * the general one; done and redo are shown and done is re-enabled.
     */
    private void displayFinishedUI(int runMode) {
        arcDrawableActive.setSweepAngle(360f);
        featureGraph.setVisibility(View.GONE);

        bpDoneButton.setVisibility(View.VISIBLE);
        bpDoneButton.setEnabled(true);
        bpRedoMeasurementButton.setVisibility(View.VISIBLE);

        bpCameraSubtitleTextView.setVisibility(View.GONE);
        updateCompletionPercentage(1f);

        if (runMode == BloodPressureRecorder.MODE_CALIBRATION) {
            bpCameraTitleTextView.setText(R.string.bp_capture_complete_title_baseline);
        } else {
            bpCameraTitleTextView.setText(R.string.bp_capture_complete_title);
        }

        bpTimerTextView.setTextColor(getResources().getColor(R.color.bpCyan));

        bpTimerDetailTextView.setText(R.string.bp_camera_complete_string);
        bpTimerDetailTextView.setVisibility(View.VISIBLE);
        bpTimerDetailTextView.setTextColor(getResources().getColor(R.color.bpCyan));

        arcDrawableActive.setColor(getResources().getColor(R.color.bpCyan));
    }

    /**
     * Replaces the timer with a warning icon and title and turns the arc red, keeping its sweep at
     * the last reported progress.
     */
    private void displayWarningUI() {
        bpWarningImageView.setVisibility(View.VISIBLE);
        bpCameraTitleTextView.setText(R.string.bp_warning_title);

        bpCameraSubtitleTextView.setVisibility(View.GONE);
        bpTimerTextView.setVisibility(View.GONE);
        bpTimerDetailTextView.setVisibility(View.GONE);
        arcDrawableActive.setColor(getResources().getColor(R.color.bpWarningRed));
        arcDrawableActive.setSweepAngle(mLastProgressPercentage * 360);
    }

    /**
     * Pauses sensor input while the user chooses. Keep trying re-registers the listeners and
     * carries on. Skip stores only the skipped result, then either finishes now if the recorder's
     * result is already stored or defers finishing to onComplete, and stops recording.
     */
    private void showSkipBpMeasurementMessage() {
        bpStressRecorder.unregisterSensorListener();

        new AlertDialog.Builder(getContext())
                .setMessage(R.string.bp_check_in_skip_bp_msg)
                .setCancelable(false)
                .setNegativeButton(R.string.bp_keep_trying, (dialog, which) -> {
                    dialog.dismiss();
                    bpStressRecorder.registerSensorListenersAndStart(getContext());
                })
                .setPositiveButton(R.string.bp_skip, (dialog, which) -> {
                    dialog.dismiss();
                    setSkippedBpResult();
                    if (hasRecorderFinished()) {
                        finishStep();
                    } else {
                        finishOnRecorder = true;
                    }
                    stop();
                })
                .create()
                .show();
    }

    /**
     * Shows the first step of the "error_measurement_tips" task full-screen in the error
     * container, with its text replaced by the tips title. If that task is not ordered or has no
     * steps, nothing is shown and the sensor listener stays registered.
     */
    private void displayErrorUI(BloodPressureRecorder.BloodPressureSensorError bloodPressureSensorError) {
        String errorValue = String.valueOf(bloodPressureSensorError);
        LogExt.d(BpCameraBloodPressureStepLayout.class, "Error measuring BP with error code " + errorValue);

        // Currently always showing "our fault" tips
        Step errorTips = null;
        Task step = new BpTaskFactory().createTask(getContext(), "error_measurement_tips");
        if (step instanceof OrderedTask) {
            OrderedTask task = (OrderedTask) step;
            List<Step> steps = task.getSteps();
            if (!steps.isEmpty()) {
                // use first tip
                errorTips = steps.get(0);
                errorTips.setText(getResources().getString(R.string.bp_signal_quality_our_fault_tips_title));
            }
        }

        if (errorTips != null) {
            // Sensor input is paused while the tips are shown. Both the save and cancel callbacks
            // re-register it, hide the container and restore the toolbar.
            bpStressRecorder.unregisterSensorListener();
            // Clearing old children first keeps at most one tips layout in the container when
            // errors repeat.
            bpErrorContainer.removeAllViews();
            // hide the toolbar so this page can have full toolbar
            setToolbarVisibility(false);

            StepLayout errorStepLayout = StepLayoutHelper.createLayoutFromStep(errorTips, getContext());
            errorStepLayout.setCallbacks(new StepCallbacks() {
                @Override
                public void onSaveStep(int action, Step newStep, StepResult result) {
                    bpStressRecorder.registerSensorListenersAndStart(getContext());
                    bpErrorContainer.setVisibility(View.GONE);
                    setToolbarVisibility(true);
                }

                @Override
                public void onCancelStep() {
                    bpStressRecorder.registerSensorListenersAndStart(getContext());
                    bpErrorContainer.setVisibility(View.GONE);
                    setToolbarVisibility(true);
                }
            });
            errorStepLayout.initialize(errorTips, null);

            bpErrorContainer.addView(errorStepLayout.getLayout(), new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            bpErrorContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only a BpActiveTaskActivity host exposes the toolbar container; with any other context this
     * does nothing.
     */
    private void setToolbarVisibility(boolean isVisible) {
        if (getContext() instanceof BpActiveTaskActivity) {
            ((BpActiveTaskActivity) getContext()).getToolbarContainer()
                    .setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Turns the recorder's fraction into an arc sweep, for example 0.25 gives 90 degrees. It also
     * remembers the fraction for the warning UI.
     */
    private void displayArcUpdate(float fractionComplete) {
        arcDrawableActive.setSweepAngle(360f * fractionComplete);
        mLastProgressPercentage = fractionComplete;

        updateCompletionPercentage(fractionComplete);
    }

    /**
     * Any fraction under 1 shows the capturing label. At 1 or above the fraction is shown as a
     * whole percentage, so 1f formats as "100 %".
     */
    private void updateCompletionPercentage(float fractionComplete) {
        if (fractionComplete < 1f) {
            bpTimerTextView.setText(R.string.bp_capturing);
        } else {
            bpTimerTextView.setText(String.format("%1$.0f %%", fractionComplete * 100f));
        }
    }

    /**
     * Ids the base layout uses for the content container and the fixed submit bar.
     */
    @Override
    public int getContentContainerLayoutId() {
        return R.id.bp_step_layout_container;
    }

    @Override
    public int getFixedSubmitBarLayoutId() {
        return R.layout.bp_step_layout_container;
    }

    /**
     * Hands the step result gathered so far to the task callbacks and moves to the next step.
     */
    private void finishStep() {
        callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, activeStep, stepResult);
    }

    /**
     * Flattens one recorder reading into keyed child results of stepResult. The features array
     * must hold at least 4 values and the sqi array at least 5.
     */
    private void setBpStressResult(BloodPressureRecorder.BpRecorderData recorderData) {

        // Maps the task identifier to the measurement-type value; identifiers not listed, such as
        // "WatchBaseline", record the on-demand type.
        if ("Baseline".equals(taskIdentifer)) {
            addIntegerResult(TASK_TYPE_DURING_MEASUREMENT, TASK_TYPE_DURING_MEASUREMENT_CALIBRATION);
        } else if ("Morning".equals(taskIdentifer)) {
            addIntegerResult(TASK_TYPE_DURING_MEASUREMENT, TASK_TYPE_DURING_MEASUREMENT_CHECK_IN_MORNING);
        } else if ("Body and Mind".equals(taskIdentifer)) {
            addIntegerResult(TASK_TYPE_DURING_MEASUREMENT, TASK_TYPE_DURING_MEASUREMENT_CHECK_IN_AFTERNOON);
        } else if ("Night".equals(taskIdentifer)) {
            addIntegerResult(TASK_TYPE_DURING_MEASUREMENT, TASK_TYPE_DURING_MEASUREMENT_CHECK_IN_NIGHT);
        } else {
            addIntegerResult(TASK_TYPE_DURING_MEASUREMENT, TASK_TYPE_DURING_MEASUREMENT_ON_DEMAND);
        }


        // Starts with the calibration type cached from the baseline; in non-estimation mode with a
        // cuff answer this key is written again with that answer.
        addStringResult(COMPLETION_CUFF_MODE,
                BpDataProvider.getInstance().getCachedCalibrationTypeStringFromBaseline());

        // Estimation mode records the cached calibration type as cal_type when there is one, and
        // RunMode 1.
        if (recorderData.sensorMode == BloodPressureRecorder.MODE_ESTIMATION) {
            String calibrationTypeString = BpDataProvider.getInstance()
                    .getCachedCalibrationTypeStringFromBaseline();
            if (calibrationTypeString != null) {
                addStringResult("cal_type", calibrationTypeString);
            }
            addIntegerResult(COMPLETION_RUN_MODE, 1);
        } else {
            // In any other mode, cal_type, RunMode and the cuff answer are written only when the
            // task gave a cuff answer; with none, no RunMode is stored.
            if (cuffAnswer != null) {
                addStringResult("cal_type", cuffAnswer);
                addIntegerResult(COMPLETION_RUN_MODE, 0);
                addStringResult(COMPLETION_CUFF_MODE, cuffAnswer);
            }
        }


        // Either earlier cuff value being zero selects the cuffless keys. For example SBP 120 with
        // DBP 0 still writes Feature_Cuffless_0 to _3.
        if (previousSBP == 0 || previousDBP == 0) {
            addDoubleResult(COMPLETION_FEATURE_0_RESULT_Cuffless, recorderData.features[0]);
            addDoubleResult(COMPLETION_FEATURE_1_RESULT_Cuffless, recorderData.features[1]);
            addDoubleResult(COMPLETION_FEATURE_2_RESULT_Cuffless, recorderData.features[2]);
            addDoubleResult(COMPLETION_FEATURE_3_RESULT_Cuffless, recorderData.features[3]);
        } else {
            addDoubleResult(COMPLETION_FEATURE_0_RESULT_Cuff, recorderData.features[0]);
            addDoubleResult(COMPLETION_FEATURE_1_RESULT_Cuff, recorderData.features[1]);
            addDoubleResult(COMPLETION_FEATURE_2_RESULT_Cuff, recorderData.features[2]);
            addDoubleResult(COMPLETION_FEATURE_3_RESULT_Cuff, recorderData.features[3]);
        }

        // Both timestamp keys take the wall-clock time at which this reading is saved.
        addLongResult("completion_time_result", System.currentTimeMillis());
        addLongResult(COMPLETION_TIMESTAMP_LIB, System.currentTimeMillis());

        addDoubleResult(COMPLETION_SQI_0, recorderData.sqi[0]);
        addDoubleResult(COMPLETION_SQI_1, recorderData.sqi[1]);
        addDoubleResult(COMPLETION_SQI_2, recorderData.sqi[2]);
        addDoubleResult(COMPLETION_SQI_3, recorderData.sqi[3]);
        addDoubleResult(COMPLETION_SQI_4, recorderData.sqi[4]);

        addDoubleResult(COMPLETION_BASE_0, previousSBP);
        addDoubleResult(COMPLETION_BASE_1, previousDBP);
        addDoubleResult(COMPLETION_BASE_2, 0);

        // Baseline tasks store the recorder's output values as the completion result, while every
        // other task stores the raw sensor values with offsets.
        if ("Baseline".equals(taskIdentifer)
                || "WatchBaseline".equals(taskIdentifer)) {

            // this is calibration, and ideally the reading is 'perfect', so the offset would be zero
            addDoubleResult("completion_sbp_result", recorderData.outputSbp);
            addDoubleResult("completion_dbp_result", recorderData.outputDbp);

        } else {
            // this is a BP measurement, so report SBP & DBP with offsets included
            addDoubleResult("completion_sbp_result", recorderData.sensorSbpRawWithOffset);
            addDoubleResult("completion_dbp_result", recorderData.sensorDbpRawWithOffset);
        }

        addDoubleResult("completion_hr_result", recorderData.outputHr);
        addDoubleResult(COMPLETION_STRESS_VALUE_RESULT, recorderData.stressScore);

        addDoubleResult(COMPLETION_OUTPUT_SBP, recorderData.sensorSbpRawWithOffset);
        addDoubleResult(COMPLETION_OUTPUT_DBP, recorderData.sensorDbpRawWithOffset);
        addDoubleResult(COMPLETION_OUTPUT_HR, recorderData.sensorHr);
        addDoubleResult(COMPLETION_OUTPUT_CUFFLESS, recorderData.cufflessOutput);
        addDoubleResult(COMPLETION_STRESS_BASELINE, recorderData.stressBaseline);

        addDoubleResult(COMPLETION_SBP_OFFSET, recorderData.sbpOffset);
        addDoubleResult(COMPLETION_DBP_OFFSET, recorderData.dbpOffset);

        addDoubleResult(CALIBRATION_SBP, recorderData.calibrationValueSbp);
        addDoubleResult(CALIBRATION_DBP, recorderData.calibrationValueDbp);

        addDoubleResult(BP_MEAN_RRI, recorderData.meanRri);
        addDoubleResult(BP_MEAN_RRI_SUCCESS, recorderData.meanRriSuccess);
        addDoubleResult(BP_DURATION, recorderData.recorderDuration);
        addDoubleResult(BP_DURATION_SUCCESS, recorderData.recorderDurationSuccess);
        addDoubleResult(BP_RMSSD, recorderData.rmssd);

        // Marks the reading as taken on the phone sensor rather than the watch.
        addBooleanResult("watchYN", false); // this measurement was not taken via watch
        addIntegerResult(BP_ERROR_COUNT, mErrorCount);

        // Only check-ins record the skipped flag, here false because a measurement was completed.
        if (isCheckIn) {
            addBooleanResult(CHECK_IN_SKIPPED_BP, false);
        }
    }

    /**
     * A skipped measurement stores just the error count and the skipped flag, with no sensor
     * values.
     */
    private void setSkippedBpResult() {
        addIntegerResult(BP_ERROR_COUNT, mErrorCount);
        addBooleanResult(CHECK_IN_SKIPPED_BP, true);
    }

    /**
     * While a permission request is pending neither branch runs. A pause mid-measurement cancels
     * the recorder and goes back with no result; a pause after finishing advances with the stored
     * result.
     */
    @Override
    public void pauseActiveStepLayout() {
        super.pauseActiveStepLayout();

        // after a permission request the step layout gets paused and resumed: if don't have a finished measurement
        // saved yet then force a stop and save

        if (!isRequestingPermission && !didFinishMeasurement) {

            forceStop();
            callbacks.onSaveStep(StepCallbacks.ACTION_PREV, activeStep, null);

        } else if (!isRequestingPermission && didFinishMeasurement) { // if recorder already done measurement, then we
            // should do the next step instead of stopping

            finishStep();
        }
    }

    /**
     * Validation runs first so a wrong step type throws before any base setup. new Handler() binds
     * to the looper of the calling thread, and watch callbacks post onto it.
     */
    @Override
    public void initialize(Step step, StepResult result) {
        validateBpStep(step);

        mMainHandler = new Handler();

        super.initialize(step, result);
    }

    /**
     * Accepts only BpCameraBloodPressureStep and keeps it typed in bpStep; any other step throws
     * IllegalStateException.
     */
    private void validateBpStep(Step step) {
        if (!(step instanceof BpCameraBloodPressureStep)) {
            throw new IllegalStateException(
                    BpCameraBloodPressureStepLayout.class.getSimpleName() + " only works with " +
                            BpCameraBloodPressureStep.class.getSimpleName());
        }
        this.bpStep = (BpCameraBloodPressureStep) step;
    }

    /**
     * Builds the recorder from the step's config and output directory and rejects any type other
     * than BloodPressureRecorder. It then resets the finished flag, shows the start UI, starts
     * recording and wires the recorder and UI listeners.
     */
    @Override
    public void start() {
        super.start();

        Recorder recorder = bpStep.getBpRecorderConfig().recorderForStep(bpStep, getOutputDirectory(getContext()));
        if (!(recorder instanceof BloodPressureRecorder)) {
            throw new IllegalStateException(
                    BloodPressureStressRecorderConfig.class.getSimpleName() + " must produce a " +
                            BloodPressureRecorder.class.getSimpleName());
        }

        didFinishMeasurement = false;

        displayStartUI();

        bpStressRecorder = (BloodPressureRecorder) recorder;
        bpStressRecorder.start(getContext());
        bpStressRecorder.setRecorderListener(this);
        // The recorder drives the whole screen through these callbacks, and reads the earlier cuff
        // values back through the getCuff methods.
        bpStressRecorder.setBSSensorUIUpdateListener(new BloodPressureRecorder.BSSensorUIUpdateListener() {
            @Override
            public void showWarningUI() {
                displayWarningUI();
            }

            @Override
            public void showStartUI() {
                // A restarted measurement is unfinished again, so a pause from here on cancels
                // rather than advances.
                displayStartUI();
                didFinishMeasurement = false;
            }

            @Override
            public void showFinishedUI(int sensorMode) {
                // Recording stops before the finished UI is shown; the flag lets a later pause
                // advance the step.
                stop();
                displayFinishedUI(sensorMode);
                didFinishMeasurement = true;
            }

            @Override
            public void onLEDSensorValueChanged(float ledValue, float contact) {
                // Any contact value above zero counts as detected, so 0.0 plots as no contact.
                boolean isDetected = (contact > 0.0f);
                featureGraph.addNewData(isDetected, true, ledValue);
            }

            @Override
            public void updateArc(float fractionComplete) {
                displayArcUpdate(fractionComplete);
            }

            @Override
            public void saveResult(BloodPressureRecorder.BpRecorderData recorderData) {
                // Logs a summary of the reading before storing it through setBpStressResult.
                String message =
                        "Test Info: \n" + "systolic: " + recorderData.outputSbp + "\n" + "diastolic: "
                                + recorderData.outputDbp + "\n" + "heart rate: " + recorderData.outputHr + "\n" + "stress "
                                + "score: " + recorderData.stressScore;
                android.util.Log.d(LOG_TAG, message);

                setBpStressResult(recorderData);
            }

            @Override
            public void onSensorNotFound() {
                // Stops recording and clears the phone-measurement flag, then offers manual entry
                // of simulated values.
                if (bpStressRecorder != null) {
                    bpStressRecorder.stop();
                }
                BpWatchService.setIsTakingPhoneBpMeasurement(false);
                showDebugSensorNotFoundAlert();
            }

            @Override
            public int getCuffSBP() {
                return previousSBP;
            }

            @Override
            public int getCuffDBP() {
                return previousDBP;
            }

            @Override
            public int getCuffHR() {
                return previousHR;
            }

            @Override
            public void showErrorUI(BloodPressureRecorder.BloodPressureSensorError bloodPressureSensorError) {
                mErrorCount++;
                if (isCheckIn && mErrorCount >= ERROR_THRESHOLD_BEFORE_SKIP_MESSAGE) {
                    showSkipBpMeasurementMessage();
                } else {
                    displayErrorUI(bloodPressureSensorError);
                }
            }
        });

        // Tells the watch service a phone measurement is running; stop, forceStop and
        // onSensorNotFound clear it.
        BpWatchService.setIsTakingPhoneBpMeasurement(true);
    }

    /**
     * Always consumes back: cancels the measurement and returns to the previous step with no
     * result.
     */
    @Override
    public boolean isBackEventConsumed() {
        forceStop();
        callbacks.onSaveStep(StepCallbacks.ACTION_PREV, bpStep, null);
        return true;
    }

    /**
     * Cancels rather than stops the recorder, and clears the phone-measurement flag even when no
     * recorder was created.
     */
    @Override
    public void forceStop() {
        super.forceStop();
        if (bpStressRecorder != null) {
            bpStressRecorder.cancel();
        }

        BpWatchService.setIsTakingPhoneBpMeasurement(false);
    }

    /**
     * Stops the recorder after the base stop and clears the phone-measurement flag.
     */
    @Override
    public void stop() {
        super.stop();
        if (bpStressRecorder != null) {
            bpStressRecorder.stop();
        }

        BpWatchService.setIsTakingPhoneBpMeasurement(false);
    }

    /**
     * Manual entry for devices without the sensor: the two entered values pass through the same
     * result path as a real reading. The flag makes a later redo reopen this dialog.
     */
    protected void showDebugSensorNotFoundAlert() {
        debugHasShownNoSensorAlert = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Sensor does not exist on this device");
        builder.setMessage("Please enter simulated blood pressure values");

        LinearLayout container = new LinearLayout(getContext());
        container.setPadding(80, 0, 0, 0);
        final EditText systolicEditText = new EditText(getContext());
        systolicEditText.setHint("Systolic");
        systolicEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        final EditText diastolicEditText = new EditText(getContext());
        diastolicEditText.setHint("Diastolic");
        diastolicEditText.setInputType(InputType.TYPE_CLASS_NUMBER);

        container.addView(systolicEditText);
        container.addView(diastolicEditText);

        builder.setView(container);

        builder.setPositiveButton("Continue", (dialog, which) -> {
            try {
                int systolic = Integer.valueOf(systolicEditText.getText().toString());
                int diastolic = Integer.valueOf(diastolicEditText.getText().toString());

                // Systolic must be 60 to 220, diastolic 40 to 200, with at least 10 between them.
                // 120/80 passes, while 120/115 fails because the gap is 5.
                if (systolic < 60 || systolic > 220 || (systolic - diastolic) < 10 || diastolic < 40
                        || diastolic > 200) { // check ranges
                    showDebugInvalidMeasurementAlert();
                } else { // 0x40 is "cal mode", 0x41 is "check-in" => this gets recorded in the "RunMode" result column

                    int bpMode;
                    // The step's mode string picks calibration only for "calibration"; any other
                    // value gives estimation.
                    if ("calibration".equals(bpStep.getBloodPressureMode())) {
                        bpMode = BloodPressureRecorder.MODE_CALIBRATION;
                    } else {
                        bpMode = BloodPressureRecorder.MODE_ESTIMATION;
                    }

                    float sbpOffset = 0f;
                    float dbpOffset = 0f;
                    if (bpMode == BloodPressureRecorder.MODE_CALIBRATION) {
                        // store offsets only in cal mode and if previous values are set
                        SharedPreferences.Editor prefsEdit = BpPrefs.getInstance().getBpRecorderPrefs().edit();

                        // With earlier cuff values 130/85 and entry 120/80, the offsets become 10
                        // and 5, are saved to prefs, and the stored values become 130/85. Without
                        // earlier values only the created flag is saved, as false.
                        if (previousDBP > 0 && previousSBP > 0) {

                            sbpOffset = previousSBP - systolic;
                            dbpOffset = previousDBP - diastolic;

                            prefsEdit.putFloat("sbp_offset", sbpOffset);
                            prefsEdit.putFloat("dbp_offset", dbpOffset);
                            prefsEdit.putBoolean("cuff_offsets_created", true);

                            systolic = previousSBP;
                            diastolic = previousDBP;
                        } else {
                            prefsEdit.putBoolean("cuff_offsets_created", false);
                        }
                        prefsEdit.apply();
                    }

                    // Zeroed 4-entry features and 5-entry sqi arrays match what setBpStressResult
                    // reads. The entered values fill both the output and the raw-with-offset
                    // positions.
                    BloodPressureRecorder.BpRecorderData simulatedData = new BloodPressureRecorder.BpRecorderData(
                            bpMode,
                            systolic,
                            diastolic,
                            0f,
                            0f,
                            new float[]{0f, 0f, 0f, 0f},
                            new float[]{0f, 0f, 0f, 0f, 0f},
                            systolic,
                            diastolic,
                            sbpOffset,
                            dbpOffset,
                            0f,
                            0f,
                            0f,
                            0f,
                            0f,
                            0f,
                            0f,
                            0f,
                            0f,
                            0f
                    );
                    setBpStressResult(simulatedData);
                    displayFinishedUI(bpMode);
                }
            } catch (NumberFormatException e) {
                // Empty or non-numeric input lands here as NumberFormatException.
                showDebugInvalidMeasurementAlert();
            }
        });

        builder.create().show();
    }

    /**
     * The dialog cannot be cancelled; its only button reopens the entry dialog.
     */
    protected void showDebugInvalidMeasurementAlert() {
        new AlertDialog.Builder(getContext()).setMessage("Invalid measurement")
                .setCancelable(false)
                .setPositiveButton("Try again", (dialog, which) -> showDebugSensorNotFoundAlert())
                .create()
                .show();
    }

    /**
     * Reads earlier answers from the task result before measuring, then checks whether a watch
     * should join the measurement.
     */
    @Override
    public void taskResult(ViewTaskActivity viewTaskActivity, final TaskResult taskResult) {
        taskIdentifer = taskResult.getIdentifier();
        Integer sbp = StepResultHelper.findIntegerResult("cuffvalue_sbp", taskResult);
        Integer dbp = StepResultHelper.findIntegerResult("cuffvalue_dbp", taskResult);
        // Both cuff values must be present and positive to be taken; for example SBP 120 with DBP
        // missing leaves both at 0.
        if (sbp != null && dbp != null && sbp > 0 && dbp > 0) {
            previousSBP = sbp;
            previousDBP = dbp;
        }
        Integer input_hr = StepResultHelper.findIntegerResult("cuffvalue_hr", taskResult);
        if (input_hr != null && input_hr > 0) {
            previousHR = input_hr;
        }

        cuffAnswer = StepResultHelper.findStringResult(taskResult, "cuff_type");

        // The check-in flag changes only when the task has an identifier.
        if (taskResult != null && taskResult.getIdentifier() != null) {
            isCheckIn = BpCheckInManager.isCheckIn(taskResult.getIdentifier());
        }

        checkForSimultaneousMeasurementSamsungWatch();
    }

    //region StepLayout

    @Override
    public void onUpdateForPermissionResult() {
        // Clears the pending flag first so later pauses are handled normally. Denial returns to
        // the previous step; a grant starts measuring.
        isRequestingPermission = false;
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BODY_SENSORS)
                != PackageManager.PERMISSION_GRANTED) {
            Log.e(LOG_TAG, "Permission for sensors not granted");
            callbacks.onSaveStep(StepCallbacks.ACTION_PREV, activeStep, null);
        } else {
            start();
        }
    }
    //endregion

    //region RecorderListener

    private boolean hasRecorderFinished() {
        return stepResult.getResultForIdentifier(bpStressRecorder.getIdentifier()) != null;
    }

    @Override
    public void onComplete(Recorder recorder, Result recorderResult) {
        // Keeps the recorder's own result in the step result, which hasRecorderFinished checks.
        stepResult.setResultForIdentifier(recorder.getIdentifier(), recorderResult);

        // in cases where we skipped the BP measurement, we now wait for the recorder to finish so we can safely move
        // on
        if (finishOnRecorder) {
            finishStep();
        }
    }

    /**
     * Shows the failure message; dismissing it goes back with no result.
     */
    @Override
    public void onFail(Recorder recorder, Throwable error) {
        super.showOkAlertDialog(error.getMessage(),
                (dialog, which) -> callbacks.onSaveStep(StepCallbacks.ACTION_PREV, activeStep, null));
    }
    //endregion

    //region BpTaskToolbarTintManipulator

    @Override
    public int bpToolbarTintColor() {
        // Colour resources the task toolbar and status bar use while this step is shown.
        return R.color.salmon;
    }
    //endregion

    //region BpTaskStatusBarManipulator

    @Override
    public int bpStatusBarColor() {
        return R.color.gray;
    }
    //endregion

    //region BpStepLayoutWatchEventListener

    @Nullable
    @Override
    public Context getBroadcastContext() {
        // The application context is returned so broadcasts do not depend on this view's activity.
        return getContext().getApplicationContext();
    }

    /**
     * Each add helper wraps the value in a StepResult for a new Step with the same id, and stores
     * it in stepResult under that id.
     */
    protected void addDoubleResult(String id, double result) {
        StepResult<Double> doubleStepResult = new StepResult<>(new Step(id));
        doubleStepResult.setResult(result);
        stepResult.setResultForIdentifier(id, doubleStepResult);
    }

    protected void addLongResult(String id, long result) {
        StepResult<Long> longStepResult = new StepResult<>(new Step(id));
        longStepResult.setResult(result);
        stepResult.setResultForIdentifier(id, longStepResult);
    }

    protected void addStringResult(String id, String result) {
        StepResult<String> stringStepResult = new StepResult<>(new Step(id));
        stringStepResult.setResult(result);
        stepResult.setResultForIdentifier(id, stringStepResult);
    }

    protected void addIntegerResult(String id, int result) {
        StepResult<Integer> integerStepResult = new StepResult<>(new Step(id));
        integerStepResult.setResult(result);
        stepResult.setResultForIdentifier(id, integerStepResult);
    }

    protected void addBooleanResult(String id, boolean result) {
        StepResult<Boolean> booleanStepResult = new StepResult<>(new Step(id));
        booleanStepResult.setResult(result);
        stepResult.setResultForIdentifier(id, booleanStepResult);
    }

    /**
     * Asks a compatible, calibrated watch to measure alongside the phone. It returns early with no
     * watch, for baseline tasks, or when the host is not a BpActiveTaskActivity.
     */
    protected void checkForSimultaneousMeasurementSamsungWatch() {

        // We assume it is a simultaneous measurement as long as they have a compatible watch and have been able to
        // calibrate the watch
        if (!BpDataProvider.getInstance().getBleManager().hasCompatibleSamsungBpWatch()
                || !BpBaselineManager.isWatchCalibrated()) {
            return; // no watch to compare with
        }

        if ("Baseline".equals(taskIdentifer)
                || "WatchBaseline".equals(taskIdentifer)) {
            return; // not a simultaneous task
        }

        if (!(this.getContext() instanceof BpActiveTaskActivity)) {
            return;
        }

        ((BpActiveTaskActivity) this.getContext()).getWatchProviderHelper()
                .createWatchService(this.getContext(), (watchService) -> {
                    watchService.requestAccessoryStatus(status -> {
                        // The status callback is posted to the layout's handler before acting on
                        // it.
                        mMainHandler.post(() -> {
                            switch (status) {
                                // Only an installed watch app gets the simultaneous-check message,
                                // sent with an empty conversation context; every other status is
                                // ignored.
                                case APP_INSTALLED: {
                                    // Simultaneous BP Flow Entry Point!
                                    BpWatchService.SapConversationContext conversationContext =
                                            BpWatchService.SapConversationContext.createEmpty();
                                    watchService.sendMessage(BpWatchService.MessageType.SIMULTANEOUS_CHECK,
                                            conversationContext);
                                    break;
                                }
                                default:
                                    break;
                            }
                        });
                    });
                });
    }

    @Override
    public void bpError(int code, String message) {
        // error code 10: simultaneous measurement error reported by the watch
        if (code == 10) {
            // Stops the measurement on the handler's thread and shows a dialog that cannot be
            // cancelled; its OK returns to the previous step with no result. Other codes are
            // ignored.
            mMainHandler.post(() -> {
                forceStop();
                alertDialog = new AlertDialog.Builder(getContext())
                        .setTitle(R.string.bp_watch_simultaneous_error_title)
                        .setMessage(R.string.bp_watch_simultaneous_error_msg)
                        .setPositiveButton(R.string.rsb_ok, (dialog, which) -> {
                            dialog.dismiss();
                            callbacks.onSaveStep(StepCallbacks.ACTION_PREV, bpStep, null);
                        })
                        .setCancelable(false)
                        .create();
                alertDialog.show();
            });
        }
    }

    /**
     * Watch results and cancellations need no handling in this step.
     */
    @Override
    public void bpReceived(final TaskResult taskResult) {

    }

    @Override
    public void bpCancelled() {

    }
    //endregion
}
