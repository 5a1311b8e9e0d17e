/*
 * Fetches a survey through the consented-users API held in the authentication state and returns
 * the response body as an rx Single.
 */
package org.callatra.bridge.android.manager;

import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import org.joda.time.DateTime;
import org.callatra.bridge.android.di.BridgeStudyParticipantScope;
import org.callatra.bridge.android.util.retrofit.RxUtils;
import org.callatra.bridge.rest.model.Survey;

import rx.Single;

/**
 * SurveyManager retrieves a survey from the bridge server
 */

@BridgeStudyParticipantScope
@AnyThread
public class SurveyManager {

  /**
   * Holds the reference object itself, not its value, so a holder stored into it after
   * construction is seen by later calls.
   */
  @NonNull
  private final AtomicReference<AuthenticationManager.AuthStateHolder> authStateHolderAtomicReference;

  @Inject
  public SurveyManager(@NonNull final AuthenticationManager authenticationManager) {
    this.authStateHolderAtomicReference = authenticationManager.getAuthStateReference();
  }

  @NonNull
  public Single<Survey> getSurvey(@NonNull String surveyId, @Nullable DateTime dateTime) {
    // A null date picks the published survey version, while a non-null date asks for the survey at
    // that date. The holder is read when getSurvey() is invoked, not when the Single is
    // subscribed.
    if (dateTime != null) {
      return RxUtils.toBodySingle(authStateHolderAtomicReference.get().forConsentedUsersApi.getSurvey(surveyId, dateTime));
    }
    else {
      return RxUtils.toBodySingle(authStateHolderAtomicReference.get().forConsentedUsersApi.getPublishedSurveyVersion(surveyId));
    }
  }

}
