package org.callatra.bridge.android.manager;

import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import org.callatra.bridge.android.BridgeConfig;
import org.callatra.bridge.android.di.BridgeStudyParticipantScope;
import org.callatra.bridge.android.manager.dao.AccountDAO;
import org.callatra.bridge.android.manager.dao.ConsentDAO;
import org.callatra.bridge.android.util.retrofit.RxUtils;
import org.callatra.bridge.rest.ApiClientProvider;
import org.callatra.bridge.rest.api.ForConsentedUsersApi;
import org.callatra.bridge.rest.api.PublicApi;
import org.callatra.bridge.rest.exceptions.ConsentRequiredException;
import org.callatra.bridge.rest.model.ConsentSignature;
import org.callatra.bridge.rest.model.ConsentStatus;
import org.callatra.bridge.rest.model.UserSessionInfo;

import rx.Completable;
import rx.Single;

/**
 * Signs the participant up, in (by the e-mailed link) and out, uploads consent signatures, and
 * keeps the session: in the AccountDAO across starts, and in the AuthStateHolder whose API client
 * carries the session token.
 */
@BridgeStudyParticipantScope
@AnyThread
public class AuthenticationManager {

  @NonNull
  private final BridgeConfig config;

  @NonNull
  private final ApiClientProvider apiClientProvider;

  @NonNull
  private final AccountDAO accountDAO;

  @NonNull
  private final ConsentDAO consentDAO;

  @NonNull
  private final PublicApi publicApi;

  @NonNull
  private final AtomicReference<AuthStateHolder> authStateReference;

  @Inject
  public AuthenticationManager(@NonNull BridgeConfig config,
      @NonNull ApiClientProvider apiClientProvider, @NonNull AccountDAO accountDao,
      @NonNull ConsentDAO consentDao) {
    this.config = config;
    this.apiClientProvider = apiClientProvider;
    this.accountDAO = accountDao;
    this.consentDAO = consentDao;
    this.publicApi = apiClientProvider.getClient(PublicApi.class);
    this.authStateReference = new AtomicReference<>(
        new AuthStateHolder(accountDao.getUserSessionInfo(), apiClientProvider));
  }

  @NonNull
  public AtomicReference<AuthStateHolder> getAuthStateReference() {
    return authStateReference;
  }

  /**
   * Creates the account. The password may be null: the participant then signs in by e-mail link.
   */
  @NonNull
  public Completable signUp(@NonNull String email, @Nullable String password) {
    return RxUtils.toCompletable(publicApi.signUp(body("email", email, "password", password)))
        .doOnCompleted(() -> accountDAO.setEmail(email));
  }

  /**
   * Asks the server to e-mail a sign-in link to the address.
   */
  @NonNull
  public Completable requestEmailSignIn(@NonNull String email) {
    return RxUtils.toCompletable(publicApi.requestEmailSignIn(body("email", email, null, null)))
        .doOnCompleted(() -> accountDAO.setEmail(email));
  }

  /**
   * Signs in with the e-mail and token of a sign-in link. When the server asks for a required
   * consent that was signed on this device, that signature is uploaded first; a required consent
   * that still has no signature ends in ConsentRequiredException, carrying the session.
   */
  @NonNull
  public Single<UserSessionInfo> signInViaEmailLink(@NonNull String email, @NonNull String token) {
    return RxUtils.toBodySingle(publicApi.signInViaEmail(body("email", email, "token", token)))
        .onErrorResumeNext(e -> e instanceof ConsentRequiredException
            ? uploadLocalConsents((ConsentRequiredException) e) : Single.error(e))
        .doOnSuccess(session -> {
          accountDAO.setEmail(email);
          setSession(session);
        });
  }

  /**
   * Signs the consent of the subpopulation on the server, keeping the signature on this device
   * until the server has it.
   */
  @NonNull
  public Single<UserSessionInfo> uploadConsent(@NonNull String subpopulationGuid,
      @NonNull ConsentSignature signature) {
    consentDAO.putConsent(subpopulationGuid, signature);
    return RxUtils.toBodySingle(authStateReference.get().forConsentedUsersApi
        .createConsentSignature(subpopulationGuid, signature))
        .doOnSuccess(session -> {
          consentDAO.putConsent(subpopulationGuid, null);
          setSession(session);
        });
  }

  /**
   * Ends the session on the server; the session on this device ends whatever the server answers.
   */
  @NonNull
  public Completable signOut() {
    return RxUtils.toCompletable(authStateReference.get().forConsentedUsersApi.signOut())
        .doOnTerminate(() -> setSession(null));
  }

  @Nullable
  public String getEmail() {
    return accountDAO.getEmail();
  }

  @Nullable
  public UserSessionInfo getUserSessionInfo() {
    return authStateReference.get().session;
  }

  public boolean isAuthenticated() {
    return getUserSessionInfo() != null;
  }

  /**
   * Signed in with every required consent signed.
   */
  public boolean isConsented() {
    UserSessionInfo session = getUserSessionInfo();
    return session != null && session.getConsentStatuses() != null
        && requiredUnsigned(session).isEmpty();
  }

  private Single<UserSessionInfo> uploadLocalConsents(ConsentRequiredException e) {
    setSession(e.getSession());
    List<String> unsigned = requiredUnsigned(e.getSession());
    Single<UserSessionInfo> result = Single.just(e.getSession());
    for (String guid : unsigned) {
      ConsentSignature signature = consentDAO.getConsent(guid);
      if (signature == null) {
        return Single.error(e);
      }
      result = result.flatMap(session -> uploadConsent(guid, signature));
    }
    return result;
  }

  private static List<String> requiredUnsigned(UserSessionInfo session) {
    List<String> unsigned = new ArrayList<>();
    if (session.getConsentStatuses() != null) {
      for (ConsentStatus status : session.getConsentStatuses().values()) {
        if (status.isRequired() && !status.isConsented()) {
          unsigned.add(status.getSubpopulationGuid());
        }
      }
    }
    return unsigned;
  }

  private void setSession(@Nullable UserSessionInfo session) {
    accountDAO.setUserSessionInfo(session);
    authStateReference.set(new AuthStateHolder(session, apiClientProvider));
  }

  private ImmutableMap<String, String> body(String key1, String value1, String key2,
      String value2) {
    ImmutableMap.Builder<String, String> body = ImmutableMap.builder();
    body.put("study", config.getStudyId()).put(key1, value1);
    if (key2 != null && value2 != null) {
      body.put(key2, value2);
    }
    return body.build();
  }

  /**
   * The session of the moment, with the API client that sends its token.
   */
  public static class AuthStateHolder {
    @Nullable
    public final UserSessionInfo session;

    @NonNull
    public final ForConsentedUsersApi forConsentedUsersApi;

    AuthStateHolder(@Nullable UserSessionInfo session,
        @NonNull ApiClientProvider apiClientProvider) {
      this.session = session;
      this.forConsentedUsersApi = apiClientProvider.getClient(ForConsentedUsersApi.class,
          session == null ? null : session.getSessionToken());
    }
  }
}
