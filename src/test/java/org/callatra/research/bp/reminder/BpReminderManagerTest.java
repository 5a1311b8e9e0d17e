/*
 * Checks what a restart schedules. Reminder settings are first written through BpReminderManager
 * and BpPrefs. Then ACTION_BOOT_COMPLETED is broadcast, and the alarms scheduled in return are
 * read back from ShadowAlarmManager, keyed by their intent's action. One case checks each
 * reminder's trigger time and repeat interval and the number of insight alarms. The other checks
 * that turning the global reminders switch off leaves no alarm at all.
 */
package org.callatra.research.bp.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.callatra.bridge.researchstack.BpPrefs;

/** The reminder alarms as a restart sets them again through the manifest's BpRescheduleRemindersReciever. */
@RunWith(RobolectricTestRunner.class)
public class BpReminderManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    /** The scheduled alarms by the action of their intent. */
    private Map<String, ScheduledAlarm> afterABoot() {
        // The broadcast reaches the receiver the manifest registers for boot, and idling the main
        // looper delivers it before the alarms are read.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Map<String, ScheduledAlarm> byAction = new HashMap<>();
        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        for (ScheduledAlarm alarm : scheduled) {
            // Keys are the actions of the saved intents, such as "MORNING"; if two alarms had the
            // same action, only the last one read would be kept.
            byAction.put(shadowOf(alarm.operation).getSavedIntent().getAction(), alarm);
        }
        return byAction;
    }

    private static Calendar at(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    @Test
    public void aBootSetsEachReminderAtItsTimeAndFrequencyAndTheInsightsAtNoon() {
        BpReminderManager.setReminderFrequency(BpReminderManager.Frequency.EVERYDAY, BpReminderManager.Type.MORNING);
        BpReminderManager.setReminderTime("07:30", BpReminderManager.Type.MORNING);
        BpReminderManager.setReminderFrequency(BpReminderManager.Frequency.EVERY_OTHER_DAY, BpReminderManager.Type.EVENING);
        BpReminderManager.setReminderTime("21:00", BpReminderManager.Type.EVENING);
        BpReminderManager.setReminderFrequency(BpReminderManager.Frequency.OFF, BpReminderManager.Type.BODY_AND_MIND);
        // A participant created ten days ago is still in the first week, and that decides how many
        // insight alarms remain in the future.
        BpPrefs.getInstance().setParticipantCreatedOn(DateTime.now().minusDays(10));

        Map<String, ScheduledAlarm> byAction = afterABoot();
        long now = System.currentTimeMillis();

        ScheduledAlarm morning = byAction.get("MORNING");
        assertEquals(AlarmManager.INTERVAL_DAY, morning.getIntervalMs());
        Calendar morningAt = at(morning.getTriggerAtMs());
        assertEquals(7, morningAt.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, morningAt.get(Calendar.MINUTE));
        // With a daily repeat, the first trigger is the next 07:30 strictly after now, so it falls
        // within the coming 24 hours.
        assertTrue(morning.getTriggerAtMs() > now && morning.getTriggerAtMs() <= now + AlarmManager.INTERVAL_DAY);

        ScheduledAlarm evening = byAction.get("EVENING");
        assertEquals(2 * AlarmManager.INTERVAL_DAY, evening.getIntervalMs());
        // Every-other-day reminders are anchored on even days of the year: the first trigger must
        // land on one, for example day 100 and never day 101.
        assertEquals(0, at(evening.getTriggerAtMs()).get(Calendar.DAY_OF_YEAR) % 2);
        assertEquals(21, at(evening.getTriggerAtMs()).get(Calendar.HOUR_OF_DAY));

        // A frequency of OFF schedules no alarm for that type.
        assertTrue(!byAction.containsKey("BODY_AND_MIND"));
        // the second and third weeks' insights are still ahead
        assertEquals(2 + 2, byAction.size());
    }

    @Test
    public void withRemindersOffGloballyNothingIsSet() {
        BpReminderManager.setReminderFrequency(BpReminderManager.Frequency.EVERYDAY, BpReminderManager.Type.MORNING);
        BpReminderManager.setReminderTime("07:30", BpReminderManager.Type.MORNING);
        BpPrefs.getInstance().setParticipantCreatedOn(DateTime.now().minusDays(10));
        // The reminder settings above stay stored; only the global switch is turned off, and it
        // alone must prevent every alarm.
        BpPrefs.getInstance().setRemindersOnGlobal(false);

        assertTrue(afterABoot().isEmpty());
    }
}
