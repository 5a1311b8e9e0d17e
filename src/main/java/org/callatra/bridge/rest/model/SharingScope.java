package org.callatra.bridge.rest.model;

import com.google.gson.annotations.SerializedName;

/**
 * With whom the participant lets the study share data. toString gives the identifier that the
 * consent screens store and the server reads.
 */
public enum SharingScope {
  @SerializedName("no_sharing")
  NO_SHARING("no_sharing"),
  @SerializedName("sponsors_and_partners")
  SPONSORS_AND_PARTNERS("sponsors_and_partners"),
  @SerializedName("all_qualified_researchers")
  ALL_QUALIFIED_RESEARCHERS("all_qualified_researchers");

  private final String identifier;

  SharingScope(String identifier) {
    this.identifier = identifier;
  }

  @Override
  public String toString() {
    return identifier;
  }
}
