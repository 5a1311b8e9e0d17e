/*
 * Body of updateParticipant; RestUtils.GSON leaves null fields out of the JSON, so only the fields
 * set here are sent.
 */
package org.callatra.bridge.rest.model;

import java.util.List;
import java.util.Map;

/**
 * The participant's own record as sent to the server. Unset fields (null) are left as the server
 * has them.
 */
public class StudyParticipant {

  private String firstName;

  private String lastName;

  /**
   * An empty map is still written as {} and not left out, unlike null.
   */
  private Map<String, String> attributes;

  private List<String> dataGroups;

  private List<String> languages;

  /**
   * Boxed so that null can stay unsent; a boolean would always send false.
   */
  private Boolean notifyByEmail;

  private List<String> roles;

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  public void setAttributes(Map<String, String> attributes) {
    this.attributes = attributes;
  }

  public void setDataGroups(List<String> dataGroups) {
    this.dataGroups = dataGroups;
  }

  public void setLanguages(List<String> languages) {
    this.languages = languages;
  }

  public void setNotifyByEmail(Boolean notifyByEmail) {
    this.notifyByEmail = notifyByEmail;
  }

  public void setRoles(List<String> roles) {
    this.roles = roles;
  }
}
