/*
 * Checks that the survey manager fetches a survey the local study server has published, once by
 * its creation time and once with no time. Each test starts with a signed-up, signed-in
 * participant, and the server is stopped afterwards.
 */
package org.callatra.bridge.android.manager;

import static org.junit.Assert.assertEquals;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.callatra.bridge.android.BridgeApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = BridgeApplication.class)
public class SurveyManagerTest {

  private StudyServerFixture fixture;

  @Before
  public void setUp() throws Exception {
    fixture = new StudyServerFixture();
    // Survey requests are made as this signed-in participant.
    fixture.signUpAndSignIn("participant@example.org");
  }

  @After
  public void tearDown() {
    fixture.stop();
  }

  @Test
  public void getSurveyByRevisionAndPublished() {
    // Publishing returns the creation time that identifies this revision.
    DateTime createdOn = fixture.server.publishSurvey("survey-guid", "background", "Background");
    SurveyManager surveys = fixture.provider.getSurveyManager();

    // Asking by guid and creation time fetches that revision.
    assertEquals("background",
        surveys.getSurvey("survey-guid", createdOn).toBlocking().value().getIdentifier());
    // A null creation time asks for the published version. Here it is the same survey, so the
    // identifier matches.
    assertEquals("background",
        surveys.getSurvey("survey-guid", null).toBlocking().value().getIdentifier());
  }
}
