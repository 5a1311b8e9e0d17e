package org.callatra.bridge.android.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.callatra.bridge.android.BridgeApplication;
import org.callatra.bridge.android.util.ScheduledActivityUtil;
import org.callatra.bridge.rest.model.ScheduledActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = BridgeApplication.class)
public class ActivityManagerTest {

  private static final int ONE_TIME_ACTIVITIES = 24;

  private static final int DAILY_TASKS = 4;

  private StudyServerFixture fixture;

  private ActivityManager activities;

  @Before
  public void setUp() throws Exception {
    fixture = new StudyServerFixture();
    fixture.signUpAndSignIn("participant@example.org");
    activities = fixture.provider.getActivityManager();
  }

  @After
  public void tearDown() {
    fixture.stop();
  }

  private List<ScheduledActivity> get(DateTime start, DateTime end) {
    return activities.getActivities(start, end).toBlocking().value().getItems();
  }

  @Test
  public void activitiesForTodayAndForAWindow() {
    DateTime today = DateTime.now().withTimeAtStartOfDay();

    List<ScheduledActivity> todays = get(today, today.plusDays(1).minusMillis(1));
    assertEquals(ONE_TIME_ACTIVITIES + DAILY_TASKS, todays.size());
    int daily = 0;
    for (ScheduledActivity activity : todays) {
      if (activity.getExpiresOn() != null) {
        daily++;
        assertEquals(today, activity.getScheduledOn().withZone(today.getZone()));
      }
    }
    assertEquals(DAILY_TASKS, daily);

    assertEquals(ONE_TIME_ACTIVITIES + 7 * DAILY_TASKS, get(today, today.plusDays(7)).size());
    // the study's 21 days end the schedule
    assertEquals(ONE_TIME_ACTIVITIES + 21 * DAILY_TASKS, get(today, today.plusDays(30)).size());
  }

  @Test
  public void anUpdateIsReadBackAsSent() {
    DateTime today = DateTime.now().withTimeAtStartOfDay();
    ScheduledActivity morning = null;
    for (ScheduledActivity activity : get(today, today.plusDays(1))) {
      if ("Morning".equals(ScheduledActivityUtil.TO_TASK_IDENTIFIER.apply(activity))) {
        morning = activity;
      }
    }
    assertNull(morning.getFinishedOn());
    String clientData = "[{\"sleepQuality\":4.0,\"TaskSchemaRevision\":8}]";
    DateTime finished = DateTime.now();
    morning.setStartedOn(finished.minusMinutes(3));
    morning.setFinishedOn(finished);
    morning.setClientData(clientData);

    activities.updateActivities(Collections.singletonList(morning)).await();

    for (ScheduledActivity activity : get(today, today.plusDays(1))) {
      if (activity.getGuid().equals(morning.getGuid())) {
        assertEquals(clientData, activity.getClientData());
        assertTrue(finished.isEqual(activity.getFinishedOn()));
        assertEquals("Morning", activity.getActivity().getLabel());
        return;
      }
    }
    throw new AssertionError("updated activity not found");
  }
}
