package org.callatra.bridge.rest.exceptions;

import org.callatra.bridge.rest.model.UserSessionInfo;

/**
 * The server refused a call because a required consent is not signed yet. The session it sent
 * along says which consents are missing.
 */
public class ConsentRequiredException extends BridgeServiceException {

  private final UserSessionInfo session;

  public ConsentRequiredException(String message, UserSessionInfo session) {
    super(message, 412);
    this.session = session;
  }

  public UserSessionInfo getSession() {
    return session;
  }
}
