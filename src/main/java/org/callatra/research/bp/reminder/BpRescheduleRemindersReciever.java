/*
 * Broadcast receiver that, for any intent it gets, logs the action and re-registers every reminder
 * and insight alarm through BpReminderManager.rescheduleReminders.
 */
package org.callatra.research.bp.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BpRescheduleRemindersReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(BpReminderManager.LOG_TAG, "Received reschedule intent with action: " + intent.getAction());
        BpReminderManager.rescheduleReminders(context);
    }
}
