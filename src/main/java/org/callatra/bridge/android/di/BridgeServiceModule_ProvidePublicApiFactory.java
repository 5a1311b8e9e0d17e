/*
 * Adapts the static BridgeServiceModule.providePublicApi to Dagger's Factory interface. Each get()
 * resolves the ApiClientProvider, which the component keeps as a singleton, and asks it for a
 * PublicApi client. That client is not cached, because neither this class nor the module method
 * has a scope.
 */
package org.callatra.bridge.android.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import org.callatra.bridge.rest.ApiClientProvider;
import org.callatra.bridge.rest.api.PublicApi;

/**
 * Calls the module's static method, so no module instance is needed. The API client provider is
 * resolved on each get().
 */
public final class BridgeServiceModule_ProvidePublicApiFactory implements Factory<PublicApi> {
  /**
   * Resolved on each call rather than at construction, so the client provider only has to be ready
   * once get() runs.
   */
  private final Provider<ApiClientProvider> apiClientProvider;

  public BridgeServiceModule_ProvidePublicApiFactory(Provider<ApiClientProvider> apiClientProvider) {
    this.apiClientProvider = apiClientProvider;
  }

  @Override
  public PublicApi get() {
    return provideInstance(apiClientProvider);
  }

  public static PublicApi provideInstance(Provider<ApiClientProvider> apiClientProvider) {
    return proxyProvidePublicApi(apiClientProvider.get());
  }

  public static BridgeServiceModule_ProvidePublicApiFactory create(
      Provider<ApiClientProvider> apiClientProvider) {
    return new BridgeServiceModule_ProvidePublicApiFactory(apiClientProvider);
  }

  public static PublicApi proxyProvidePublicApi(ApiClientProvider apiClientProvider) {
    // Throws NullPointerException with this message when the client provider returns null, rather
    // than injecting null.
    return Preconditions.checkNotNull(
        BridgeServiceModule.providePublicApi(apiClientProvider),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
