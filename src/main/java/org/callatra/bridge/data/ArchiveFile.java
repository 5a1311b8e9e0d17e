package org.callatra.bridge.data;

import android.support.annotation.NonNull;

import org.joda.time.DateTime;

/**
 * One file of an upload archive: its name, when its data ended, and its bytes.
 */
public abstract class ArchiveFile {

  @NonNull
  private final String filename;

  @NonNull
  private final DateTime endDate;

  protected ArchiveFile(@NonNull String filename, @NonNull DateTime endDate) {
    this.filename = filename;
    this.endDate = endDate;
  }

  @NonNull
  public String getFilename() {
    return filename;
  }

  @NonNull
  public DateTime getEndDate() {
    return endDate;
  }

  @NonNull
  public abstract byte[] getBytes();
}
