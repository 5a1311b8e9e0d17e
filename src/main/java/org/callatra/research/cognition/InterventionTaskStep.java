/*
 * Step that describes one intervention task, holding either a general intervention type or a sleep
 * intervention type, depending on which constructor built it; the other type stays null. Both
 * constructors reject null arguments and bind the step to InterventionTaskStepLayout. That layout
 * reads the two type getters to choose the intent to launch and, for sleep tasks, passes along the
 * two day values.
 */
package org.callatra.research.cognition;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.common.base.Preconditions;

import org.researchstack.backbone.step.Step;

public class InterventionTaskStep extends Step {
    @Nullable
    private CognitiveTaskFactory.InterventionTaskType interventionTaskType;
    @Nullable
    private CognitiveTaskFactory.SleepInterventionTaskType sleepInterventionTaskType;

    // Day of study values are passed on when launching sleep intervention tasks
    public int dayOfStudy = -1;
    /**
     * -1 is the starting value until the sleep constructor assigns one.
     */
    public int sleepInterventionIntroduction1Day = -1;

    public InterventionTaskStep(@NonNull String identifier,
            @NonNull CognitiveTaskFactory.InterventionTaskType interventionTaskType, int dayOfStudy) {
        // Preconditions.checkNotNull throws NullPointerException for a null identifier before the
        // base Step is built.
        super(Preconditions.checkNotNull(identifier));

        this.interventionTaskType = Preconditions.checkNotNull(interventionTaskType);
        setStepLayoutClass(InterventionTaskStepLayout.class);
    }

    public InterventionTaskStep(@NonNull String identifier,
            @NonNull CognitiveTaskFactory.SleepInterventionTaskType sleepInterventionTaskType,
            int dayOfStudy, int sleepInterventionIntroduction1Day) {
        super(Preconditions.checkNotNull(identifier));

        this.sleepInterventionTaskType = Preconditions.checkNotNull(sleepInterventionTaskType);
        this.dayOfStudy = dayOfStudy;
        this.sleepInterventionIntroduction1Day = sleepInterventionIntroduction1Day;
        // Binding the layout class here is what makes the step open as InterventionTaskStepLayout,
        // which reads both getters below.
        setStepLayoutClass(InterventionTaskStepLayout.class);
    }

    public CognitiveTaskFactory.InterventionTaskType getInterventionTaskType() {
        return interventionTaskType;
    }

    public CognitiveTaskFactory.SleepInterventionTaskType getSleepInterventionTaskType() {
        return sleepInterventionTaskType;
    }
}
