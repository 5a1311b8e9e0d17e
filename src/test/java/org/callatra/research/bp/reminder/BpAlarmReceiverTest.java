/*
 * Drives BpAlarmReceiver.onReceive directly with a morning reminder intent and checks its three
 * effects through Robolectric's shadows: a notification posted under the intent's code with the
 * intent's content text, a tap intent that opens BpMainActivity with the reminder type as its
 * action, and a further alarm left scheduled in AlarmManager.
 */
package org.callatra.research.bp.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.callatra.research.bp.BpMainActivity;

@RunWith(RobolectricTestRunner.class)
public class BpAlarmReceiverTest {

    @Test
    public void aReminderIsShownOpensTheMainScreenAndIsSetAgain() {
        Application app = RuntimeEnvironment.getApplication();
        // Stores the morning reminder as daily at 08:00 before the alarm arrives, so the reminder
        // manager holds a frequency and a time for the type named in the intent's action.
        BpReminderManager.setReminderFrequency(BpReminderManager.Frequency.EVERYDAY, BpReminderManager.Type.MORNING);
        BpReminderManager.setReminderTime("08:00", BpReminderManager.Type.MORNING);
        // The action is the reminder type's enum name. KEY_CODE carries 7, which is the id the
        // notification is looked up by below, and KEY_CONTENT carries the text the notification
        // must show.
        Intent alarm = new Intent(app, BpAlarmReceiver.class)
                .setAction(BpReminderManager.Type.MORNING.name())
                .putExtra(BpReminderManager.KEY_CODE, 7)
                .putExtra(BpReminderManager.KEY_CONTENT, "Time for your morning check-in");

        new BpAlarmReceiver().onReceive(app, alarm);

        // The shadow notification manager keeps posted notifications by id, so looking up 7 finds
        // the one posted under the intent's code.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(7);
        assertEquals("Time for your morning check-in", shadowOf(notification).getContentText());
        // The notification's pending intent is unwrapped to the Intent it was made from, to check
        // which screen it opens and that the action "MORNING" is passed on.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(BpMainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("MORNING", open.getAction());
        // An alarm still scheduled after onReceive shows the reminder was set again; the test
        // checks only that one exists, not when it fires.
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm());
    }
}
