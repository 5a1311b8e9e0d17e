/*
 * Instruction step layout that keeps all behaviour of BpGenderSpecificInstructionStepLayout and
 * only swaps in the body-instruction content layout. Its nested Step returns this class from
 * getStepLayoutClass, so a task built with that step shows this layout.
 */
package org.callatra.research.bp.step;

import android.content.Context;
import android.util.AttributeSet;

import org.callatra.research.bp.R;

public class BpBodyInstructionStepLayout extends BpGenderSpecificInstructionStepLayout {
    public BpBodyInstructionStepLayout(Context context) {
        super(context);
    }

    public BpBodyInstructionStepLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BpBodyInstructionStepLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BpBodyInstructionStepLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public int getContentResourceId() {
        return R.layout.bp_step_layout_body_instruction;
    }

    /**
     * Adds nothing beyond the parent step except the layout class it names, so it uses the
     * parent's fields and construction.
     */
    public static class Step extends BpGenderSpecificInstructionStepLayout.Step {
        public Step() {
            super();
        }

        public Step(String identifier, String title, String detail) {
            super(identifier, title, detail);
        }

        @Override
        public Class getStepLayoutClass() {
            return BpBodyInstructionStepLayout.class;
        }
    }
}
