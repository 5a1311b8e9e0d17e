/*
 * Builds UploadManager objects for Dagger from four dependencies: an authentication manager, an
 * upload encryptor, an upload DAO and an OkHttpClient. The factory holds providers and resolves
 * them only when get() runs. get() hands them to provideInstance, which builds a new manager.
 * create() wraps providers in a factory, while newUploadManager() builds straight from values the
 * caller already has.
 */
package org.callatra.bridge.android.manager;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import org.callatra.bridge.android.manager.dao.UploadDAO;
import org.callatra.bridge.data.AndroidStudyUploadEncryptor;

public final class UploadManager_Factory implements Factory<UploadManager> {
  private final Provider<AuthenticationManager> authenticationManagerProvider;

  private final Provider<AndroidStudyUploadEncryptor> encryptorProvider;

  private final Provider<UploadDAO> uploadDAOProvider;

  private final Provider<OkHttpClient> s3Okhttp3ClientProvider;

  public UploadManager_Factory(
      Provider<AuthenticationManager> authenticationManagerProvider,
      Provider<AndroidStudyUploadEncryptor> encryptorProvider,
      Provider<UploadDAO> uploadDAOProvider,
      Provider<OkHttpClient> s3Okhttp3ClientProvider) {
    this.authenticationManagerProvider = authenticationManagerProvider;
    this.encryptorProvider = encryptorProvider;
    this.uploadDAOProvider = uploadDAOProvider;
    this.s3Okhttp3ClientProvider = s3Okhttp3ClientProvider;
  }

  @Override
  public UploadManager get() {
    // Each call resolves all four providers again, so whether managers share dependencies depends
    // on how the providers are scoped, not on this factory.
    return provideInstance(
        authenticationManagerProvider,
        encryptorProvider,
        uploadDAOProvider,
        s3Okhttp3ClientProvider);
  }

  public static UploadManager provideInstance(
      Provider<AuthenticationManager> authenticationManagerProvider,
      Provider<AndroidStudyUploadEncryptor> encryptorProvider,
      Provider<UploadDAO> uploadDAOProvider,
      Provider<OkHttpClient> s3Okhttp3ClientProvider) {
    // The arguments go to UploadManager's constructor in the order authentication, encryptor, DAO,
    // client, and the providers are resolved left to right.
    return new UploadManager(authenticationManagerProvider.get(), encryptorProvider.get(), uploadDAOProvider.get(), s3Okhttp3ClientProvider.get());
  }

  public static UploadManager_Factory create(
      Provider<AuthenticationManager> authenticationManagerProvider,
      Provider<AndroidStudyUploadEncryptor> encryptorProvider,
      Provider<UploadDAO> uploadDAOProvider,
      Provider<OkHttpClient> s3Okhttp3ClientProvider) {
    // Only stores the providers, so nothing is resolved or built until get() is called.
    return new UploadManager_Factory(authenticationManagerProvider, encryptorProvider, uploadDAOProvider, s3Okhttp3ClientProvider);
  }

  public static UploadManager newUploadManager(
      AuthenticationManager authenticationManager,
      AndroidStudyUploadEncryptor encryptor,
      UploadDAO uploadDAO,
      OkHttpClient s3Okhttp3Client) {
    // Skips provider lookups entirely.
    return new UploadManager(authenticationManager, encryptor, uploadDAO, s3Okhttp3Client);
  }
}
