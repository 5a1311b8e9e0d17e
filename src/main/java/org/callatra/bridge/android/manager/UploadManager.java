/*
 * Encrypted archives wait in UploadDAO, and each queued file passes through three server steps:
 * request an upload session with its name, length, MD5 and content type; PUT the bytes to the
 * session URL; then call completeUpload. Uploads of different files run in parallel on the IO
 * scheduler. uploadsInFlight stops one file from being sent twice at the same time when
 * queueUpload and processUploadFiles overlap.
 */
package org.callatra.bridge.android.manager;

import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.callatra.bridge.android.di.BridgeStudyParticipantScope;
import org.callatra.bridge.android.manager.dao.UploadDAO;
import org.callatra.bridge.android.util.retrofit.RxUtils;
import org.callatra.bridge.data.AndroidStudyUploadEncryptor;
import org.callatra.bridge.data.Archive;
import org.callatra.bridge.rest.api.ForConsentedUsersApi;
import org.callatra.bridge.rest.model.UploadSession;

import rx.Completable;
import rx.schedulers.Schedulers;

/**
 * Uploads archives: each is zipped, encrypted for the study and kept in the UploadDAO until the
 * server confirms it, so a failed upload is sent again by processUploadFiles. An upload asks the
 * server where to send the file, PUTs it there with the S3 client, then marks it complete.
 */
@BridgeStudyParticipantScope
@AnyThread
public class UploadManager {

  private static final String CONTENT_TYPE = "application/zip";

  @NonNull
  private final AtomicReference<AuthenticationManager.AuthStateHolder> authStateHolderAtomicReference;

  @NonNull
  private final AndroidStudyUploadEncryptor encryptor;

  @NonNull
  private final UploadDAO uploadDAO;

  @NonNull
  private final OkHttpClient s3Okhttp3Client;

  /**
   * Holds the filenames being uploaded now. It is backed by a ConcurrentHashMap because uploads
   * run on several IO threads at once.
   */
  @NonNull
  private final Set<String> uploadsInFlight =
      Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

  @Inject
  public UploadManager(@NonNull AuthenticationManager authenticationManager,
      @NonNull AndroidStudyUploadEncryptor encryptor, @NonNull UploadDAO uploadDAO,
      @NonNull OkHttpClient s3Okhttp3Client) {
    this.authStateHolderAtomicReference = authenticationManager.getAuthStateReference();
    this.encryptor = encryptor;
    this.uploadDAO = uploadDAO;
    this.s3Okhttp3Client = s3Okhttp3Client;
  }

  /**
   * Encrypts the archive, keeps it under the file name and uploads it. When the upload fails the
   * file stays queued.
   */
  @NonNull
  public Completable queueUpload(@NonNull String filename, @NonNull Archive archive) {
    // Zipping, encrypting and writing to the queue happen on the IO thread before any upload
    // starts. defer reads the queue again at subscription, so the new file is sent together with
    // any earlier leftovers. Subscribing twice encrypts and queues the archive twice.
    return Completable.fromCallable(() ->
        uploadDAO.putUploadFile(filename, encryptor.encrypt(archive.toZipBytes())))
        .subscribeOn(Schedulers.io())
        .andThen(Completable.defer(() -> processUploadFiles(uploadDAO.getUploadFiles())));
  }

  /**
   * Uploads every queued file; fails after trying them all if one failed.
   */
  @NonNull
  public Completable processUploadFiles() {
    return processUploadFiles(uploadDAO.getUploadFiles());
  }

  private Completable processUploadFiles(List<UploadDAO.UploadFile> uploadFiles) {
    List<Completable> uploads = new ArrayList<>();
    for (UploadDAO.UploadFile uploadFile : uploadFiles) {
      uploads.add(Completable.fromAction(() -> {
        // add returns false when another thread is already uploading this file. The action then
        // completes at once without error, even though that other upload may still fail.
        if (uploadsInFlight.add(uploadFile.filename)) {
          try {
            upload(uploadFile);
          } finally {
            uploadsInFlight.remove(uploadFile.filename);
          }
        }
      }).subscribeOn(Schedulers.io()));
    }
    // With an empty queue the merge completes at once.
    return Completable.mergeDelayError(uploads);
  }

  private void upload(UploadDAO.UploadFile uploadFile) {
    try {
      byte[] data = readFile(new File(uploadFile.path));
      // The digest is encoded as Base64 of the raw 16 bytes. NO_WRAP keeps it on one line so the
      // header holds no newline. The same value goes to the session request and to the PUT.
      String md5 = Base64.encodeToString(MessageDigest.getInstance("MD5").digest(data), Base64.NO_WRAP);
      // The reference is read once, so all three server calls use the same session even if a
      // sign-in or sign-out replaces it during the upload.
      ForConsentedUsersApi api = authStateHolderAtomicReference.get().forConsentedUsersApi;
      UploadSession session = RxUtils.executeForBody(api.requestUploadSession(ImmutableMap.of(
          "name", uploadFile.filename, "contentLength", data.length,
          "contentMd5", md5, "contentType", CONTENT_TYPE)));
      Request put = new Request.Builder()
          .url(session.getUrl())
          .header("Content-MD5", md5)
          .put(RequestBody.create(MediaType.parse(CONTENT_TYPE), data))
          .build();
      try (Response response = s3Okhttp3Client.newCall(put).execute()) {
        if (!response.isSuccessful()) {
          // Any status outside 200 to 299 stops here, before completeUpload, so the file stays
          // queued. Try-with-resources closes the response either way.
          throw new IOException("Upload of " + uploadFile.filename + " failed: " + response.code());
        }
      }
      RxUtils.executeForBody(api.completeUpload(session.getId()));
      // The file is removed only after the server confirms completion. A failure at any earlier
      // step leaves it for the next processUploadFiles.
      uploadDAO.removeUploadFile(uploadFile);
    } catch (IOException | NoSuchAlgorithmException e) {
      // Rethrown as an unchecked exception so it leaves Completable.fromAction and reaches the
      // subscriber as an error.
      throw new RuntimeException(e);
    }
  }

  private static byte[] readFile(File file) throws IOException {
    try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
      // The whole file is read into memory. readFully throws EOFException if the file becomes
      // shorter after its length was read.
      byte[] data = new byte[(int) in.length()];
      in.readFully(data);
      return data;
    }
  }
}
