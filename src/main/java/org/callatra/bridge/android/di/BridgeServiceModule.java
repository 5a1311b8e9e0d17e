/*
 * Supplies the study component with four objects: a socket factory, an API client provider built
 * from the study settings, the public API client, and the upload encryptor made from the
 * configured certificate. Dagger reaches each method through its matching factory class. The three
 * singleton methods run once per component. providePublicApi has no scope, so each request for
 * PublicApi asks the shared client provider again.
 */
package org.callatra.bridge.android.di;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;
import javax.net.SocketFactory;

import org.callatra.bridge.android.BridgeConfig;
import org.callatra.bridge.data.AndroidStudyUploadEncryptor;
import org.callatra.bridge.rest.ApiClientProvider;
import org.callatra.bridge.rest.api.PublicApi;

/**
 * Provides the study server's clients and the upload encryptor from the study settings.
 */
@Module
public class BridgeServiceModule {

  @Provides
  @Singleton
  SocketFactory getSocketFactory() {
    // S3Module's OkHttpClient also takes SocketFactory from this component, so that client and the
    // API client provider share this one instance.
    return SocketFactory.getDefault();
  }

  @Provides
  @Singleton
  ApiClientProvider getApiClientProvider(Context applicationContext, BridgeConfig bridgeConfig,
      SocketFactory socketFactory) {
    // The second argument is the study id, one space, then the package name; study id "s1" with
    // package "com.example.app" gives "s1 com.example.app".
    return new ApiClientProvider(bridgeConfig.getBaseUrl(),
        bridgeConfig.getStudyId() + " " + applicationContext.getPackageName(), socketFactory);
  }

  @Provides
  static PublicApi providePublicApi(ApiClientProvider apiClientProvider) {
    return apiClientProvider.getClient(PublicApi.class);
  }

  @Provides
  @Singleton
  AndroidStudyUploadEncryptor getAndroidStudyUploadEncryptor(BridgeConfig bridgeConfig) {
    return new AndroidStudyUploadEncryptor(bridgeConfig.getUploadCertificate());
  }
}
