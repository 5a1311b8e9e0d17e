// Replaces ResearchStack's ConsentVisualStepLayout (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.ui.step.layout;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;

import org.researchstack.backbone.R;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.ConsentVisualStep;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.ui.views.FixedSubmitBarLayout;

/** The screen of one consent section: its title and summary; next moves on. */
public class ConsentVisualStepLayout extends FixedSubmitBarLayout {
    protected ConsentVisualStep step;
    protected StepCallbacks callbacks;

    public ConsentVisualStepLayout(Context context) {
        super(context);
    }

    public ConsentVisualStepLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConsentVisualStepLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public ConsentVisualStepLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public int getContentResourceId() {
        return R.layout.rsb_step_layout_consent_visual;
    }

    @Override
    public void initialize(Step step, StepResult result) {
        this.step = (ConsentVisualStep) step;
        initializeStep();
    }

    /**
     * The body is empty in this stub, so the section's title, summary and next button are never
     * put on screen. ResearchStack's ConsentVisualStepLayout fills its views here.
     */
    protected void initializeStep() {
    }

    public int getImageRes() {
        return 0;
    }

    public String getTitle() {
        return step.getTitleRes() != 0 ? getContext().getString(step.getTitleRes()) : step.getTitle();
    }

    public String getSummary() {
        return step.getDetailRes() != 0 ? getContext().getString(step.getDetailRes()) : step.getText();
    }

    public int getSectionIndex() {
        return step.getSectionIndex();
    }

    /** The number of consent steps in the task this step belongs to. */
    public int getSectionCount() {
        return step.getSectionCount();
    }

    public void nextButtonClicked() {
        callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, null);
    }

    @Override
    public boolean isBackEventConsumed() {
        callbacks.onSaveStep(StepCallbacks.ACTION_PREV, step, null);
        return false;
    }

    @Override
    public void setCallbacks(StepCallbacks callbacks) {
        this.callbacks = callbacks;
    }
}
