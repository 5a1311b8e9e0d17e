package org.callatra.bridge.android.manager;

import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;

import com.google.common.collect.ImmutableMap;

import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import org.joda.time.LocalDate;
import org.callatra.bridge.android.di.BridgeStudyParticipantScope;
import org.callatra.bridge.android.manager.dao.AccountDAO;
import org.callatra.bridge.android.util.retrofit.RxUtils;
import org.callatra.bridge.rest.model.StudyParticipant;

import rx.Completable;

/**
 * Updates the participant's own record on the server and asks for the participant's data.
 */
@BridgeStudyParticipantScope
@AnyThread
public class ParticipantRecordManager {

  @NonNull
  private final AccountDAO accountDAO;

  @NonNull
  private final AtomicReference<AuthenticationManager.AuthStateHolder> authStateHolderAtomicReference;

  @Inject
  public ParticipantRecordManager(@NonNull AccountDAO accountDAO,
      @NonNull AuthenticationManager authenticationManager) {
    this.accountDAO = accountDAO;
    this.authStateHolderAtomicReference = authenticationManager.getAuthStateReference();
  }

  /**
   * Sends the record; once the server has it, it is kept in the AccountDAO.
   */
  @NonNull
  public Completable updateParticipantRecord(@NonNull StudyParticipant participant) {
    return RxUtils.toCompletable(
        authStateHolderAtomicReference.get().forConsentedUsersApi.updateParticipant(participant))
        .doOnCompleted(() -> accountDAO.setStudyParticipant(participant));
  }

  /**
   * Asks the server to e-mail the participant's data from startDate to endDate.
   */
  @NonNull
  public Completable requestUserData(@NonNull LocalDate startDate, @NonNull LocalDate endDate) {
    return RxUtils.toCompletable(authStateHolderAtomicReference.get().forConsentedUsersApi
        .requestDataDownload(ImmutableMap.of(
            "startDate", startDate.toString(), "endDate", endDate.toString())));
  }
}
