/*
 * Mirrors one entry of the activities answer; the app sets startedOn, finishedOn and client data
 * and posts the entry back through updateActivities.
 */
package org.callatra.bridge.rest.model;

import org.joda.time.DateTime;

/**
 * One activity of a participant's schedule. A one-time activity has no expiresOn. The client data
 * travels as the JSON string the app wrote.
 */
public class ScheduledActivity {

  /**
   * The key updateActivities finds the activity by, so it must come back unchanged from the
   * server's answer.
   */
  private String guid;

  private DateTime scheduledOn;

  private DateTime expiresOn;

  private DateTime startedOn;

  private DateTime finishedOn;

  /**
   * Object because Gson reads the server's JSON value in its generic form (a map for an object, a
   * string for a string); setClientData stores only a String, so the app's writes go back as a
   * JSON string.
   */
  private Object clientData;

  private Activity activity;

  public String getGuid() {
    return guid;
  }

  public DateTime getScheduledOn() {
    return scheduledOn;
  }

  public DateTime getExpiresOn() {
    return expiresOn;
  }

  public DateTime getStartedOn() {
    return startedOn;
  }

  public void setStartedOn(DateTime startedOn) {
    this.startedOn = startedOn;
  }

  public DateTime getFinishedOn() {
    return finishedOn;
  }

  public void setFinishedOn(DateTime finishedOn) {
    this.finishedOn = finishedOn;
  }

  public Object getClientData() {
    return clientData;
  }

  public void setClientData(String clientData) {
    this.clientData = clientData;
  }

  public Activity getActivity() {
    return activity;
  }

  @Override
  public String toString() {
    return "ScheduledActivity{guid='" + guid + "', scheduledOn=" + scheduledOn
        + ", expiresOn=" + expiresOn + ", startedOn=" + startedOn + ", finishedOn=" + finishedOn
        + ", activity=" + activity + ", clientData=" + clientData + "}";
  }
}
