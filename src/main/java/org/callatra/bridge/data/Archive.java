package org.callatra.bridge.data;

import android.os.Build;
import android.support.annotation.NonNull;

import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.joda.time.DateTime;
import org.callatra.bridge.rest.RestUtils;

/**
 * The upload of one task result: its data files and an "info.json" that names the schema (item and
 * revision), the files with their end dates, the phone and the time the archive was made, zipped.
 */
public class Archive {

  public static final String INFO_FILENAME = "info.json";

  private final String item;

  private final int schemaRevision;

  private final List<ArchiveFile> dataFiles;

  private final DateTime createdOn = DateTime.now();

  private Archive(Builder builder) {
    this.item = builder.item;
    this.schemaRevision = builder.schemaRevision;
    this.dataFiles = new ArrayList<>(builder.dataFiles);
  }

  /**
   * Starts an archive for the schema with the given id (item) and revision.
   */
  @NonNull
  public static Builder builder(@NonNull String item, int schemaRevision) {
    return new Builder(item, schemaRevision);
  }

  /**
   * The archive as zip bytes.
   */
  @NonNull
  public byte[] toZipBytes() throws IOException {
    List<Map<String, String>> files = new ArrayList<>();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (ArchiveFile file : dataFiles) {
        putEntry(zip, file.getFilename(), file.getBytes());
        files.add(ImmutableMap.of(
            "filename", file.getFilename(), "timestamp", file.getEndDate().toString()));
      }
      Map<String, Object> info = ImmutableMap.of(
          "item", item,
          "schemaRevision", schemaRevision,
          "files", files,
          "createdOn", createdOn.toString(),
          "phoneInfo", Build.MANUFACTURER + " " + Build.MODEL + "; Android " + Build.VERSION.RELEASE);
      putEntry(zip, INFO_FILENAME, RestUtils.GSON.toJson(info).getBytes(StandardCharsets.UTF_8));
    }
    return bytes.toByteArray();
  }

  private static void putEntry(ZipOutputStream zip, String name, byte[] data) throws IOException {
    zip.putNextEntry(new ZipEntry(name));
    zip.write(data);
    zip.closeEntry();
  }

  /**
   * Collects the data files of an archive.
   */
  public static class Builder {
    private final String item;

    private final int schemaRevision;

    private final List<ArchiveFile> dataFiles = new ArrayList<>();

    Builder(String item, int schemaRevision) {
      this.item = item;
      this.schemaRevision = schemaRevision;
    }

    @NonNull
    public Builder addDataFile(@NonNull ArchiveFile dataFile) {
      dataFiles.add(dataFile);
      return this;
    }

    @NonNull
    public Archive build() {
      return new Archive(this);
    }
  }
}
