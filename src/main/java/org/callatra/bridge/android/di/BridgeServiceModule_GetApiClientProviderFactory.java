/*
 * Adapts BridgeServiceModule.getApiClientProvider to Dagger's Factory interface. The module and
 * three providers are stored at construction and left unresolved. Each get() goes through
 * provideInstance, which asks the providers in argument order: context, config, then socket
 * factory. It then calls the proxy, which runs the module method and refuses a null result. The
 * static create and provideInstance let the component use this chain without calling the
 * constructor directly.
 */
package org.callatra.bridge.android.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;
import javax.net.SocketFactory;

import org.callatra.bridge.android.BridgeConfig;
import org.callatra.bridge.rest.ApiClientProvider;

/**
 * Builds the API client provider from the module each time get() is called, resolving the
 * context, config and socket factory providers at that moment.
 */
public final class BridgeServiceModule_GetApiClientProviderFactory
    implements Factory<ApiClientProvider> {
  /**
   * Kept because getApiClientProvider is an instance method; providePublicApi's factory holds no
   * module because that method is static.
   */
  private final BridgeServiceModule module;

  private final Provider<Context> applicationContextProvider;

  private final Provider<BridgeConfig> bridgeConfigProvider;

  private final Provider<SocketFactory> socketFactoryProvider;

  public BridgeServiceModule_GetApiClientProviderFactory(
      BridgeServiceModule module,
      Provider<Context> applicationContextProvider,
      Provider<BridgeConfig> bridgeConfigProvider,
      Provider<SocketFactory> socketFactoryProvider) {
    this.module = module;
    this.applicationContextProvider = applicationContextProvider;
    this.bridgeConfigProvider = bridgeConfigProvider;
    this.socketFactoryProvider = socketFactoryProvider;
  }

  @Override
  public ApiClientProvider get() {
    return provideInstance(
        module, applicationContextProvider, bridgeConfigProvider, socketFactoryProvider);
  }

  public static ApiClientProvider provideInstance(
      BridgeServiceModule module,
      Provider<Context> applicationContextProvider,
      Provider<BridgeConfig> bridgeConfigProvider,
      Provider<SocketFactory> socketFactoryProvider) {
    // Resolving here rather than in the constructor means a provider only has to be usable once
    // get() runs, not when the factory is built. If one of these providers is unscoped, each call
    // may receive a new value from it.
    return proxyGetApiClientProvider(
        module,
        applicationContextProvider.get(),
        bridgeConfigProvider.get(),
        socketFactoryProvider.get());
  }

  public static BridgeServiceModule_GetApiClientProviderFactory create(
      BridgeServiceModule module,
      Provider<Context> applicationContextProvider,
      Provider<BridgeConfig> bridgeConfigProvider,
      Provider<SocketFactory> socketFactoryProvider) {
    return new BridgeServiceModule_GetApiClientProviderFactory(
        module, applicationContextProvider, bridgeConfigProvider, socketFactoryProvider);
  }

  public static ApiClientProvider proxyGetApiClientProvider(
      BridgeServiceModule instance,
      Context applicationContext,
      BridgeConfig bridgeConfig,
      SocketFactory socketFactory) {
    // Throws NullPointerException with this message when the module returns null, so an
    // ApiClientProvider is never injected as null.
    return Preconditions.checkNotNull(
        instance.getApiClientProvider(applicationContext, bridgeConfig, socketFactory),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
