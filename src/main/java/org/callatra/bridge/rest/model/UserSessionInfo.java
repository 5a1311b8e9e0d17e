package org.callatra.bridge.rest.model;

import java.util.Map;

import org.joda.time.DateTime;

/**
 * A signed-in participant's session: the token for later calls, the account's data and the state
 * of each consent, keyed by subpopulation GUID.
 */
public class UserSessionInfo {

  private String sessionToken;

  private String email;

  private DateTime createdOn;

  private String firstName;

  private String lastName;

  private Map<String, String> attributes;

  private Map<String, ConsentStatus> consentStatuses;

  public String getSessionToken() {
    return sessionToken;
  }

  public String getEmail() {
    return email;
  }

  public DateTime getCreatedOn() {
    return createdOn;
  }

  public String getFirstName() {
    return firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public Map<String, String> getAttributes() {
    return attributes;
  }

  public Map<String, ConsentStatus> getConsentStatuses() {
    return consentStatuses;
  }
}
