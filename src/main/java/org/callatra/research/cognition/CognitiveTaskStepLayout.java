/*
 * Step layout that starts an external cognitive game activity for a CognitiveTaskStep and turns
 * what comes back into ResearchStack step results. initialize must run first: it creates the task
 * factory and the parent result, inflates a layout with a launch button and records the start
 * time. The game starts by itself on the first window attach, or when the button is pressed.
 * onActivityFinished then records the result category, the task name and a skip flag. On success
 * it also records the per-game hit, miss and skip counts and a JSON file copy of the game result,
 * then hands the parent result to the step callbacks to advance.
 */
package org.callatra.research.cognition;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;

import com.samsung.sra.ucsf.gamecore.data.result.AnagramChallengeResult;
import com.samsung.sra.ucsf.gamecore.data.result.AttentionChallengeResult;
import com.samsung.sra.ucsf.gamecore.data.result.BaseResult;
import com.samsung.sra.ucsf.gamecore.data.result.ColorWordChallengeResult;
import com.samsung.sra.ucsf.gamecore.data.result.MemoryChallengeResult;
import com.samsung.sra.ucsf.gamecore.data.result.NumberSpanChallengeResult;
import com.samsung.sra.ucsf.gamecore.data.result.TrailsChallengeResult;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;
import org.researchstack.backbone.result.FileResult;
import org.researchstack.backbone.result.Result;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.ui.step.layout.StepLayout;
import org.callatra.bridge.researchstack.BpPrefs;
import org.callatra.research.bp.R;
import org.callatra.research.bp.step.BpActivityResultListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CognitiveTaskStepLayout extends ConstraintLayout implements StepLayout, BpActivityResultListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(CognitiveTaskStepLayout.class);

    /**
     * Request code passed to startActivityForResult; onActivityFinished returns at once for any
     * other code, and it differs from the intervention layout's code 11.
     */
    public static final int COGNITIVE_TASK_REQUEST_CODE = 10;

    /**
     * Holds the result category name from resultTypeForTaskType, not the task enum itself; the
     * enum name is stored under COG_TASK_TEST_NAME.
     */
    public static final String COG_TASK_TYPE = "Cog_Task_Type";
    /**
     * The type of cognitive task for this step.
     */
    public static final String COG_TASK_TEST_NAME = "Cog_Task_Test_Name";
    /**
     * Hit, miss and skip counts read from the game result; the ATTENTION branch writes only hits
     * and misses.
     */
    public static final String COG_TEST_HITS = "Cog_Test_Hits";
    public static final String COG_TEST_MISSES = "Cog_Test_Misses";
    public static final String COG_TEST_SKIPS = "Cog_Test_Skips";
    public static final String COG_JSON_RESULT_ID = "Cog_Result";
    public static final String COG_SKIPPED_RESULT_ID = "Cog_Skipped";

    /**
     * Lists every result id this layout writes except COG_JSON_RESULT_ID.
     */
    public static final List<String> EXCLUDE_CLIENT_DATA = Arrays.asList(COG_TASK_TYPE, COG_TASK_TEST_NAME,
            COG_TEST_HITS, COG_TEST_MISSES, COG_TEST_SKIPS, COG_SKIPPED_RESULT_ID);

    private final Context context;
    /**
     * Starts true and is flipped once in onAttachedToWindow, so only the first attach launches the
     * game automatically.
     */
    private final AtomicBoolean shouldLaunchTask;
    private CognitiveTaskFactory taskFactory;
    private Step step;
    private StepCallbacks stepCallbacks;
    /**
     * Parent result that every add helper and the JSON file result are written into; it is set in
     * initialize.
     */
    private StepResult<Result> stepResult;
    /**
     * Taken in initialize and later used as the start date of the JSON file result.
     */
    DateTime startTime;

    /**
     * Constructor for CognitiveTaskStepLayout with a given context
     *
     * @param context The context to show this layout in
     */
    public CognitiveTaskStepLayout(Context context) {
        super(context);
        this.context = context;
        shouldLaunchTask = new AtomicBoolean(true);
    }

    @Override
    public void initialize(Step step, StepResult result) {
        this.step = step;
        taskFactory = new CognitiveTaskFactory();

        // Reusing a result that is passed in keeps its earlier child results; with null, an empty
        // result for this step is started instead.
        if (result == null) {
            this.stepResult = new StepResult<>(step);
        } else {
            this.stepResult = result;
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.bp_cognitive_task_step_layout, this, true);

        View launchButton = findViewById(R.id.button);
        // Manual launch path, alongside the automatic launch on the first attach.
        launchButton.setOnClickListener(v -> launchCognitiveTask());

        startTime = DateTime.now();
    }

    @Override
    public void onActivityFinished(int requestCode, int resultCode, Intent data) {
        // Results started with other request codes are ignored, and no step is saved for them.
        if (requestCode != COGNITIVE_TASK_REQUEST_CODE) {
            return;
        }

        // The cast requires the step to be a CognitiveTaskStep; the factory maps the task enum to
        // a result category, which picks the switch branch below.
        CognitiveTaskFactory.CognitiveTaskType cognitiveType = ((CognitiveTaskStep) step).getCognitiveTaskType();
        CognitiveTaskFactory.CognitiveResultType resultType = taskFactory.resultTypeForTaskType(cognitiveType);

        // A skip records only the category, the task name and a true skip flag, with no counts or
        // JSON file.
        if (resultCode == Activity.RESULT_CANCELED) {
            // They get here if they skipped the task.

            // Record the skip in the step results.
            addStringResult(COG_TASK_TYPE, resultType.toString());
            addStringResult(COG_TASK_TEST_NAME, cognitiveType.toString());
            addBooleanResult(COG_SKIPPED_RESULT_ID, true);
        } else if (resultCode == Activity.RESULT_OK) {
            // Store that the Memory taks has been completed to Preferences
            if (cognitiveType == CognitiveTaskFactory.CognitiveTaskType.MEMORY_V1_1) {
                // Only the two memory encoding task types set a preference flag; every other task
                // type leaves preferences unchanged.
                BpPrefs.getInstance().setMemoryV1EncodingComplete(true);
            } else if (cognitiveType == CognitiveTaskFactory.CognitiveTaskType.MEMORY_V2_1) {
                BpPrefs.getInstance().setMemoryV2EncodingComplete(true);
            }

            // They get here if they completed the task.
            BaseResult result = data.getParcelableExtra("com.samsung.sra.ucsf.gamecore.EXTRA_TASK_RESULT");

            // These three are written before the JSON and count results, the same as on the skip
            // path.
            addStringResult(COG_TASK_TYPE, resultType.toString());
            addStringResult(COG_TASK_TEST_NAME, cognitiveType.toString());
            addBooleanResult(COG_SKIPPED_RESULT_ID, false);

            // Put the JSON data of the whole result into the JSON file results.
            FileResult jsonResult = InterventionTaskStepLayout.createBaseResultJsonFileResult(getContext(),
                    COG_JSON_RESULT_ID, result, startTime);
            if (jsonResult != null) {
                stepResult.setResultForIdentifier(COG_JSON_RESULT_ID, jsonResult);
            }

            // Each category casts the same BaseResult to its own class to read the counts; for
            // example, a MEMORY result with 8 hits, 2 misses and 1 skip adds child results 8, 2
            // and 1 under the three count ids.
            switch (resultType) {
                case MEMORY:
                    MemoryChallengeResult memoryResult = (MemoryChallengeResult) result;
                    addIntegerResult(COG_TEST_HITS, memoryResult.getNumberOfHits());
                    addIntegerResult(COG_TEST_MISSES, memoryResult.getNumberOfMisses());
                    addIntegerResult(COG_TEST_SKIPS, memoryResult.getNumberOfSkips());
                    break;
                case ANAGRAM:
                    AnagramChallengeResult anagramResult = (AnagramChallengeResult) result;
                    addIntegerResult(COG_TEST_HITS, anagramResult.getNumberOfHits());
                    addIntegerResult(COG_TEST_MISSES, anagramResult.getNumberOfMisses());
                    addIntegerResult(COG_TEST_SKIPS, anagramResult.getNumberOfSkips());
                    break;
                // Only hits and misses are read for this category, so no COG_TEST_SKIPS entry is
                // written.
                case ATTENTION:
                    AttentionChallengeResult attentionResult = (AttentionChallengeResult) result;
                    addIntegerResult(COG_TEST_HITS, attentionResult.getNumberOfHits());
                    addIntegerResult(COG_TEST_MISSES, attentionResult.getNumberOfMisses());
                    break;
                case NUMBER_SPAN:
                    NumberSpanChallengeResult numberSpanResult = (NumberSpanChallengeResult) result;
                    addIntegerResult(COG_TEST_HITS, numberSpanResult.getNumberOfHits());
                    addIntegerResult(COG_TEST_MISSES, numberSpanResult.getNumberOfMisses());
                    addIntegerResult(COG_TEST_SKIPS, numberSpanResult.getNumberOfSkips());
                    break;
                case TRAILS:
                    TrailsChallengeResult trailsResult = (TrailsChallengeResult) result;
                    addIntegerResult(COG_TEST_HITS, trailsResult.getNumberOfHits());
                    addIntegerResult(COG_TEST_MISSES, trailsResult.getNumberOfMisses());
                    addIntegerResult(COG_TEST_SKIPS, trailsResult.getNumberOfSkips());
                    break;
                case COLOR_WORD:
                    ColorWordChallengeResult colorWordChallengeResult = (ColorWordChallengeResult) result;
                    addIntegerResult(COG_TEST_HITS, colorWordChallengeResult.getNumberOfHits());
                    addIntegerResult(COG_TEST_MISSES, colorWordChallengeResult.getNumberOfMisses());
                    addIntegerResult(COG_TEST_SKIPS, colorWordChallengeResult.getNumberOfSkips());
                    break;
                // An unmatched category is only logged, and the step still saves below without
                // counts.
                default:
                    LOGGER.error("Unexpected Cognitive Result Type, type: " + resultType.toString());
                    break;
            }
        }

        // Runs for every result with the matching request code, including result codes other than
        // OK and CANCELED, which save the result unchanged; stepCallbacks must be set by then.
        stepCallbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, stepResult);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // compareAndSet lets exactly one attach win, so attaching the view again does not start a
        // second game.
        if (shouldLaunchTask.compareAndSet(true, false)) {
            launchCognitiveTask();
        }
    }

    // region CognitiveTaskStepLayout

    private void launchCognitiveTask() {
        // Builds the intent from the step's task enum and practice flag, then starts it from the
        // hosting Activity so the result comes back tagged with COGNITIVE_TASK_REQUEST_CODE.
        CognitiveTaskStep step = (CognitiveTaskStep) this.step;
        Intent intent = taskFactory.createTaskIntent(context,
                step.getCognitiveTaskType(), step.isPracticeMode());
        Activity activity = getActivity();
        activity.startActivityForResult(intent, COGNITIVE_TASK_REQUEST_CODE);
    }

    /**
     * Walks down the chain of wrapped contexts until it finds an Activity; for example, a theme
     * wrapper around an Activity returns that Activity after one step, and a chain that ends
     * without one returns null.
     */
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
        // Reports every back event as consumed by this layout.
        return true;
    }

    // endregion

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

    protected void addIntegerResult(String id, int value) {
        Step internalTempStep = new Step(id);
        StepResult<Integer> tempResult = new StepResult<>(internalTempStep);
        tempResult.setResult(value);
        stepResult.setResultForIdentifier(id, tempResult);
    }
}
