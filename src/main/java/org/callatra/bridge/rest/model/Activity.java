package org.callatra.bridge.rest.model;

/**
 * What a scheduled activity asks the participant to do: its label and the task to run.
 */
public class Activity {

  private String label;

  private TaskReference task;

  public String getLabel() {
    return label;
  }

  public TaskReference getTask() {
    return task;
  }

  @Override
  public String toString() {
    return "Activity{label='" + label + "', task=" + task + "}";
  }
}
