/*
 * Manages blood-pressure reminder settings and the local alarms that deliver them. Frequency, time
 * and a global on/off flag live in BpPrefs; setActivity fills unset prefs from a previous Bridge
 * TaskResult, and saveRemindersOnBridge turns the prefs back into a TaskResult, adds the screen
 * type, the check-in type and any recorded screen times, and completes the held ScheduledActivity.
 * rescheduleReminders cancels and re-registers one repeating AlarmManager alarm per Type, plus
 * one-shot insight alarms one to three weeks after participant creation, each as a broadcast to
 * BpAlarmReceiver. Screen start and end times are static, shared by all instances and cleared once
 * saved.
 */
package org.callatra.research.bp.reminder;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.utils.LogExt;
import org.researchstack.backbone.utils.StepResultHelper;
import org.callatra.bridge.researchstack.BpDataProvider;
import org.callatra.bridge.researchstack.BpPrefs;
import org.callatra.bridge.rest.model.ScheduledActivity;
import org.callatra.research.bp.BpInsightsFragment.InsightsState;
import org.callatra.research.bp.R;

public class BpReminderManager
{
    /**
     * Source-retention marker for String parameters meant to hold a SCREEN_TYPE_ constant; it
     * declares no allowed values, so nothing enforces that.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ScreenType {}
    public static final String SCREEN_TYPE_HOME = "home";
    public static final String SCREEN_TYPE_CHECK_IN = "check_in";
    public static final String SCREEN_TYPE_SETTINGS = "settings";

    /**
     * Source-retention marker for String parameters meant to hold a CHECK_IN_TYPE_ constant; like
     * ScreenType it lists no allowed values.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CheckInType {}
    public static final String CHECK_IN_TYPE_MORNING_CHECK_IN = "morning";
    public static final String CHECK_IN_TYPE_BODY_AND_MIND_CHECK_IN = "body_and_mind";
    public static final String CHECK_IN_TYPE_EVENING_CHECK_IN = "evening";

    /**
     * Intent extra keys under which both pendingIntent builders store the notification code, title
     * and body.
     */
    public static final String KEY_TITLE = "KEY_TITLE";
    public static final String KEY_CONTENT = "KEY_CONTENT";
    public static final String KEY_CODE = "KEY_CODE";

    /**
     * Used as PendingIntent request codes for the insight alarms, so they must stay distinct from
     * the reminder codes 2397 to 2399.
     */
    public static final int NOTIFICATION_REQUEST_CODE_INSIGHT_WEEK1     = 2401;
    public static final int NOTIFICATION_REQUEST_CODE_INSIGHT_WEEK2     = 2402;
    public static final int NOTIFICATION_REQUEST_CODE_INSIGHT_WEEK3     = 2403;

    /**
     * Each stored value is the text written to Bridge by createTaskResultFromPrefs and parsed back
     * by fromString.
     */
    public enum Frequency
    {
        OFF("off"),
        EVERYDAY("every_day"),
        EVERY_OTHER_DAY("every_other_day");

        private String value;

        Frequency(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }

        /**
         * Matches ignoring case and returns null on no match; a null text also yields null because
         * equalsIgnoreCase(null) is false.
         */
        public static Frequency fromString(String text) {
            for (Frequency b : Frequency.values()) {
                if (b.value.equalsIgnoreCase(text)) {
                    return b;
                }
            }
            return null;
        }
    }

    /**
     * The order of values() sets the order in which the loops below visit reminder types.
     */
    public enum Type
    {
        BODY_AND_MIND("body_and_mind"),
        MORNING("morning"),
        EVENING("evening");

        private String value;

        Type(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }

        /**
         * Case-insensitive lookup by stored value; returns null when nothing matches.
         */
        public static Type fromString(String text) {
            for (Type b : Type.values()) {
                if (b.value.equalsIgnoreCase(text)) {
                    return b;
                }
            }
            return null;
        }
    }

    /**
     * Each reminder PendingIntent is keyed by its type's code, so setting and cancelling a type
     * refer to the same alarm.
     */
    public static final int MORNING_REMINDER_REQUEST_CODE = 2398;
    public static final int BODY_AND_MIND_REMINDER_REQUEST_CODE = 2397;
    public static final int EVENING_REMINDER_REQUEST_CODE = 2399;

    /** Constant for an unassigned reminder screen start time **/
    private static final long REMINDER_SCREEN_START_TIME_UNASSIGNED = -1;

    /**
     * Package-private so BpRescheduleRemindersReciever can log under the same tag.
     */
    static final String LOG_TAG = BpReminderManager.class.getCanonicalName();

    /**
     * Null until setActivity runs; saveRemindersOnBridge refuses to save while it is null.
     */
    private ScheduledActivity reminderActivity;

    /**
     * Static so a screen can stamp times without holding this manager; -1 means not recorded, and
     * saveRemindersOnBridge resets both to -1 after writing them.
     */
    private static long reminderScreenStartTime = REMINDER_SCREEN_START_TIME_UNASSIGNED;
    private static long reminderScreenEndTime = REMINDER_SCREEN_START_TIME_UNASSIGNED;

    public ScheduledActivity getReminderActivity()
    {
        return reminderActivity;
    }

    public boolean isInitialized() {
        return reminderActivity != null;
    }

    /**
     * The activity is stored before prefs are synced; a null previousResult leaves prefs
     * untouched.
     */
    public void setActivity(ScheduledActivity activity, TaskResult previousResult) {
        reminderActivity = activity;

        syncPrefsWithTaskResult(previousResult);
    }

    /**
     * Wall-clock milliseconds; a later call overwrites an earlier one, so only the latest start
     * before a save is reported.
     */
    public static void setReminderScreenStartTime()
    {
        reminderScreenStartTime = System.currentTimeMillis();
    }


    public static void setReminderScreenEndTime()
    {
        reminderScreenEndTime = System.currentTimeMillis();
    }

    /**
     * The step results from prefs come first; the extra results are then added under fixed
     * identifiers, and any same-named step is replaced.
     */
    public void saveRemindersOnBridge(Activity activity, @ScreenType String screenType, @CheckInType String checkInType)
    {
        if (!isInitialized())
        {
            LogExt.e(BpReminderManager.class, "Error: trying to save reminders before reminder manager is " +
                    "initialized");
            return;
        }

        TaskResult taskResult = createTaskResultFromPrefs();
        // Used only for the debug log below.
        String tostring = taskResult.toString();

        LogExt.d(BpReminderManager.class, "Attempting to save task result on bridge " + tostring);

        StepResult previousScreenResult = new StepResult<>(new Step("screen_type"));
        previousScreenResult.setResult(screenType);
        taskResult.setStepResultForStepIdentifier("screen_type", previousScreenResult);

        StepResult checkInResult = new StepResult<>(new Step("check_in_type"));
        checkInResult.setResult(checkInType);
        taskResult.setStepResultForStepIdentifier("check_in_type", checkInResult);

        // Written only if a screen recorded a start; resetting afterwards stops a later save from
        // resending a stale time.
        if (reminderScreenStartTime != REMINDER_SCREEN_START_TIME_UNASSIGNED)
        {
            StepResult reminderScreenStartTimeResult = new StepResult<>(new Step("screen_start_time"));
            reminderScreenStartTimeResult.setResult(reminderScreenStartTime);
            taskResult.setStepResultForStepIdentifier("screen_start_time", reminderScreenStartTimeResult);

            reminderScreenStartTime = REMINDER_SCREEN_START_TIME_UNASSIGNED;
        }

        // The end time is checked against the same -1 sentinel that the start time uses.
        if (reminderScreenEndTime != REMINDER_SCREEN_START_TIME_UNASSIGNED)
        {
            StepResult notNowResult = new StepResult<>(new Step("screen_end_time"));
            notNowResult.setResult(reminderScreenEndTime);
            taskResult.setStepResultForStepIdentifier("screen_end_time", notNowResult);

            reminderScreenEndTime = REMINDER_SCREEN_START_TIME_UNASSIGNED;
        }

        // BpDataProvider receives the result together with the held ScheduledActivity to complete
        // it.
        BpDataProvider.getInstance().completeActivity(activity, taskResult, reminderActivity);
    }

    /**
     * Exact, case-sensitive title match: "Body and Mind" gives "body_and_mind" and "Night" gives
     * "evening". Any other title, including null or "morning", falls back to "morning".
     */
    public static String getCheckInType(String reminderTitle)
    {
        String checkInType = CHECK_IN_TYPE_MORNING_CHECK_IN;
        if ("Morning".equals(reminderTitle))
        {
            checkInType = CHECK_IN_TYPE_MORNING_CHECK_IN;
        }
        else if ("Body and Mind".equals(reminderTitle))
        {
            checkInType = CHECK_IN_TYPE_BODY_AND_MIND_CHECK_IN;
        }
        else if ("Night".equals(reminderTitle))
        {
            checkInType = CHECK_IN_TYPE_EVENING_CHECK_IN;
        }

        return checkInType;
    }

    ///////////////////////////////
    // Helpers for saving global, frequency, and time configuration values
    ///////////////////////////////
    public void setReminderOnGlobal(boolean on) {
        // Writes only the preference; alarms change only when rescheduleReminders or
        // scheduleInsightNotifications runs afterwards.
        BpPrefs.getInstance().setRemindersOnGlobal(on);
    }

    public static void setReminderFrequency(Frequency frequency, Type type) {
        // Only stores the value; the alarm for this type is untouched until setReminders runs.
        BpPrefs.getInstance().setReminderFrequency(frequency, type);
    }

    public static Frequency getReminderFrequency(Type type) {
        return BpPrefs.getInstance().getReminderFrequency(type);
    }

    public static void setReminderTime(String time, Type type) {
        // The stored text is later parsed by getHour and getMinute, for example "7:30 PM".
        BpPrefs.getInstance().setReminderTime(time, type);
    }

    public static String getReminderTime(Type type) {
        return BpPrefs.getInstance().getReminderTime(type);
    }

    ///////////////////////////////
    // Local alarm manager code for reminders
    ///////////////////////////////

    public static void rescheduleReminders(Context context) {
        // Every Type is rescheduled, including ones now off, so each stale alarm is cancelled.
        Type[] reminderTypes = Type.values();
        for (Type type : reminderTypes) {
            setReminders(context, type);
        }
        // The participant creation date anchors the insight alarms; if it is null,
        // scheduleInsightNotifications only cancels them.
        DateTime endDate = BpDataProvider.getInstance().getParticipantCreatedOn();
        scheduleInsightNotifications(context, endDate);
    }

    private static void setReminders(Context context, Type type) {
        // cancelAllReminders disables BpAlarmReceiver, so the enable call must follow it. The
        // receiver then stays enabled even when this method returns early.
        cancelAllReminders(context, type);
        enableReceiver(context, true);

        // A null frequency counts as OFF.
        Frequency frequency = BpPrefs.getInstance().getReminderFrequency(type);

        Log.d(LOG_TAG, "Setting reminder for: " + type.name());

        // No need to proceed if the frequency is off
        if (frequency == null || frequency == Frequency.OFF)
        {
            String typeString = String.valueOf(type);
            LogExt.d(BpReminderManager.class, "Not scheduling reminders for reminder type " + typeString + " " +
                    "because the frequency is off.");
            return;
        }

        // The global switch overrides any per-type frequency.
        if (BpPrefs.getInstance().getRemindersOnGlobal() == false) {
            String typeString = String.valueOf(type);
            LogExt.d(BpReminderManager.class, "Not scheduling reminders for reminder type " + typeString + " " +
                    "all reminders are turned off.");
            return;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // getSystemService can return null, and setting an alarm would then fail.
        if (alarmManager == null) {
            Log.e(LOG_TAG, "AlarmManager is null! Can't schedule alarms");
            return;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        // Init hour/minute values
        String time = BpPrefs.getInstance().getReminderTime(type);
        // An unreadable or missing time falls back to 17:00 through the parsers' defaults.
        int hour = getHour(time);
        int minute = getMinute(time);

        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);

        long alarmIntervalMillis = AlarmManager.INTERVAL_DAY;

        // Every value other than EVERYDAY gives two days; OFF and null have already returned, so
        // that means EVERY_OTHER_DAY.
        if (frequency == Frequency.EVERYDAY) {
            alarmIntervalMillis = AlarmManager.INTERVAL_DAY;
        } else {
            alarmIntervalMillis = AlarmManager.INTERVAL_DAY * 2;
        }

        // If frequency is every-other-day and today is odd-numbered, will trigger on tomorrow
        if (alarmIntervalMillis == AlarmManager.INTERVAL_DAY * 2)
        {
            // odd day of year
            if (calendar.get(Calendar.DAY_OF_YEAR) % 2 != 0)
            {
                // Every-other-day alarms start on an even day of the year. For example, on day 45
                // the alarm moves to day 46 at the set time, whether or not today's time has
                // passed. Calendar's default leniency carries a day past the year's end into the
                // next year.
                calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + 1);
            }
            // even day of year, alarm time is before now, so set for 2 days from now
            else if (calendar.getTime().before(new Date()))
            {
                // An even day whose time has already passed jumps to the next even day; for
                // example, day 46 at 09:00 viewed at 10:00 becomes day 48.
                calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + 2);
            }
        }
        // Alarm time already passed today, set for tomorrow
        else if (calendar.getTime().before(new Date()))
        {
            // Daily alarm whose time has passed: an 08:00 reminder set at 09:15 first fires
            // tomorrow at 08:00.
            calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + 1);
        }

        String scheduledTimeString = calendar.getTime().toString();
        String typeString = String.valueOf(type);
        LogExt.d(BpReminderManager.class, "Setting reminder for scheduled date: \n" +
                "at reminder time " + scheduledTimeString + " for type: " + typeString + "\n");

        // Built with the same code, action and data as in cancelAllReminders, so a later cancel
        // finds this alarm.
        PendingIntent pendingIntent = pendingIntent(context, type);
        // RTC_WAKEUP runs on wall-clock time and wakes the device; repeats come at the chosen
        // interval after the first trigger.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntervalMillis,
                pendingIntent);
    }

    public static void scheduleInsightNotifications(Context context, DateTime consentCreatedOn) {
        // Cancelling first means that turning reminders off, or passing a null date, removes any
        // pending insight alarms.
        cancelInsightReminders(context);

        if (!BpPrefs.getInstance().getRemindersOnGlobal() || (consentCreatedOn == null)) {
            LogExt.d(BpReminderManager.class, "Not scheduling insight notifications, " +
                    "because all notifications have " +
                    "been turned off.");
            return;
        } else {
            LogExt.d(BpReminderManager.class, "Scheduling insight notifications");
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager == null) {
            return;
        }

        // Schedule a notification for all future states
        InsightsState[] states = {
                InsightsState.WEEK1,
                InsightsState.WEEK2,
                InsightsState.WEEK3
        };
        // DONE is left out because its pendingIntent throws; states whose time has already passed
        // come back as null and are skipped.
        for (InsightsState state : states) {
            DateTime notificationTime =
                    getNotificationTime(consentCreatedOn, state);
            if (notificationTime != null) {
                String insightString = state.name();
                String tostring = notificationTime.toString();
                LogExt.d(BpReminderManager.class, "Scheduling insight " + insightString +
                        " at " + tostring);

                PendingIntent pendingIntent = pendingIntent(context, state);
                // One-shot alarms: each insight fires once and does not repeat.
                alarmManager.set(AlarmManager.RTC_WAKEUP, notificationTime.getMillis(), pendingIntent);
            }
        }
    }

    /**
     * Adds 1, 2 or 3 weeks, then moves to noon. After 12:59 it moves to noon the next day; through
     * 12:59 it stays on the same day. Example: created Mon 15:30, WEEK2 gives Mon two weeks later,
     * hour 15 is past 12, so Tue 12:00:00.000. A time already in the past yields null. The hours
     * are those of consentCreatedOn's zone.
     */
    private static DateTime getNotificationTime(DateTime consentCreatedOn, InsightsState state) {
        if (state == InsightsState.DONE) {
            return null;
        }

        // WEEK2 adds 2 weeks and WEEK3 adds 3; WEEK1 and any other state add 1.
        int plusWeeks = state == InsightsState.WEEK2 ? 2 :
                state == InsightsState.WEEK3 ? 3 : 1;
        DateTime notificationTime = consentCreatedOn.plusWeeks(plusWeeks);

        if (notificationTime.getHourOfDay() > 12) {
            notificationTime = notificationTime.plusDays(1);
        }

        notificationTime = notificationTime.withHourOfDay(12).withMinuteOfHour(0)
                .withSecondOfMinute(0).withMillisOfSecond(0);

        if (notificationTime.isBefore(DateTime.now())) {
            return null;
        }

        return notificationTime;
    }

    /**
     * The enabled state is persisted by PackageManager; DONT_KILL_APP keeps the app's process
     * running when the state changes.
     */
    private static void enableReceiver(Context context, boolean shouldEnable) {
        int componentEnabledSetting = shouldEnable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        ComponentName receiver = new ComponentName(context, BpAlarmReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver, componentEnabledSetting, PackageManager.DONT_KILL_APP);
    }

    public static void cancelAllReminders(Context context, Type type) {
        // This disables the whole BpAlarmReceiver component, which also receives insight alarms;
        // setReminders turns it back on right after.
        enableReceiver(context, false);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A freshly built PendingIntent matches the scheduled one through the same request code,
        // action, data and component; extras are ignored in that match.
        PendingIntent pendingIntent = pendingIntent(context, type);

        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
            // Cancelling the PendingIntent itself also voids the token, not just the alarm.
            pendingIntent.cancel();
        }
    }

    public static void cancelInsightReminders(Context context) {
        LogExt.d(BpReminderManager.class, "Cancelling insight notifications");

        // A null context leaves nothing to cancel with, so it returns quietly.
        if (context == null) {
            return;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager == null) {
            return;
        }

        // The same three states as in scheduleInsightNotifications, so every alarm that can be
        // scheduled gets cancelled.
        InsightsState[] states = {
                InsightsState.WEEK1,
                InsightsState.WEEK2,
                InsightsState.WEEK3
        };

        for (InsightsState state : states) {
            PendingIntent pendingIntent = pendingIntent(context, state);

            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    private static PendingIntent pendingIntent(Context context, Type type) {
        // The title is always the app name; only the body and the request code depend on the type.
        String title = context.getResources().getString(R.string.app_name);
        String body = null;
        int code = 0;

        switch (type) {
            case BODY_AND_MIND:
                code = BODY_AND_MIND_REMINDER_REQUEST_CODE;
                body = context.getResources().getString(R.string.bp_reminder_body_and_mind);
                break;
            case MORNING:
                code = MORNING_REMINDER_REQUEST_CODE;
                body = context.getResources().getString(R.string.bp_reminder_morning);
                break;
            case EVENING:
                code = EVENING_REMINDER_REQUEST_CODE;
                body = context.getResources().getString(R.string.bp_reminder_evening);
                break;
        }

        Intent intent = new Intent(context, BpAlarmReceiver.class);
        // The type name serves as both action and data, so intents for different types never match
        // each other.
        intent.setAction(type.name());

        intent.putExtra(KEY_CODE, code);
        intent.putExtra(KEY_TITLE, title);
        intent.putExtra(KEY_CONTENT, body);
        intent.setData(Uri.parse(type.name())); // pending intent for each param unique

        // The request code is the type's constant, so each type keeps its own PendingIntent slot.
        return PendingIntent.getBroadcast(context, code, intent, PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * Mirrors the Type version for insights; callers pass only WEEK1 to WEEK3, because DONE
     * throws.
     */
    private static PendingIntent pendingIntent(Context context, InsightsState state) {
        String title = context.getResources().getString(R.string.app_name);
        String body = null;
        int code = 0;

        switch (state) {
            case WEEK1:
                code = NOTIFICATION_REQUEST_CODE_INSIGHT_WEEK1;
                body = context.getResources().getString(R.string.bp_notification_insight_week_1);
                break;
            case WEEK2:
                code = NOTIFICATION_REQUEST_CODE_INSIGHT_WEEK2;
                body = context.getResources().getString(R.string.bp_notification_insight_week_2);
                break;
            case WEEK3:
                code = NOTIFICATION_REQUEST_CODE_INSIGHT_WEEK3;
                body = context.getResources().getString(R.string.bp_notification_insight_week_3);
                break;
            case DONE:
                throw new IllegalStateException("This method does not work with this insight state");
        }

        Intent intent = new Intent(context, BpAlarmReceiver.class);
        // The state name serves as both action and data, which keeps the three insight intents
        // distinct.
        intent.setAction(state.name());

        intent.putExtra(KEY_CODE, code);
        intent.putExtra(KEY_TITLE, title);
        intent.putExtra(KEY_CONTENT, body);
        intent.setData(Uri.parse(state.name())); // pending intent for each param unique

        return PendingIntent.getBroadcast(context, code, intent, PendingIntent.FLAG_ONE_SHOT);
    }
    /**
     * Fallback hour (17:00) when the time text cannot be parsed.
     */
    private static final int DEFAULT_HOUR = 17;
    /**
     * Reads the digits before the first colon, adds 12 when "pm" appears except at 12, and maps 12
     * with "am" to 0. Examples: "7:30 PM" gives 19, "12:15 am" gives 0, "14:00" gives 14. Null
     * text, or text with no colon (substring end -1), throws and gives 17.
     */
    private static int getHour(String timeOfDay) {
        int hour;

        try {
            hour = Integer.parseInt(timeOfDay.substring(0, timeOfDay.indexOf(":")));
            boolean isPM = timeOfDay.toLowerCase().contains("pm");

            if (hour != 12 && isPM) {   // 12 pm = 12, not 24
                hour += 12;
            } else if (hour == 12 && !isPM && timeOfDay.toLowerCase().contains("am")) {   // 12 am = 0
                hour = 0;
            }
        } catch (Exception e) {
            // Default to 5pm
            hour = DEFAULT_HOUR;
        }
        return hour;
    }

    /**
     * Fallback minute when the minute text cannot be parsed.
     */
    private static final int DEFAULT_MINUTE = 0;
    /**
     * Parses the two characters after the first colon: "7:30 PM" gives 30. "7:5 PM" reads "5 ",
     * which fails and gives 0. Null text throws and gives 0. With no colon the start is 0, so
     * "1730" reads "17".
     */
    private static int getMinute(String timeOfDay) {
        int minute;
        try {
            int minuteStart = timeOfDay.indexOf(":") + 1;
            minute = Integer.parseInt(timeOfDay.substring(minuteStart, minuteStart + 2));
        } catch (Exception e) {
            minute = DEFAULT_MINUTE;
        }

        return minute;
    }


    ///////////////////////////////
    // CONVENIENCE METHODS FOR READ/WRITE FOR BACKING STORE
    ///////////////////////////////
    protected TaskResult createTaskResultFromPrefs() {

        // Start and end dates are both "now"; the result only carries the current settings.
        TaskResult taskResult = new TaskResult("Reminders");
        taskResult.setStartDate(new Date());
        taskResult.setEndDate(new Date());

        Type[] reminderTypes = Type.values();
        for (Type type : reminderTypes) {
            // Write the frequency storage item (off, everyday, every other)
            String frequencyKey = BpPrefs.getInstance().getFrequencyKeyForReminderType(type);
            Frequency frequency = BpPrefs.getInstance().getReminderFrequency(type);
            // A null frequency is left out entirely rather than written as "off".
            if (frequency != null) {
                String frequencyVal = frequency.value();
                if (frequencyVal != null) {
                    StepResult<String> stepResult = new StepResult<>(new Step(frequencyKey));
                    stepResult.setResult(frequencyVal);
                    taskResult.setStepResultForStepIdentifier(frequencyKey, stepResult);
                }
            }

            // Write the time storage item for the reminder type
            String timeKey = BpPrefs.getInstance().getTimeKeyForReminderType(type);
            // The time is written even when it is null.
            String timeValue = BpPrefs.getInstance().getReminderTime(type);
            StepResult<String> stepResult = new StepResult<>(new Step(timeKey));
            stepResult.setResult(timeValue);
            taskResult.setStepResultForStepIdentifier(timeKey, stepResult);
        }

        // Write the global notifications on/off setting
        StepResult<Boolean> stepResult = new StepResult<>(new Step("reminder_notifications_global"));
        stepResult.setResult(BpPrefs.getInstance().getRemindersOnGlobal());
        taskResult.setStepResultForStepIdentifier("reminder_notifications_global", stepResult);

        return taskResult;
    }

    // Fills in prefs that are still unset with the values stored on Bridge
    protected void syncPrefsWithTaskResult(TaskResult taskResult) {
        // Don't have data from bridge, so don't update prefs
        if (taskResult == null) {
            // Without Bridge data the prefs stay as they are.
            return;
        }

        Type[] reminderTypes = Type.values();
        for (Type type : reminderTypes) {
            // Write the frequency storage item (off, everyday, every other)
            Frequency currentFrequency = BpPrefs.getInstance().getReminderFrequency(type);
            // Bridge values fill only unset prefs; local values always win. An unrecognized stored
            // frequency leaves the pref unset.
            if (currentFrequency == null) {
                String frequencyKey = BpPrefs.getInstance().getFrequencyKeyForReminderType(type);
                String frequencyVal = StepResultHelper.findStringResult(taskResult, frequencyKey);
                Frequency frequency = Frequency.fromString(frequencyVal);
                if (frequency != null) {
                    String typeString = String.valueOf(type);
                    LogExt.d(BpReminderManager.class, "Bridge value of " + typeString +
                            " frequency is more accurate than prefs");
                    BpPrefs.getInstance().setReminderFrequency(frequency, type);
                }
            }

            // The null-default getter is used so that only a truly unset time triggers the fill.
            String timeReminder = BpPrefs.getInstance().getReminderTimeWithNullDefault(type);
            if (timeReminder == null) {
                String timeKey = BpPrefs.getInstance().getTimeKeyForReminderType(type);
                String timeValue = StepResultHelper.findStringResult(taskResult, timeKey);

                if (timeValue != null) {
                    String typeString = String.valueOf(type);
                    LogExt.d(BpReminderManager.class, "Bridge value of " + typeString +
                            " time is more accurate than prefs");
                    BpPrefs.getInstance().setReminderTime(timeValue, type);
                }
            }
        }

        // Try to get a global setting
        if (BpPrefs.getInstance().hasRemindersOnGlobal() == false) {
            Boolean reminderNotificationsOnGlobal = StepResultHelper.findBooleanResult("reminder_notifications_global", taskResult);
            if (reminderNotificationsOnGlobal != null) {
                String reminderString = String.valueOf(reminderNotificationsOnGlobal);
                LogExt.d(BpReminderManager.class, "Bridge value of reminder_notifications_global" +
                        " = " + reminderString + " is more accurate than prefs");
                BpPrefs.getInstance().setRemindersOnGlobal(reminderNotificationsOnGlobal);
            }
        }
    }
}
