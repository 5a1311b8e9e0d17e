package org.callatra.research.bp.step;

import org.researchstack.backbone.result.TaskResult;

/**
 * An interface for passing the current task result to other controller logic.
 */
public interface BpResultListener {
  /**
   * Called when results are created.
   * @param result
   *    The result of the task in progress.
   */
  void bpTaskResult(TaskResult result);
}
