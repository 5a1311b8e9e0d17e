// Replaces ResearchStack's ActiveStepLayout (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.ui.step.layout;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import org.researchstack.backbone.R;
import org.researchstack.backbone.result.Result;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.step.active.ActiveStep;
import org.researchstack.backbone.step.active.recorder.Recorder;
import org.researchstack.backbone.step.active.recorder.RecorderConfig;
import org.researchstack.backbone.step.active.recorder.RecorderListener;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.ui.views.FixedSubmitBarLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The screen of an ActiveStep: runs the step's timer for its duration and its recorders, keeps
 * each recorder's result in the step result under the recorder's identifier, and when the time is
 * up stops them and, if the step says so, moves on.
 */
public class ActiveStepLayout extends FixedSubmitBarLayout implements RecorderListener {
    protected ActiveStep activeStep;
    protected StepResult stepResult;
    protected StepCallbacks callbacks;
    protected AlertDialog alertDialog;

    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable finish = this::stop;
    private final List<Recorder> recorders = new ArrayList<>();
    private long remainingMillis;
    private long startedAt;
    private boolean running;

    public ActiveStepLayout(Context context) {
        super(context);
    }

    public ActiveStepLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActiveStepLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public ActiveStepLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /** Where recorders and result files are written. */
    public static File getOutputDirectory(Context context) {
        File dir = new File(context.getFilesDir(), "active_step_results");
        dir.mkdirs();
        return dir;
    }

    @Override
    public int getContentResourceId() {
        return R.layout.rsb_step_layout_active;
    }

    @Override
    public void initialize(Step step, StepResult result) {
        if (!(step instanceof ActiveStep)) {
            throw new IllegalStateException("ActiveStepLayout only works with an ActiveStep");
        }
        activeStep = (ActiveStep) step;
        stepResult = result != null ? result : new StepResult<>(step);
        remainingMillis = activeStep.getStepDuration() * 1000L;
        setupActiveViews();
        if (activeStep.getShouldStartTimerAutomatically()) {
            start();
        }
    }

    /**
     * The body is empty in this stub, so no title, text, image or countdown is put on screen.
     * ResearchStack's ActiveStepLayout builds those views here.
     */
    public void setupActiveViews() {
    }

    /** Starts the step's recorders and its timer. */
    public void start() {
        running = true;
        startedAt = System.currentTimeMillis();
        if (activeStep.getRecorderConfigurationList() != null) {
            for (RecorderConfig config : activeStep.getRecorderConfigurationList()) {
                Recorder recorder = config.recorderForStep(activeStep, getOutputDirectory(getContext()));
                recorder.setRecorderListener(this);
                recorders.add(recorder);
                recorder.start(getContext());
            }
        }
        if (remainingMillis > 0) {
            mainHandler.postDelayed(finish, remainingMillis);
        }
    }

    /** Stops the timer and the recorders; moves on when the step continues on finish. */
    public void stop() {
        mainHandler.removeCallbacks(finish);
        running = false;
        for (Recorder recorder : recorders) {
            recorder.stop();
        }
        recorders.clear();
        if (activeStep.getShouldContinueOnFinish()) {
            callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, activeStep, stepResult);
        }
    }

    /** Cancels the timer and the recorders without saving. */
    public void forceStop() {
        mainHandler.removeCallbacks(finish);
        running = false;
        for (Recorder recorder : recorders) {
            recorder.cancel();
        }
        recorders.clear();
    }

    public void pauseActiveStepLayout() {
        if (running) {
            mainHandler.removeCallbacks(finish);
            remainingMillis -= System.currentTimeMillis() - startedAt;
        }
    }

    public void resumeActiveStepLayout() {
        if (running && remainingMillis > 0) {
            startedAt = System.currentTimeMillis();
            mainHandler.postDelayed(finish, remainingMillis);
        }
    }

    @Override
    public boolean isBackEventConsumed() {
        forceStop();
        callbacks.onSaveStep(StepCallbacks.ACTION_PREV, activeStep, null);
        return false;
    }

    @Override
    public void setCallbacks(StepCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onComplete(Recorder recorder, Result result) {
        stepResult.setResultForIdentifier(recorder.getIdentifier(), result);
    }

    @Override
    public void onFail(Recorder recorder, Throwable throwable) {
        showOkAlertDialog(throwable.getMessage());
    }

    @Override
    public Context getBroadcastContext() {
        return getContext();
    }
}
