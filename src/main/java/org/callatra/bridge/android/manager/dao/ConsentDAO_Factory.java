package org.callatra.bridge.android.manager.dao;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Each get() builds a new ConsentDAO from the context provider. The component wraps this factory in
 * DoubleCheck to keep one.
 */
public final class ConsentDAO_Factory implements Factory<ConsentDAO> {
  private final Provider<Context> applicationContextProvider;

  public ConsentDAO_Factory(Provider<Context> applicationContextProvider) {
    this.applicationContextProvider = applicationContextProvider;
  }

  @Override
  public ConsentDAO get() {
    return provideInstance(applicationContextProvider);
  }

  public static ConsentDAO provideInstance(Provider<Context> applicationContextProvider) {
    return new ConsentDAO(applicationContextProvider.get());
  }

  public static ConsentDAO_Factory create(Provider<Context> applicationContextProvider) {
    return new ConsentDAO_Factory(applicationContextProvider);
  }

  public static ConsentDAO newConsentDAO(Context applicationContext) {
    return new ConsentDAO(applicationContext);
  }
}
