/*
 * Wraps one cognitive task type and its practice flag as a ResearchStack step drawn by
 * CognitiveTaskStepLayout, with getters that return both.
 */
package org.callatra.research.cognition;

import android.support.annotation.NonNull;

import com.google.common.base.Preconditions;

import org.researchstack.backbone.step.Step;

public class CognitiveTaskStep extends Step {

	private final CognitiveTaskFactory.CognitiveTaskType cognitiveTaskType;
	private final boolean practiceMode;
    private final String requiredPreviousTaskId;

	public CognitiveTaskStep(@NonNull String identifier, @NonNull CognitiveTaskFactory.CognitiveTaskType cognitiveTaskType, boolean practiceMode,
                             String requiredPreviousTaskId) {
		// Preconditions.checkNotNull returns its argument, so a null identifier or task type
		// throws NullPointerException here instead of later.
		super(Preconditions.checkNotNull(identifier));
		this.cognitiveTaskType = Preconditions.checkNotNull(cognitiveTaskType);
		this.practiceMode = practiceMode;

		this.requiredPreviousTaskId = requiredPreviousTaskId;

		this.setStepLayoutClass(CognitiveTaskStepLayout.class);
	}

	public CognitiveTaskFactory.CognitiveTaskType getCognitiveTaskType() {
		return cognitiveTaskType;
	}

	public boolean isPracticeMode() {
		return practiceMode;
	}
}
