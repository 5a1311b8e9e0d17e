/*
 * Supplies AppConfigDAO to Dagger in three ways: get() and the static provideInstance ask a
 * Context provider at call time, create only wraps a provider, and newAppConfigDAO takes a Context
 * directly.
 */
package org.callatra.bridge.android.manager.dao;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Each get() builds a new AppConfigDAO from the context provider. The component wraps this factory in
 * DoubleCheck to keep one.
 */
public final class AppConfigDAO_Factory implements Factory<AppConfigDAO> {
  private final Provider<Context> applicationContextProvider;

  public AppConfigDAO_Factory(Provider<Context> applicationContextProvider) {
    this.applicationContextProvider = applicationContextProvider;
  }

  @Override
  public AppConfigDAO get() {
    return provideInstance(applicationContextProvider);
  }

  public static AppConfigDAO provideInstance(Provider<Context> applicationContextProvider) {
    return new AppConfigDAO(applicationContextProvider.get());
  }

  /**
   * No Context is requested here; the provider is first asked when get() runs.
   */
  public static AppConfigDAO_Factory create(Provider<Context> applicationContextProvider) {
    return new AppConfigDAO_Factory(applicationContextProvider);
  }

  /**
   * For callers that already hold a Context rather than a provider.
   */
  public static AppConfigDAO newAppConfigDAO(Context applicationContext) {
    return new AppConfigDAO(applicationContext);
  }
}
