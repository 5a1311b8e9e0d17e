package org.callatra.bridge.rest.model;

import java.util.List;

/**
 * The server's answer to a schedule request: the activities of the asked window.
 */
public class ScheduledActivityList {

  private List<ScheduledActivity> items;

  public List<ScheduledActivity> getItems() {
    return items;
  }
}
