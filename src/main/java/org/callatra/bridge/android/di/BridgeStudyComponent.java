/*
 * A Dagger component for the application-wide singletons, built from BridgeServiceModule and
 * S3Module plus an application Context bound when it is built. BridgeManagerProvider depends on
 * this component and can inject only the objects these getters expose, so anything it needs from
 * here must have a getter.
 */
package org.callatra.bridge.android.di;

import android.content.Context;

import dagger.BindsInstance;
import dagger.Component;

import javax.inject.Singleton;

import okhttp3.OkHttpClient;

import org.callatra.bridge.android.BridgeConfig;
import org.callatra.bridge.android.manager.AppConfigManager;
import org.callatra.bridge.android.manager.dao.AccountDAO;
import org.callatra.bridge.android.manager.dao.ConsentDAO;
import org.callatra.bridge.android.manager.dao.UploadDAO;
import org.callatra.bridge.data.AndroidStudyUploadEncryptor;
import org.callatra.bridge.rest.ApiClientProvider;

/**
 * The study-wide objects, one of each per application: settings, stores, server clients and the
 * upload encryptor. DaggerBridgeStudyComponent implements it.
 */
@Singleton
@Component(modules = {BridgeServiceModule.class, S3Module.class})
public interface BridgeStudyComponent {

  AccountDAO getAccountDao();

  ApiClientProvider getApiClientProvider();

  AppConfigManager getAppConfigManager();

  BridgeConfig getBridgeConfig();

  ConsentDAO getConsentDao();

  UploadDAO getUploadDAO();

  AndroidStudyUploadEncryptor getStudyUploadEncryptor();

  OkHttpClient getS3OkHttp3Client();

  @Component.Builder
  interface Builder {
    BridgeStudyComponent build();

    /**
     * The Context passed here is bound as an instance, and the config, the DAOs and the API client
     * provider are built from it. Dagger's build() fails if it was not set.
     */
    @BindsInstance
    Builder applicationContext(Context applicationContext);
  }
}
