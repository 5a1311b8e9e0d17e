package org.callatra.bridge.rest.model;

/**
 * The task of an activity, named by its identifier (for instance "Morning").
 */
public class TaskReference {

  private String identifier;

  public String getIdentifier() {
    return identifier;
  }

  @Override
  public String toString() {
    return identifier;
  }
}
