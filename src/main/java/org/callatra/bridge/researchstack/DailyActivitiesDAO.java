/*
 * Caches scheduled activities in SharedPreferences as JSON lists, one entry per calendar day,
 * keyed by day-of-year and year. cacheActivities writes whole days, getDailyActivityData reads a
 * run of days back and fills any missing day with an empty list, and updateActivity reads one day,
 * replaces one activity in it and writes the day back. The time of day never affects the key.
 */
package org.callatra.bridge.researchstack;

import android.content.Context;
import android.support.annotation.VisibleForTesting;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.callatra.bridge.android.manager.dao.SharedPreferencesJsonDAO;
import org.callatra.bridge.rest.model.ScheduledActivity;

public class DailyActivitiesDAO extends SharedPreferencesJsonDAO {

    private static final String LOG_TAG = DailyActivitiesDAO.class.getCanonicalName();

    protected static final String DAILY_ACTIVITIES_PREFS_KEY = "DAILY_ACTIVITIES_PREFS";

    /**
     * Captures the generic list type so the stored JSON can be turned back into a List of
     * ScheduledActivity.
     */
    protected static final TypeToken<List<ScheduledActivity>> ACTIVITY_LIST_TYPE
        = new TypeToken<List<ScheduledActivity>>() { };

    protected DailyActivitiesDAO(Context context) {
        super(context, DAILY_ACTIVITIES_PREFS_KEY);
    }

    public void clear() {
        // commit writes synchronously and clears every cached day in this preferences file.
        sharedPreferences.edit().clear().commit();
    }

    /**
     * Day-of-year 33 of year Y gives "33_Y". The fields are read in the DateTime's own time zone,
     * so one instant can map to different keys in different zones.
     */
    public static String getActivitiesKey(DateTime dateTime) {
        int dayOfYear = dateTime.get(DateTimeFieldType.dayOfYear());
        int year = dateTime.get(DateTimeFieldType.year());
        return String.valueOf(dayOfYear) + "_" + String.valueOf(year);
    }

    /**
     * Each entry overwrites the whole stored list for its day. Two keys on the same day share one
     * preference key, and the later one in the TreeMap's ascending order wins.
     */
    public void cacheActivities(TreeMap<DateTime, List<ScheduledActivity>> scheduleMap) {
        for(DateTime dateTime : scheduleMap.keySet()) {
            List<ScheduledActivity> activities = scheduleMap.get(dateTime);
            setValue(getActivitiesKey(dateTime), activities, ACTIVITY_LIST_TYPE);
        }
    }

    /**
     * Keys in the returned map are start-of-day times, and missing days become empty lists rather
     * than null. A numberOfDays of zero or less returns an empty map.
     */
    public TreeMap<DateTime, List<ScheduledActivity>> getDailyActivityData(DateTime startDate,
                                                                           int numberOfDays) {
        TreeMap<DateTime, List<ScheduledActivity>> scheduleMap = new TreeMap<>();

        DateTime day = new DateTime(startDate).withTimeAtStartOfDay();
        for (int i = 0; i < numberOfDays; i++) {
            List<ScheduledActivity> activities = getValue(getActivitiesKey(day), ACTIVITY_LIST_TYPE);

            if(activities == null) {
                activities = new ArrayList<>();
            }

            scheduleMap.put(day, activities);

            day = day.plusDays(1);
        }

        return scheduleMap;
    }

    /**
     * No start-of-day step is needed here because the key ignores the time of day. A numberOfDays
     * of zero or less returns true.
     */
    public boolean hasCachedData(DateTime startDate, int numberOfDays) {
        DateTime day = new DateTime(startDate);
        for (int i = 0; i < numberOfDays; i++) {
            if(!hasCachedKey(getActivitiesKey(day))) {
                return false;
            }
            day = day.plusDays(1);
        }
        return true;
    }

    /**
     * Moves a stored activity with the same guid to the end of its day's list, or simply appends
     * the activity if no guid matches. If several activities match, only the last one found is
     * removed.
     */
    public void updateActivity(ScheduledActivity scheduledActivity) {
        DateTime date = scheduledActivity.getScheduledOn();

        TreeMap<DateTime, List<ScheduledActivity>> scheduleMap = getDailyActivityData(date, 1);

        // With a day count of 1, the map holds exactly one entry, so next() cannot fail.
        Map.Entry<DateTime, List<ScheduledActivity>> mapEntry = scheduleMap.entrySet().iterator().next();
        DateTime searchDate = mapEntry.getKey();
        List<ScheduledActivity> activities = scheduleMap.get(searchDate);

        ScheduledActivity objToRemove = null;
        for(ScheduledActivity activity : activities) {
            if(activity.getGuid().equals(scheduledActivity.getGuid())) {
                objToRemove = activity;
            }
        }

        if(objToRemove != null) {
            activities.remove(objToRemove);
        }
        activities.add(scheduledActivity);

        scheduleMap.put(searchDate, activities);
        cacheActivities(scheduleMap);
    }

    @VisibleForTesting
    boolean hasCachedKey(String key) {
        return sharedPreferences.contains(key);
    }
}
