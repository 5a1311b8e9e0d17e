package org.callatra.research.bp.step;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.callatra.research.bp.BpActiveTaskActivity;
import org.callatra.research.bp.R;

/**
 * A step layout for quick instruction steps.
 */
public class BpQuickInstructionsStepLayout extends BpInstructionStepLayout {

    /**
     * Constructor for this step layout.
     *
     * @param context
     *         this step layout's context.
     */
    public BpQuickInstructionsStepLayout(Context context) {
        super(context);
    }

    /**
     * Constructor for this step layout.
     *
     * @param context
     *         this step layout's context.
     * @param attrs
     *         this step layout's xml attributes.
     */
    public BpQuickInstructionsStepLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor for this step layout.
     *
     * @param context
     *         this step layout's context.
     * @param attrs
     *         this step layout's xml attributes.
     * @param defStyleAttr
     *         this step layout's xml default style.
     */
    public BpQuickInstructionsStepLayout(Context context, AttributeSet attrs,
                                         int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Constructor for this step layout.
     *
     * @param context
     *         this step layout's context.
     * @param attrs
     *         this step layout's xml attributes.
     * @param defStyleAttr
     *         this step layout's xml default style.
     * @param defStyleRes
     *         this step layout's xml default style resource.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BpQuickInstructionsStepLayout(Context context, AttributeSet attrs, int defStyleAttr,
                                         int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean bpToolbarStepLayoutBehind() {
        return true;
    }

    @Override
    public void initialize(Step step, StepResult result) {
        super.initialize(step, result);
        if (getContext() instanceof BpActiveTaskActivity) {
            ((BpActiveTaskActivity)getContext()).showTaskToolbarTitleButton(
                    getContext().getString(R.string.bp_see_instructions),
                    (view) -> {
                        if (getContext() instanceof BpActiveTaskActivity) {
                            ((BpActiveTaskActivity)getContext()).runBpQuickInstructions();
                        }
                    });
        }
    }
}
