/*
 * Step layout that runs one intervention or sleep intervention activity for an
 * InterventionTaskStep and records its outcome as ResearchStack results. initialize requires an
 * InterventionTaskStep and must run before the first window attach, which launches the task once
 * by itself; a button can launch it again. When no intent can be built or no Activity hosts the
 * view, the step is saved with a null result and advances. onActivityFinished records the task
 * type and the user's group, a skip flag, and on success the timestamp, the sleep intro
 * preferences and a JSON file copy of the result, then advances. The static JSON file writer is
 * also used by CognitiveTaskStepLayout.
 */
package org.callatra.research.cognition;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;

import com.google.gson.Gson;
import com.samsung.sra.ucsf.gamecore.data.result.BaseResult;
import com.samsung.sra.ucsf.gamecore.data.result.IntroSleepInterventionResult;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;
import org.researchstack.backbone.result.FileResult;
import org.researchstack.backbone.result.Result;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.ui.step.layout.ActiveStepLayout;
import org.researchstack.backbone.ui.step.layout.StepLayout;
import org.researchstack.backbone.utils.LogExt;
import org.callatra.bridge.researchstack.BpPrefs;
import org.callatra.research.bp.R;
import org.callatra.research.bp.step.BpActivityResultListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InterventionTaskStepLayout extends ConstraintLayout implements StepLayout, BpActivityResultListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(InterventionTaskStepLayout.class);

    /**
     * Request code for startActivityForResult; it differs from the cognitive layout's 10, and
     * onActivityFinished returns at once for any other code.
     */
    public static final int INTERVENTION_TASK_REQUEST_CODE = 11;

    public static final String INT_TASK_TYPE = "Intervention_Task_Type";

    /**
     * Holds the user's group from BpPrefs: the intervention group for general tasks and the sleep
     * study group for sleep tasks.
     */
    public static final String INT_TASK_GROUP = "Intervention_Task_Group";
    public static final String INT_TIMESTAMP = "Intervention_Timestamp";
    public static final String INT_JSON_RESULT_ID = "Intervention_Result";
    public static final String INT_SKIPPED_RESULT_ID = "Intervention_Skipped";

    /**
     * Lists every result id this layout writes except INT_JSON_RESULT_ID.
     */
    public static final List<String> EXCLUDE_CLIENT_DATA = Arrays.asList(INT_TASK_TYPE, INT_TASK_GROUP,
            INT_TIMESTAMP, INT_SKIPPED_RESULT_ID);

    private final Context context;
    private final AtomicBoolean shouldLaunchTask;
    private CognitiveTaskFactory taskFactory;
    private Step step;
    /**
     * The same object as step, typed; it is set only after the type check in initialize.
     */
    private InterventionTaskStep interventionTaskStep;
    private StepCallbacks stepCallbacks;
    private StepResult<Result> stepResult;
    DateTime startTime;

    /**
     * Constructor for InterventionTaskStepLayout with a given context
     *
     * @param context The context to show this layout in
     */
    public InterventionTaskStepLayout(Context context) {
        super(context);
        this.context = context;
        shouldLaunchTask = new AtomicBoolean(true);
    }

    @Override
    public void initialize(Step step, StepResult result) {
        this.step = step;
        taskFactory = new CognitiveTaskFactory();

        if (result == null) {
            this.stepResult = new StepResult<>(step);
        } else {
            this.stepResult = result;
        }

        // Checked before inflating, so a wrong step type fails in initialize with an
        // IllegalStateException naming both classes.
        if (step instanceof InterventionTaskStep) {
            interventionTaskStep = (InterventionTaskStep)step;
        } else {
            throw new IllegalStateException(getClass().getSimpleName()
                    + " only works with " + InterventionTaskStep.class.getSimpleName());
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.bp_cognitive_task_step_layout, this, true);

        View launchButton = findViewById(R.id.button);
        launchButton.setOnClickListener(v -> launchInterventionTask());

        startTime = DateTime.now();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // compareAndSet lets only the first attach launch the task automatically.
        if (shouldLaunchTask.compareAndSet(true, false)) {
            launchInterventionTask();
        }
    }

    // region InterventionTaskStepLayout

    private void launchInterventionTask() {

        Intent intent = null;
        if (interventionTaskStep.getInterventionTaskType() != null) {
            intent = taskFactory.createInterventionTaskIntent(context, interventionTaskStep.getInterventionTaskType());
        }

        // When both types are set, the sleep intent replaces the general one because it is built
        // second.
        if (interventionTaskStep.getSleepInterventionTaskType() != null) {
            // The two day values are forwarded unchanged to the sleep intent builder.
            int dayOfStudy = interventionTaskStep.dayOfStudy;
            int sleepInterventionIntroduction1Day = interventionTaskStep.sleepInterventionIntroduction1Day;
            intent = taskFactory.createSleepInterventionTaskIntent(context,
                    interventionTaskStep.getSleepInterventionTaskType(), dayOfStudy, sleepInterventionIntroduction1Day);
        }

        // If we don't have an intent, just pretend the Task was completed and call onSaveStep
        if (intent == null || getActivity() == null) {
            // This path passes null instead of stepResult, and it can run during the first attach,
            // so stepCallbacks must already be set.
            stepCallbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, null);
        } else {
            Activity activity = getActivity();
            activity.startActivityForResult(intent, INTERVENTION_TASK_REQUEST_CODE);
        }
    }

    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    // endregion

    // region StepLayout

    @Override
    public void setCallbacks(StepCallbacks callbacks) {
        stepCallbacks = callbacks;
    }

    @Override
    public View getLayout() {
        return this;
    }

    @Override
    public boolean isBackEventConsumed() {
        return true;
    }

    // endregion

    @Override
    public void onActivityFinished(int requestCode, int resultCode, Intent data) {
        // Results started with other request codes are ignored, and no step is saved for them.
        if (requestCode != INTERVENTION_TASK_REQUEST_CODE) {
            return;
        }

        CognitiveTaskFactory.SleepInterventionTaskType sleepType = interventionTaskStep.getSleepInterventionTaskType();
        CognitiveTaskFactory.InterventionTaskType interType = interventionTaskStep.getInterventionTaskType();
        // Type and group are written before the result code is checked, so they appear for both
        // skipped and completed runs; if both types were set, the sleep values are written second
        // under the same ids.
        if (interType != null) {
            addStringResult(INT_TASK_TYPE, interType.toString());
            addStringResult(INT_TASK_GROUP, BpPrefs.getInstance().getUsersInterventionGroup());
        }
        if (sleepType != null) {
            addStringResult(INT_TASK_TYPE, sleepType.toString());
            addStringResult(INT_TASK_GROUP, BpPrefs.getInstance().getUsersSleepStudyGroup());
        }

        if (resultCode == Activity.RESULT_CANCELED) {
            // They get here if they skipped the task.

            // Record the skip in the step results.
            addBooleanResult(INT_SKIPPED_RESULT_ID, true);
        } else if (resultCode == Activity.RESULT_OK) {

            // They get here if they completed the task.
            BaseResult result = data.getParcelableExtra("com.samsung.sra.ucsf.gamecore.EXTRA_TASK_RESULT");

            // Store sleep intro progress and results in preferences
            setOkResultPrefs(result);

            // The timestamp stored here is the same one appended to the JSON file name below.
            addBooleanResult(INT_SKIPPED_RESULT_ID, false);
            addLongResult(INT_TIMESTAMP, result.getTimestamp());

            // Put the JSON data of the whole result into the JSON file results.
            FileResult jsonResult = createBaseResultJsonFileResult(getContext(),
                    INT_JSON_RESULT_ID, result, startTime);
            // A null return means the file write failed; the skip flag and timestamp are still
            // kept.
            if (jsonResult != null) {
                stepResult.setResultForIdentifier(INT_JSON_RESULT_ID, jsonResult);
            }
        }

        // Runs for every result with the matching request code, including result codes other than
        // OK and CANCELED.
        stepCallbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, stepResult);
    }

    /**
     * Only sleep intro modules touch preferences. Module 1 in either order marks index 0 as seen
     * and, when the result is an IntroSleepInterventionResult, stores it. Module 2 in either order
     * marks index 1. Any other sleep type, or a general intervention, leaves preferences
     * unchanged.
     */
    protected void setOkResultPrefs(BaseResult result) {
        CognitiveTaskFactory.SleepInterventionTaskType sleepType = interventionTaskStep.getSleepInterventionTaskType();
        if (sleepType == null) {
            // This pref is only set for the Sleep Intro
            return;
        }

        boolean seenModule1 = CognitiveTaskFactory.SleepInterventionTaskType.INTRO_MODULE_1_A_B.equals(sleepType)
                || CognitiveTaskFactory.SleepInterventionTaskType.INTRO_MODULE_1_B_A.equals(sleepType);
        boolean seenModule2 = CognitiveTaskFactory.SleepInterventionTaskType.INTRO_MODULE_2_A_B.equals(sleepType)
                || CognitiveTaskFactory.SleepInterventionTaskType.INTRO_MODULE_2_B_A.equals(sleepType);

        if (seenModule1) {
            BpPrefs.getInstance().setHasUserSeenSleepIntro(true, 0);
            // Now store the IntroSleepInterventionResult data in preferences
            if (result instanceof IntroSleepInterventionResult) {
                BpPrefs.getInstance().setSleepIntroResult((IntroSleepInterventionResult)result);
            }
        }
        if (seenModule2) {
            BpPrefs.getInstance().setHasUserSeenSleepIntro(true, 1);
        }
    }

    /**
     * Serializes the result with Gson and writes it to ResearchStack's output directory in a file
     * named stepId followed by the result timestamp; for example, Intervention_Result with
     * timestamp 1500000000000 gives Intervention_Result1500000000000, and a second write with the
     * same name overwrites that file. It returns null after logging when the write throws
     * IOException.
     */
    @Nullable
    public static FileResult createBaseResultJsonFileResult(Context context, String stepId, BaseResult baseResult,
                                DateTime start) {
        Gson gson = new Gson();
        String json = gson.toJson(baseResult);
        LogExt.d(InterventionTaskStepLayout.class, "Intervention result json " + json);

        File resultFile = new File(ActiveStepLayout.getOutputDirectory(context).getAbsolutePath()
                + File.separator + stepId + baseResult.getTimestamp());

        // success is read only after try-with-resources has closed the writer, so the FileResult
        // is built only once the file is fully written and closed.
        boolean success = false;
        try (FileWriter resultWriter = new FileWriter(resultFile)) {
            resultWriter.write(json);
            success = true;
        } catch (IOException e) {
            LogExt.e(InterventionTaskStepLayout.class, e.getMessage());
        }
        if (success) {
            FileResult jsonResult = new FileResult(stepId, resultFile, "application/json");
            // The start date comes from initialize and the end date is the moment of writing, so
            // the span covers the whole time the task was shown.
            jsonResult.setStartDate(start.toDate());
            jsonResult.setEndDate(new Date());
            return jsonResult;
        } else {
            return null;
        }
    }

    /**
     * Wraps the value in a child StepResult built on a throwaway Step with the same id and stores
     * it in the parent under that id; the other two helpers differ only in the value type.
     */
    protected void addStringResult(String id, String value) {
        Step internalTempStep = new Step(id);
        StepResult<String> tempResult = new StepResult<>(internalTempStep);
        tempResult.setResult(value);
        stepResult.setResultForIdentifier(id, tempResult);
    }

    protected void addBooleanResult(String id, Boolean value) {
        Step internalTempStep = new Step(id);
        StepResult<Boolean> tempResult = new StepResult<>(internalTempStep);
        tempResult.setResult(value);
        stepResult.setResultForIdentifier(id, tempResult);
    }

    /**
     * The long variant carries the result timestamp stored under INT_TIMESTAMP.
     */
    protected void addLongResult(String id, long value) {
        Step internalTempStep = new Step(id);
        StepResult<Long> tempResult = new StepResult<>(internalTempStep);
        tempResult.setResult(value);
        stepResult.setResultForIdentifier(id, tempResult);
    }

}
