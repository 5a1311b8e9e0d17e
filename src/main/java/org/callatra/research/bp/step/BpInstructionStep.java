package org.callatra.research.bp.step;

import java.util.List;

import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.InstructionStep;
import org.researchstack.backbone.task.NavigableOrderedTask;

/**
 * An instruction screen with the app's display options: button text and style, the bottom link's
 * text, text and background colours (resource names), centred text, a place behind the toolbar, and
 * the step to go on to.
 */
public class BpInstructionStep extends InstructionStep implements NavigableOrderedTask.NavigationRule {
    public String buttonText;
    /**
     * Text for the bottom link; without one the link stays hidden.
     */
    public String bottomLinkText;
    public String textColorRes;
    public String backgroundColorRes;
    public String backgroundDrawableRes;
    public boolean centerText;
    public boolean behindToolbar;
    public BpInstructionButtonType buttonType;

    /** Null leaves the next step to the task. */
    private String nextStepIdentifier;

    public BpInstructionStep() {
    }

    public BpInstructionStep(String identifier, String title, String text) {
        super(identifier, title, text);
    }

    public void setNextStepIdentifier(String nextStepIdentifier) {
        this.nextStepIdentifier = nextStepIdentifier;
    }

    @Override
    public String nextStepIdentifier(TaskResult result, List<TaskResult> additionalTaskResults) {
        return nextStepIdentifier;
    }

    @Override
    public Class getStepLayoutClass() {
        return BpInstructionStepLayout.class;
    }
}
