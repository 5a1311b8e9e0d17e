package org.callatra.research.bp.reminder;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import org.callatra.research.bp.BpMainActivity;
import org.callatra.research.bp.R;

/**
 * Receives the check-in reminder and insight alarms that BpReminderManager sets, and posts their
 * notification: the app's name over the alarm's text, opening the main screen with the alarm's
 * action (an insight week opens the insights tab). A reminder's alarm is one-shot, so the
 * reminders are set again for their next time.
 */
public class BpAlarmReceiver extends BroadcastReceiver {

    static final String CHANNEL_ID = "bp_reminders";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        int code = intent.getIntExtra(BpReminderManager.KEY_CODE, 0);
        Intent open = new Intent(context, BpMainActivity.class).setAction(intent.getAction());
        PendingIntent contentIntent = PendingIntent.getActivity(context, code, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationManager.notify(code, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(intent.getStringExtra(BpReminderManager.KEY_CONTENT))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build());

        for (BpReminderManager.Type type : BpReminderManager.Type.values()) {
            if (type.name().equals(intent.getAction())) {
                BpReminderManager.rescheduleReminders(context);
            }
        }
    }
}
