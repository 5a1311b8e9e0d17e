/*
 * Creates SurveyManager objects from an AuthenticationManager provider, for use as a Factory or
 * through the static helpers.
 */
package org.callatra.bridge.android.manager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SurveyManager_Factory implements Factory<SurveyManager> {

  private final Provider<AuthenticationManager> authenticationManagerProvider;

  public SurveyManager_Factory(Provider<AuthenticationManager> authenticationManagerProvider) {
    this.authenticationManagerProvider = authenticationManagerProvider;
  }

  @Override
  public SurveyManager get() {
    // Returns a new SurveyManager on every call; DaggerBridgeManagerProvider wraps this factory in
    // DoubleCheck, so within that class only one is built.
    return provideInstance(authenticationManagerProvider);
  }

  public static SurveyManager provideInstance(
      Provider<AuthenticationManager> authenticationManagerProvider) {
    return new SurveyManager(authenticationManagerProvider.get());
  }

  public static SurveyManager_Factory create(
      Provider<AuthenticationManager> authenticationManagerProvider) {
    return new SurveyManager_Factory(authenticationManagerProvider);
  }

  /**
   * Takes an already built AuthenticationManager, bypassing any provider.
   */
  public static SurveyManager newSurveyManager(AuthenticationManager authenticationManager) {
    return new SurveyManager(authenticationManager);
  }
}
