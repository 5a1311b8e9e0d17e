package org.callatra.bridge.rest.exceptions;

/**
 * The server does not know the entity a call named, for instance "Account not found.".
 */
public class EntityNotFoundException extends BridgeServiceException {

  public EntityNotFoundException(String message) {
    super(message, 404);
  }
}
