package org.callatra.bridge.rest.model;

import org.joda.time.DateTime;

/**
 * A survey as the server publishes it: one revision of a survey, named by its GUID and the time
 * the revision was created.
 */
public class Survey {

  private String guid;

  private DateTime createdOn;

  private String identifier;

  private String name;

  public String getIdentifier() {
    return identifier;
  }
}
