package org.callatra.research.bp.step;

import org.researchstack.backbone.ui.step.body.StepBody;

/**
 * A listener for changes to the body result.
 */
public interface BpQuestionBodyResultChangedListener {
  /**
   * The body results are changed.
   *
   * @param body
   *     the body that changed its results.
   */
  void onResultChanged(StepBody body);
}
