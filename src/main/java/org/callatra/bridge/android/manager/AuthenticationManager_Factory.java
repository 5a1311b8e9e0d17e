/*
 * Creates an AuthenticationManager from four dependencies: configuration, the API client provider,
 * the account DAO and the consent DAO. Each call to get resolves every provider and constructs a
 * new manager, with nothing cached here. The static provideInstance and newAuthenticationManager
 * methods perform the same construction for callers holding providers or ready objects.
 * ActivityManager_Factory takes AuthenticationManager as its first input, so this factory sits one
 * level below it in the dependency chain.
 */
package org.callatra.bridge.android.manager;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.callatra.bridge.android.BridgeConfig;
import org.callatra.bridge.android.manager.dao.AccountDAO;
import org.callatra.bridge.android.manager.dao.ConsentDAO;
import org.callatra.bridge.rest.ApiClientProvider;

public final class AuthenticationManager_Factory implements Factory<AuthenticationManager> {
  private final Provider<BridgeConfig> configProvider;

  private final Provider<ApiClientProvider> apiClientProvider;

  private final Provider<AccountDAO> accountDAOProvider;

  private final Provider<ConsentDAO> consentDAOProvider;

  /**
   * Providers are only stored, not called, so building the factory does no work, and a provider
   * that would fail is not touched until get runs.
   */
  public AuthenticationManager_Factory(
      Provider<BridgeConfig> configProvider,
      Provider<ApiClientProvider> apiClientProvider,
      Provider<AccountDAO> accountDAOProvider,
      Provider<ConsentDAO> consentDAOProvider) {
    this.configProvider = configProvider;
    this.apiClientProvider = apiClientProvider;
    this.accountDAOProvider = accountDAOProvider;
    this.consentDAOProvider = consentDAOProvider;
  }

  @Override
  public AuthenticationManager get() {
    return provideInstance(
        configProvider, apiClientProvider, accountDAOProvider, consentDAOProvider);
  }

  public static AuthenticationManager provideInstance(
      Provider<BridgeConfig> configProvider,
      Provider<ApiClientProvider> apiClientProvider,
      Provider<AccountDAO> accountDAOProvider,
      Provider<ConsentDAO> consentDAOProvider) {
    // Resolution runs left to right in parameter order. Any of the four providers may be a cached
    // one, in which case repeated calls reuse the same dependency while still producing a new
    // AuthenticationManager.
    return new AuthenticationManager(
        configProvider.get(),
        apiClientProvider.get(),
        accountDAOProvider.get(),
        consentDAOProvider.get());
  }

  public static AuthenticationManager_Factory create(
      Provider<BridgeConfig> configProvider,
      Provider<ApiClientProvider> apiClientProvider,
      Provider<AccountDAO> accountDAOProvider,
      Provider<ConsentDAO> consentDAOProvider) {
    return new AuthenticationManager_Factory(
        configProvider, apiClientProvider, accountDAOProvider, consentDAOProvider);
  }

  public static AuthenticationManager newAuthenticationManager(
      BridgeConfig config,
      ApiClientProvider apiClientProvider,
      AccountDAO accountDao,
      ConsentDAO consentDao) {
    return new AuthenticationManager(config, apiClientProvider, accountDao, consentDao);
  }
}
