package org.callatra.bridge.rest.exceptions;

/**
 * An error answer of the study server, with its HTTP status and the server's message.
 */
public class BridgeServiceException extends RuntimeException {

  private final int statusCode;

  public BridgeServiceException(String message, int statusCode) {
    super(message);
    this.statusCode = statusCode;
  }

  public int getStatusCode() {
    return statusCode;
  }
}
