package org.callatra.bridge.android.di;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;
import javax.net.SocketFactory;

import okhttp3.OkHttpClient;

/**
 * Provides the HTTP client that sends upload files to the address the server hands out for each
 * upload. It sends no session header.
 */
@Module
public class S3Module {

  @Provides
  @Singleton
  OkHttpClient getS3OkHttp3Client(SocketFactory socketFactory) {
    return new OkHttpClient.Builder().socketFactory(socketFactory).build();
  }
}
