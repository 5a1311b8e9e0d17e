package org.callatra.bridge.android.manager;

import android.support.annotation.NonNull;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.callatra.bridge.android.BridgeConfig;
import org.callatra.bridge.android.manager.dao.AppConfigDAO;
import org.callatra.bridge.rest.api.PublicApi;

/**
 * Holds what the study's app configuration is read with: its local store, the public API and the
 * study settings.
 */
@Singleton
public class AppConfigManager {

  @NonNull
  private final AppConfigDAO appConfigDAO;

  @NonNull
  private final PublicApi publicApi;

  @NonNull
  private final BridgeConfig config;

  @Inject
  public AppConfigManager(@NonNull AppConfigDAO appconfigDao, @NonNull PublicApi publicApi,
      @NonNull BridgeConfig config) {
    this.appConfigDAO = appconfigDao;
    this.publicApi = publicApi;
    this.config = config;
  }
}
