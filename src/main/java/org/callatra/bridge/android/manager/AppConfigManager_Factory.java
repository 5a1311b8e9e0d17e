/*
 * Creates an AppConfigManager from an AppConfigDAO, a PublicApi and a BridgeConfig. There is no
 * cache: get builds a new manager each time it is called, so the component wraps this factory in
 * DoubleCheck to keep a single one. create and the constructor only store the three providers, and
 * nothing is resolved until get runs.
 */
package org.callatra.bridge.android.manager;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.callatra.bridge.android.BridgeConfig;
import org.callatra.bridge.android.manager.dao.AppConfigDAO;
import org.callatra.bridge.rest.api.PublicApi;

public final class AppConfigManager_Factory implements Factory<AppConfigManager> {
  private final Provider<AppConfigDAO> appConfigDAOProvider;

  private final Provider<PublicApi> publicApiProvider;

  private final Provider<BridgeConfig> configProvider;

  public AppConfigManager_Factory(
      Provider<AppConfigDAO> appConfigDAOProvider,
      Provider<PublicApi> publicApiProvider,
      Provider<BridgeConfig> configProvider) {
    this.appConfigDAOProvider = appConfigDAOProvider;
    this.publicApiProvider = publicApiProvider;
    this.configProvider = configProvider;
  }

  @Override
  public AppConfigManager get() {
    return provideInstance(appConfigDAOProvider, publicApiProvider, configProvider);
  }

  public static AppConfigManager provideInstance(
      Provider<AppConfigDAO> appConfigDAOProvider,
      Provider<PublicApi> publicApiProvider,
      Provider<BridgeConfig> configProvider) {
    // Arguments are resolved left to right in the constructor's parameter order: DAO, then
    // PublicApi, then configuration. With the component's providers, asking for PublicApi can in
    // turn build the ApiClientProvider and socket factory on first use.
    return new AppConfigManager(
        appConfigDAOProvider.get(), publicApiProvider.get(), configProvider.get());
  }

  public static AppConfigManager_Factory create(
      Provider<AppConfigDAO> appConfigDAOProvider,
      Provider<PublicApi> publicApiProvider,
      Provider<BridgeConfig> configProvider) {
    return new AppConfigManager_Factory(appConfigDAOProvider, publicApiProvider, configProvider);
  }

  public static AppConfigManager newAppConfigManager(
      AppConfigDAO appconfigDao, PublicApi publicApi, BridgeConfig config) {
    return new AppConfigManager(appconfigDao, publicApi, config);
  }
}
