package org.callatra.bridge.android.util;

import com.google.common.base.Function;

import org.callatra.bridge.rest.model.ScheduledActivity;

/**
 * Helpers for scheduled activities.
 */
public final class ScheduledActivityUtil {

  /**
   * The identifier of an activity's task, or null when the activity names no task.
   */
  public static final Function<ScheduledActivity, String> TO_TASK_IDENTIFIER = scheduledActivity ->
      scheduledActivity.getActivity() == null || scheduledActivity.getActivity().getTask() == null
          ? null : scheduledActivity.getActivity().getTask().getIdentifier();

  private ScheduledActivityUtil() {
  }
}
