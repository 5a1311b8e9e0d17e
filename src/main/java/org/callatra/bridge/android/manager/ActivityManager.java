package org.callatra.bridge.android.manager;

import android.content.Context;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import org.joda.time.DateTime;
import org.callatra.bridge.android.di.BridgeStudyParticipantScope;
import org.callatra.bridge.android.util.retrofit.RxUtils;
import org.callatra.bridge.rest.model.ScheduledActivity;
import org.callatra.bridge.rest.model.ScheduledActivityList;

import rx.Completable;
import rx.Single;

/**
 * Reads the participant's schedule from the server and sends back what was done.
 */
@BridgeStudyParticipantScope
@AnyThread
public class ActivityManager {

  @NonNull
  private final AtomicReference<AuthenticationManager.AuthStateHolder> authStateHolderAtomicReference;

  @NonNull
  private final Context appContext;

  @Inject
  public ActivityManager(@NonNull AuthenticationManager authenticationManager,
      @NonNull Context appContext) {
    this.authStateHolderAtomicReference = authenticationManager.getAuthStateReference();
    this.appContext = appContext;
  }

  /**
   * The activities open at some time from start to end, and every one-time activity.
   */
  @NonNull
  public Single<ScheduledActivityList> getActivities(@NonNull DateTime start,
      @NonNull DateTime end) {
    return RxUtils.toBodySingle(
        authStateHolderAtomicReference.get().forConsentedUsersApi.getActivities(start, end));
  }

  /**
   * Sends each activity's startedOn, finishedOn and client data.
   */
  @NonNull
  public Completable updateActivities(@NonNull List<ScheduledActivity> scheduledActivities) {
    return RxUtils.toCompletable(authStateHolderAtomicReference.get().forConsentedUsersApi
        .updateActivities(scheduledActivities));
  }
}
