package org.callatra.bridge.rest.model;

/**
 * Whether the participant has signed the consent of one subpopulation, and whether it is required.
 */
public class ConsentStatus {

  private String subpopulationGuid;

  private boolean required;

  private boolean consented;

  public String getSubpopulationGuid() {
    return subpopulationGuid;
  }

  public boolean isRequired() {
    return required;
  }

  public boolean isConsented() {
    return consented;
  }
}
