package org.callatra.bridge.rest.model;

/**
 * Where to send one upload file: the upload's id and the address to PUT the file to.
 */
public class UploadSession {

  private String id;

  private String url;

  public String getId() {
    return id;
  }

  public String getUrl() {
    return url;
  }
}
