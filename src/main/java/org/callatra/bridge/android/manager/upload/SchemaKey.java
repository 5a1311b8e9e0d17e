package org.callatra.bridge.android.manager.upload;

/**
 * The upload schema a task's results are archived under: its id and revision.
 */
public class SchemaKey {

  private String id;

  private int revision;

  public SchemaKey(String id, int revision) {
    this.id = id;
    this.revision = revision;
  }

  public String getId() {
    return id;
  }

  public int getRevision() {
    return revision;
  }
}
