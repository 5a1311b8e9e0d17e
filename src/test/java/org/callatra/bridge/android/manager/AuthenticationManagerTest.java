package org.callatra.bridge.android.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.callatra.bridge.android.BridgeApplication;
import org.callatra.bridge.rest.exceptions.BridgeServiceException;
import org.callatra.bridge.rest.exceptions.ConsentRequiredException;
import org.callatra.bridge.rest.exceptions.EntityNotFoundException;
import org.callatra.bridge.rest.model.ConsentStatus;
import org.callatra.bridge.rest.model.UserSessionInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = BridgeApplication.class)
public class AuthenticationManagerTest {

  private static final String EMAIL = "participant@example.org";

  private StudyServerFixture fixture;

  private AuthenticationManager auth;

  @Before
  public void setUp() throws Exception {
    fixture = new StudyServerFixture();
    auth = fixture.provider.getAuthenticationManager();
  }

  @After
  public void tearDown() {
    fixture.stop();
  }

  @Test
  public void signUpThenSignInByMailedLinkUploadsTheLocalConsent() {
    UserSessionInfo session = fixture.signUpAndSignIn(EMAIL);

    assertEquals("verifyEmail.html", fixture.lastLink(EMAIL).getLastPathSegment());
    assertEquals(EMAIL, session.getEmail());
    assertTrue(session.getCreatedOn().isBefore(DateTime.now().plusSeconds(1)));
    assertTrue(session.getConsentStatuses().get(StudyServerFixture.REQUIRED_CONSENT).isConsented());
    assertTrue(auth.isConsented());
    assertNull(fixture.provider.getConsentDao().getConsent(StudyServerFixture.REQUIRED_CONSENT));
    UserSessionInfo stored = fixture.provider.getAccountDao().getUserSessionInfo();
    assertEquals(EMAIL, stored.getEmail());
    assertTrue(session.getCreatedOn().isEqual(stored.getCreatedOn()));

    // a later sign-in asks for a new link
    auth.requestEmailSignIn(EMAIL).await();
    assertEquals("startSession.html", fixture.lastLink(EMAIL).getLastPathSegment());
    assertEquals(EMAIL, fixture.signInByLastLink(EMAIL).getEmail());
  }

  @Test
  public void wrongOrUsedTokenIsRefusedAndUnknownAccountIsNotFound() {
    fixture.signUpAndSignIn(EMAIL);
    try {
      fixture.signInByLastLink(EMAIL); // the token was used up
      fail();
    } catch (BridgeServiceException e) {
      assertEquals(401, e.getStatusCode());
    }
    auth.requestEmailSignIn(EMAIL).await();
    try {
      auth.signInViaEmailLink(EMAIL, "not-the-token").toBlocking().value();
      fail();
    } catch (BridgeServiceException e) {
      assertEquals(401, e.getStatusCode());
    }
    try {
      auth.requestEmailSignIn("nobody@example.org").await();
      fail();
    } catch (EntityNotFoundException e) {
      assertEquals("Account not found.", e.getMessage());
    }
  }

  @Test
  public void requiredConsentNotSignedAnywhereIsAskedForThenUploaded() {
    auth.signUp(EMAIL, null).await();
    ConsentRequiredException required = null;
    try {
      fixture.signInByLastLink(EMAIL);
    } catch (ConsentRequiredException e) {
      required = e;
    }
    assertNotNull(required);
    ConsentStatus status =
        required.getSession().getConsentStatuses().get(StudyServerFixture.REQUIRED_CONSENT);
    assertTrue(status.isRequired());
    assertFalse(status.isConsented());
    assertFalse(auth.isConsented());
    DateTime now = DateTime.now();
    try {
      fixture.provider.getActivityManager().getActivities(now, now.plusDays(1)).toBlocking().value();
      fail();
    } catch (ConsentRequiredException expected) {
      // study data waits for the consent
    }

    UserSessionInfo session = auth.uploadConsent(
        StudyServerFixture.REQUIRED_CONSENT, StudyServerFixture.signature()).toBlocking().value();

    assertTrue(session.getConsentStatuses().get(StudyServerFixture.REQUIRED_CONSENT).isConsented());
    assertTrue(auth.isConsented());
    assertFalse(fixture.provider.getActivityManager().getActivities(now, now.plusDays(1))
        .toBlocking().value().getItems().isEmpty());
  }

  @Test
  public void theSessionOutlivesARestartOfTheApp() {
    fixture.signUpAndSignIn(EMAIL);

    RuntimeEnvironment.getApplication().onCreate();
    BridgeManagerProvider restarted = BridgeManagerProvider.getInstance();
    restarted.getBridgeConfig().setBaseUrl(fixture.server.getBaseUrl());

    assertTrue(restarted != fixture.provider);
    assertTrue(restarted.getAuthenticationManager().isConsented());
    DateTime now = DateTime.now();
    assertFalse(restarted.getActivityManager().getActivities(now, now.plusDays(1))
        .toBlocking().value().getItems().isEmpty());
  }

  @Test
  public void signOutEndsTheSessionHereAndOnTheServer() throws Exception {
    fixture.signUpAndSignIn(EMAIL);
    AuthenticationManager.AuthStateHolder signedIn = auth.getAuthStateReference().get();

    auth.signOut().await();

    assertFalse(auth.isAuthenticated());
    assertNull(fixture.provider.getAccountDao().getUserSessionInfo());
    // the old session token is no longer accepted
    assertEquals(401, signedIn.forConsentedUsersApi.signOut().execute().code());
  }
}
