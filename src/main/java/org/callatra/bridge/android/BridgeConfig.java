package org.callatra.bridge.android;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.callatra.bridge.android.manager.upload.SchemaKey;
import org.callatra.bridge.rest.RestUtils;

/**
 * The study's settings, read once from the app's raw resource "bridge_config" (a JSON file): the
 * study server's address, the study id, the certificate that uploads are encrypted for, and the
 * upload schema of each task.
 */
@Singleton
public class BridgeConfig {

  static final String SETTINGS_RESOURCE_NAME = "bridge_config";

  private String baseUrl;

  private final String studyId;

  private final String uploadCertificate;

  private final Map<String, SchemaKey> taskToSchemaMap;

  @Inject
  public BridgeConfig(@NonNull Context context) {
    int resId = context.getResources()
        .getIdentifier(SETTINGS_RESOURCE_NAME, "raw", context.getPackageName());
    JsonObject settings;
    try (InputStream in = context.getResources().openRawResource(resId);
        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
      settings = RestUtils.GSON.fromJson(reader, JsonObject.class);
    } catch (IOException e) {
      throw new IllegalStateException("Cannot read the study settings", e);
    }
    baseUrl = settings.get("baseUrl").getAsString();
    studyId = settings.get("studyId").getAsString();
    uploadCertificate = settings.get("uploadCertificate").getAsString();
    taskToSchemaMap = RestUtils.GSON.fromJson(settings.get("taskToSchemaMap"),
        new TypeToken<Map<String, SchemaKey>>() { }.getType());
  }

  /**
   * The study server's address, ending with "/".
   */
  public String getBaseUrl() {
    return baseUrl;
  }

  /**
   * Points the client at a study server started on another port. Only takes effect before the
   * first server client is built.
   */
  @VisibleForTesting
  public void setBaseUrl(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  public String getStudyId() {
    return studyId;
  }

  /**
   * The PEM X.509 certificate whose public key the upload archives are encrypted for.
   */
  public String getUploadCertificate() {
    return uploadCertificate;
  }

  /**
   * Task identifier to the schema (id and revision) its results are uploaded under.
   */
  public Map<String, SchemaKey> getTaskToSchemaMap() {
    return taskToSchemaMap;
  }
}
