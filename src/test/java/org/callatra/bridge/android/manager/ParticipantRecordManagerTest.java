package org.callatra.bridge.android.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.callatra.bridge.android.BridgeApplication;
import org.callatra.bridge.rest.model.StudyParticipant;
import org.callatra.bridge.rest.model.UserSessionInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = BridgeApplication.class)
public class ParticipantRecordManagerTest {

  private static final String EMAIL = "participant@example.org";

  private StudyServerFixture fixture;

  @Before
  public void setUp() throws Exception {
    fixture = new StudyServerFixture();
    fixture.signUpAndSignIn(EMAIL);
  }

  @After
  public void tearDown() {
    fixture.stop();
  }

  @Test
  public void participantUpdateComesBackInTheNextSession() {
    StudyParticipant participant = new StudyParticipant();
    participant.setFirstName("Pat");
    participant.setLastName("Doe");
    Map<String, String> attributes = new HashMap<>();
    attributes.put("sleepStudyOptIn", "true");
    attributes.put("interventionGroup", "breathing_a_b");
    participant.setAttributes(attributes);
    participant.setDataGroups(null);
    participant.setRoles(null);

    fixture.provider.getParticipantManager().updateParticipantRecord(participant).await();

    fixture.provider.getAuthenticationManager().requestEmailSignIn(EMAIL).await();
    UserSessionInfo session = fixture.signInByLastLink(EMAIL);
    assertEquals("Pat", session.getFirstName());
    assertEquals("Doe", session.getLastName());
    assertEquals(attributes, session.getAttributes());
  }

  @Test
  public void dataDownloadIsMailedForTheRange() {
    fixture.provider.getParticipantManager()
        .requestUserData(new LocalDate(2026, 1, 1), new LocalDate(2026, 1, 21)).await();

    List<String> mail = fixture.server.getMail(EMAIL);
    assertTrue(mail.get(mail.size() - 1).startsWith("Your study data from 2026-01-01 to 2026-01-21"));
  }
}
