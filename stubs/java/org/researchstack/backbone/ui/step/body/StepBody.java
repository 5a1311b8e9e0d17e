// Replaces ResearchStack's StepBody (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.ui.step.body;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.researchstack.backbone.result.StepResult;

import java.io.Serializable;

/**
 * The part of a form that asks one question. Bodies have a public (Step, StepResult) constructor
 * and are named by the question's answer format.
 */
public interface StepBody extends Serializable {
    int VIEW_TYPE_DEFAULT = 0;

    View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent);

    StepResult getStepResult(boolean skipped);

    BodyAnswer getBodyAnswerState();
}
