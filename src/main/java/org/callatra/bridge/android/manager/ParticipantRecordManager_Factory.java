/*
 * Builds ParticipantRecordManager instances from an AccountDAO provider and an
 * AuthenticationManager provider. Callers can go through the Factory interface, or use the static
 * helpers when they hold the dependencies themselves.
 */
package org.callatra.bridge.android.manager;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.callatra.bridge.android.manager.dao.AccountDAO;

public final class ParticipantRecordManager_Factory implements Factory<ParticipantRecordManager> {

  private final Provider<AccountDAO> accountDAOProvider;

  private final Provider<AuthenticationManager> authenticationManagerProvider;

  public ParticipantRecordManager_Factory(
      Provider<AccountDAO> accountDAOProvider,
      Provider<AuthenticationManager> authenticationManagerProvider) {
    this.accountDAOProvider = accountDAOProvider;
    this.authenticationManagerProvider = authenticationManagerProvider;
  }

  @Override
  public ParticipantRecordManager get() {
    // Does no caching: each call pulls both dependencies and returns a new manager, and sharing
    // comes only from a wrapper such as DoubleCheck around this factory.
    return provideInstance(accountDAOProvider, authenticationManagerProvider);
  }

  public static ParticipantRecordManager provideInstance(
      Provider<AccountDAO> accountDAOProvider,
      Provider<AuthenticationManager> authenticationManagerProvider) {
    return new ParticipantRecordManager(
        accountDAOProvider.get(), authenticationManagerProvider.get());
  }

  public static ParticipantRecordManager_Factory create(
      Provider<AccountDAO> accountDAOProvider,
      Provider<AuthenticationManager> authenticationManagerProvider) {
    return new ParticipantRecordManager_Factory(accountDAOProvider, authenticationManagerProvider);
  }

  /**
   * Skips providers entirely and passes ready instances straight to the constructor, in the same
   * order.
   */
  public static ParticipantRecordManager newParticipantRecordManager(
      AccountDAO accountDAO, AuthenticationManager authenticationManager) {
    return new ParticipantRecordManager(accountDAO, authenticationManager);
  }
}
