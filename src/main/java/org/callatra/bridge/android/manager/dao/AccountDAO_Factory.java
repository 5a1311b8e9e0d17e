package org.callatra.bridge.android.manager.dao;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Each get() builds a new AccountDAO from the context provider. The component wraps this factory in
 * DoubleCheck to keep one.
 */
public final class AccountDAO_Factory implements Factory<AccountDAO> {
  private final Provider<Context> applicationContextProvider;

  public AccountDAO_Factory(Provider<Context> applicationContextProvider) {
    this.applicationContextProvider = applicationContextProvider;
  }

  @Override
  public AccountDAO get() {
    return provideInstance(applicationContextProvider);
  }

  public static AccountDAO provideInstance(Provider<Context> applicationContextProvider) {
    return new AccountDAO(applicationContextProvider.get());
  }

  public static AccountDAO_Factory create(Provider<Context> applicationContextProvider) {
    return new AccountDAO_Factory(applicationContextProvider);
  }

  public static AccountDAO newAccountDAO(Context applicationContext) {
    return new AccountDAO(applicationContext);
  }
}
