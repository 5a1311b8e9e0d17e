/*
 * Supplies the OkHttpClient used for S3 transfers by asking S3Module to build one around a socket
 * factory taken from a provider. Each get resolves that provider and asks the module again, with
 * nothing cached here. The component wraps this factory in DoubleCheck so that one client is
 * reused.
 */
package org.callatra.bridge.android.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;
import javax.net.SocketFactory;

import okhttp3.OkHttpClient;

public final class S3Module_GetS3OkHttp3ClientFactory implements Factory<OkHttpClient> {
  private final S3Module module;

  private final Provider<SocketFactory> socketFactoryProvider;

  public S3Module_GetS3OkHttp3ClientFactory(
      S3Module module, Provider<SocketFactory> socketFactoryProvider) {
    this.module = module;
    this.socketFactoryProvider = socketFactoryProvider;
  }

  @Override
  public OkHttpClient get() {
    return provideInstance(module, socketFactoryProvider);
  }

  public static OkHttpClient provideInstance(
      S3Module module, Provider<SocketFactory> socketFactoryProvider) {
    return proxyGetS3OkHttp3Client(module, socketFactoryProvider.get());
  }

  public static S3Module_GetS3OkHttp3ClientFactory create(
      S3Module module, Provider<SocketFactory> socketFactoryProvider) {
    return new S3Module_GetS3OkHttp3ClientFactory(module, socketFactoryProvider);
  }

  /**
   * A null result from the module becomes a NullPointerException carrying this message instead of
   * reaching callers.
   */
  public static OkHttpClient proxyGetS3OkHttp3Client(
      S3Module instance, SocketFactory socketFactory) {
    return Preconditions.checkNotNull(
        instance.getS3OkHttp3Client(socketFactory),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
