/*
 * Tests the authentication manager against a study server started on a local port by the fixture.
 * One test checks that an unknown address fails with the server's own not-found message. The other
 * signs up and in, then reruns the application's onCreate to build a fresh manager graph. It
 * checks that the new graph still sees the user as consented and can fetch activities. The fixture
 * is created before and stopped after each test, so each test gets its own server.
 */
package org.callatra.bridge.android.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.callatra.bridge.rest.exceptions.EntityNotFoundException;

@RunWith(RobolectricTestRunner.class)
@Config(application = BridgeApplication.class)
public class AuthenticationManagerTest {

  private static final String EMAIL = "participant@example.org";

  private StudyServerFixture fixture;

  private AuthenticationManager auth;

  @Before
  public void setUp() throws Exception {
    fixture = new StudyServerFixture();
    // The manager comes from the provider the fixture already pointed at the local server.
    auth = fixture.provider.getAuthenticationManager();
  }

  @After
  public void tearDown() {
    fixture.stop();
  }

  @Test
  public void anUnknownAccountIsNotFoundWithTheServersMessage() {
    // BpDataProvider.isUnrecoverableAccountNotFoundError matches this exception and message
    try {
      // await makes the request's failure surface here as an exception.
      auth.requestEmailSignIn("nobody@example.org").await();
      // Reaching this line means the unknown address was accepted, which fails the test.
      fail();
    } catch (EntityNotFoundException e) {
      assertEquals("Account not found.", e.getMessage());
    }
  }

  @Test
  public void theSessionOutlivesARestartOfTheApp() {
    // After this the session is stored on the device.
    fixture.signUpAndSignIn(EMAIL);

    // Running onCreate again builds a new provider, standing in for an app restart within the same
    // process.
    RuntimeEnvironment.getApplication().onCreate();
    BridgeManagerProvider restarted = BridgeManagerProvider.getInstance();
    // The rebuilt graph reads its base URL from its own config, so it has to be pointed at the
    // local server again.
    restarted.getBridgeConfig().setBaseUrl(fixture.server.getBaseUrl());

    // Reference inequality proves the provider really was rebuilt, not reused.
    assertTrue(restarted != fixture.provider);
    // Consent is true only if the stored session was picked up by the new graph.
    assertTrue(restarted.getAuthenticationManager().isConsented());
    DateTime now = DateTime.now();
    // A one-day window starting now must contain scheduled activities for the restored session.
    assertFalse(restarted.getActivityManager().getActivities(now, now.plusDays(1))
        .toBlocking().value().getItems().isEmpty());
  }
}
