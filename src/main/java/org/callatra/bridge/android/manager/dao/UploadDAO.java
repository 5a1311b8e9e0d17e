package org.callatra.bridge.android.manager.dao;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Encrypted upload files waiting to be sent, kept in the app's files folder with a record each,
 * until the server confirms them.
 */
@Singleton
public class UploadDAO extends SharedPreferencesJsonDAO {

  private static final String PREFERENCES_FILE = "Upload";

  private final File uploadDir;

  @Inject
  public UploadDAO(@NonNull Context applicationContext) {
    super(applicationContext, PREFERENCES_FILE);
    uploadDir = new File(applicationContext.getFilesDir(), "uploads");
  }

  /**
   * Writes the encrypted bytes to a file and records it as waiting.
   */
  @NonNull
  public UploadFile putUploadFile(@NonNull String filename, @NonNull byte[] encrypted)
      throws IOException {
    uploadDir.mkdirs();
    File file = new File(uploadDir, filename);
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(encrypted);
    }
    UploadFile uploadFile = new UploadFile(filename, file.getAbsolutePath());
    setValue(filename, uploadFile, new TypeToken<UploadFile>() { });
    return uploadFile;
  }

  @NonNull
  public List<UploadFile> getUploadFiles() {
    List<UploadFile> uploadFiles = new ArrayList<>();
    for (String filename : sharedPreferences.getAll().keySet()) {
      uploadFiles.add(getValue(filename, new TypeToken<UploadFile>() { }));
    }
    return uploadFiles;
  }

  /**
   * Deletes the file and its record once the server has it.
   */
  public void removeUploadFile(@NonNull UploadFile uploadFile) {
    new File(uploadFile.path).delete();
    setValue(uploadFile.filename, null, new TypeToken<UploadFile>() { });
  }

  /**
   * One waiting upload: its name and the path of its encrypted file.
   */
  public static class UploadFile {
    public final String filename;

    public final String path;

    public UploadFile(String filename, String path) {
      this.filename = filename;
      this.path = path;
    }
  }
}
