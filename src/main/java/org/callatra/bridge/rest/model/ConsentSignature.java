/*
 * Body of the consent signature call, filled through setters only; the API clients' Gson writes
 * the birthdate as an ISO date, such as "1990-04-02".
 */
package org.callatra.bridge.rest.model;

import org.joda.time.LocalDate;

/**
 * A participant's signature of a consent, with the data sharing scope chosen.
 */
public class ConsentSignature {

  private String name;

  private LocalDate birthdate;

  private String imageData;

  private String imageMimeType;

  /**
   * Written by its serialized name, so SPONSORS_AND_PARTNERS goes out as "sponsors_and_partners".
   */
  private SharingScope scope;

  public void setName(String name) {
    this.name = name;
  }

  public void setBirthdate(LocalDate birthdate) {
    this.birthdate = birthdate;
  }

  public void setImageData(String imageData) {
    this.imageData = imageData;
  }

  public void setImageMimeType(String imageMimeType) {
    this.imageMimeType = imageMimeType;
  }

  public void setScope(SharingScope scope) {
    this.scope = scope;
  }
}
