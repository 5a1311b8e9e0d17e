/*
 * Shows a task's success page. It checks the step type, lets the instruction layout build the UI,
 * then recolours the title and body when the step names a text colour. The bottom link skips
 * ahead: it sets the step's next-step identifier to skipIdentifier and then saves with
 * ACTION_NEXT. The toolbar progress indicator is hidden on this page.
 */
package org.callatra.research.bp.step;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.utils.ResUtils;
import org.callatra.research.bp.R;
import org.callatra.research.bp.toolbar.BpTaskToolbarProgressManipulator;

public class BpSuccessTaskStepLayout extends BpInstructionStepLayout
        implements BpTaskToolbarProgressManipulator {

    private static final String LOG_TAG = BpSuccessTaskStepLayout.class.getCanonicalName();

    private BpSuccessTaskStep bpSuccessTaskStep;

    public BpSuccessTaskStepLayout(Context context) {
        super(context);
    }

    public BpSuccessTaskStepLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BpSuccessTaskStepLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BpSuccessTaskStepLayout(Context context, AttributeSet attrs,
            int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void initialize(Step step, StepResult result) {
        // Stored before super.initialize so that refreshStep and bottomLinkTextClicked can read
        // bpSuccessTaskStep.
        validateAndSetBpSuccessTaskStep(step);
        super.initialize(step, result);
    }

    protected void validateAndSetBpSuccessTaskStep(Step step) {
        if (step instanceof BpSuccessTaskStep) {
            bpSuccessTaskStep = (BpSuccessTaskStep) step;
        } else {
            throw new IllegalStateException("BpSuccessTaskStepLayout only works with BpSuccessTaskStep");
        }
    }

    @Override
    public void connectStepUi(int instructionHeadlineResId, int instructionResId,
            int nextButtonStringResId, int nextButtonRounded) {
        super.connectStepUi(instructionHeadlineResId, instructionResId, nextButtonStringResId, nextButtonRounded);
    }

    @Override
    public void refreshStep() {
        super.refreshStep();
        // Uses the same colour handling as the start-task page: the resource name becomes an id,
        // and the colour applies to both text views; a null name leaves the layout's colours.
        if (bpSuccessTaskStep.textColorRes != null) {
            int textColorResId = ResUtils.getColorResourceId(getContext(), bpSuccessTaskStep.textColorRes);
            int color = ResourcesCompat.getColor(getResources(), textColorResId, null);
            titleTextView.setTextColor(color);
            textTextView.setTextColor(color);
        }
    }

    @Override
    public void bottomLinkTextClicked() {
        // The identifier has to be in place before onSaveStep moves the task on with ACTION_NEXT;
        // a null skipIdentifier is passed through unchanged.
        bpSuccessTaskStep.setNextStepIdentifier(bpSuccessTaskStep.skipIdentifier);
        // No result is saved for this page on the skip path.
        callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, bpSuccessTaskStep, null);
    }

    @Override
    public boolean bpToolbarShowProgress() {
        return false;
    }

    @Override
    public int getContentResourceId() {
        return R.layout.bp_step_layout_success;
    }
}
