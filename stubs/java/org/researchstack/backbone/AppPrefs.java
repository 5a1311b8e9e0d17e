// Replaces ResearchStack's AppPrefs (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone;

import android.content.Context;
import android.content.SharedPreferences;

/** The task framework's own settings, kept in shared preferences. */
public class AppPrefs {
    private static final String KEY_TASK_REMINDER = "task_reminder_enabled";
    private static AppPrefs instance;

    private final SharedPreferences prefs;

    private AppPrefs(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
    }

    public static synchronized AppPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new AppPrefs(context);
        }
        return instance;
    }

    /** The instance made by {@link ResearchStack#init} or an earlier getInstance(Context). */
    public static AppPrefs getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AppPrefs.getInstance(Context) must be called first");
        }
        return instance;
    }

    public boolean isTaskReminderEnabled() {
        return prefs.getBoolean(KEY_TASK_REMINDER, false);
    }

    /** Records whether the participant allowed task reminders. */
    public void setTaskReminderComplete(boolean enabled) {
        prefs.edit().putBoolean(KEY_TASK_REMINDER, enabled).apply();
    }
}
