/*
 * An archive file whose bytes are the shared Gson's JSON of a held object, encoded as UTF-8.
 */
package org.callatra.bridge.data;

import android.support.annotation.NonNull;

import java.nio.charset.StandardCharsets;

import org.joda.time.DateTime;
import org.callatra.bridge.rest.RestUtils;

/**
 * An archive file holding an object written as JSON.
 */
public class JsonArchiveFile extends ArchiveFile {

  private final Object jsonData;

  public JsonArchiveFile(@NonNull String filename, @NonNull DateTime endDate, Object jsonData) {
    super(filename, endDate);
    this.jsonData = jsonData;
  }

  @NonNull
  @Override
  public byte[] getBytes() {
    // The object is serialized again on each call, so changes made to it after construction appear
    // in later bytes.
    return RestUtils.GSON.toJson(jsonData).getBytes(StandardCharsets.UTF_8);
  }
}
