/*
 * A Dagger component for the participant-scoped managers, layered on BridgeStudyComponent and
 * passing on the singletons it exposes. Scoped managers are made once per instance of this
 * provider. They all share one AuthenticationManager and therefore one session reference, which
 * they read for every server call. A single instance is published by the static init and read by
 * getInstance through the volatile field in Holder.
 */
package org.callatra.bridge.android.manager;

import android.content.Context;

import dagger.BindsInstance;
import dagger.Component;

import org.callatra.bridge.android.BridgeConfig;
import org.callatra.bridge.android.di.BridgeStudyComponent;
import org.callatra.bridge.android.di.BridgeStudyParticipantScope;
import org.callatra.bridge.android.manager.dao.AccountDAO;
import org.callatra.bridge.android.manager.dao.ConsentDAO;
import org.callatra.bridge.data.AndroidStudyUploadEncryptor;
import org.callatra.bridge.rest.ApiClientProvider;

/**
 * The managers the app talks to the study server through. BridgeApplication builds one
 * (DaggerBridgeManagerProvider) at start-up and publishes it with init; getInstance returns it.
 */
@BridgeStudyParticipantScope
@Component(dependencies = BridgeStudyComponent.class)
public interface BridgeManagerProvider {

  /**
   * Returns null until init has run.
   */
  static BridgeManagerProvider getInstance() {
    return Holder.instance;
  }

  /**
   * Replaces any earlier instance. Callers that later call getInstance get the new managers, each
   * with its own session state.
   */
  static void init(BridgeManagerProvider bridgeManagerProvider) {
    Holder.instance = bridgeManagerProvider;
  }

  AccountDAO getAccountDao();

  ActivityManager getActivityManager();

  ApiClientProvider getApiClientProvider();

  AppConfigManager getAppConfigManager();

  Context getApplicationContext();

  AuthenticationManager getAuthenticationManager();

  BridgeConfig getBridgeConfig();

  ConsentDAO getConsentDao();

  ParticipantRecordManager getParticipantManager();

  AndroidStudyUploadEncryptor getStudyUploadEncryptor();

  SurveyManager getSurveyManager();

  UploadManager getUploadManager();

  @Component.Builder
  interface Builder {
    BridgeManagerProvider build();

    Builder bridgeStudyComponent(BridgeStudyComponent bridgeStudyComponent);

    @BindsInstance
    Builder applicationContext(Context applicationContext);
  }

  /**
   * Holds the published instance.
   */
  final class Holder {
    /**
     * volatile, so an instance published by init on one thread is seen by getInstance on any
     * other.
     */
    private static volatile BridgeManagerProvider instance;

    private Holder() {
    }
  }
}
