/*
 * Creates an ActivityManager from an AuthenticationManager and an application Context. Each get
 * pulls both from their providers and returns a new ActivityManager. create builds the factory
 * itself, and newActivityManager lets callers that already hold both objects skip the providers.
 */
package org.callatra.bridge.android.manager;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ActivityManager_Factory implements Factory<ActivityManager> {
  private final Provider<AuthenticationManager> authenticationManagerProvider;

  private final Provider<Context> appContextProvider;

  public ActivityManager_Factory(
      Provider<AuthenticationManager> authenticationManagerProvider,
      Provider<Context> appContextProvider) {
    this.authenticationManagerProvider = authenticationManagerProvider;
    this.appContextProvider = appContextProvider;
  }

  @Override
  public ActivityManager get() {
    return provideInstance(authenticationManagerProvider, appContextProvider);
  }

  public static ActivityManager provideInstance(
      Provider<AuthenticationManager> authenticationManagerProvider,
      Provider<Context> appContextProvider) {
    // The authentication manager is fetched before the Context, following Java's left-to-right
    // argument order, so any work either provider does runs in that order.
    return new ActivityManager(authenticationManagerProvider.get(), appContextProvider.get());
  }

  public static ActivityManager_Factory create(
      Provider<AuthenticationManager> authenticationManagerProvider,
      Provider<Context> appContextProvider) {
    return new ActivityManager_Factory(authenticationManagerProvider, appContextProvider);
  }

  public static ActivityManager newActivityManager(
      AuthenticationManager authenticationManager, Context appContext) {
    return new ActivityManager(authenticationManager, appContext);
  }
}
