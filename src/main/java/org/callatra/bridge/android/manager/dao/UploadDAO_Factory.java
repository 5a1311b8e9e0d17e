package org.callatra.bridge.android.manager.dao;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Each get() builds a new UploadDAO from the context provider. The component wraps this factory in
 * DoubleCheck to keep one.
 */
public final class UploadDAO_Factory implements Factory<UploadDAO> {
  private final Provider<Context> applicationContextProvider;

  public UploadDAO_Factory(Provider<Context> applicationContextProvider) {
    this.applicationContextProvider = applicationContextProvider;
  }

  @Override
  public UploadDAO get() {
    return provideInstance(applicationContextProvider);
  }

  public static UploadDAO provideInstance(Provider<Context> applicationContextProvider) {
    return new UploadDAO(applicationContextProvider.get());
  }

  public static UploadDAO_Factory create(Provider<Context> applicationContextProvider) {
    return new UploadDAO_Factory(applicationContextProvider);
  }

  public static UploadDAO newUploadDAO(Context applicationContext) {
    return new UploadDAO(applicationContext);
  }
}
