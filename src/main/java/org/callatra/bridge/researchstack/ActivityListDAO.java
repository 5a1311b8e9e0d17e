package org.callatra.bridge.researchstack;

import android.content.Context;
import android.support.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.callatra.bridge.android.manager.dao.SharedPreferencesJsonDAO;
import org.callatra.bridge.rest.model.ScheduledActivity;

/**
 * One list of scheduled activities kept in its own preferences file. Activities are told apart by
 * their guid.
 */
public class ActivityListDAO extends SharedPreferencesJsonDAO {

    private static final String ACTIVITY_LIST_KEY = "ACTIVITY_LIST";

    private static final TypeToken<List<ScheduledActivity>> ACTIVITY_LIST_TYPE =
            new TypeToken<List<ScheduledActivity>>() { };

    protected ActivityListDAO(Context context, String prefsName) {
        super(context, prefsName);
    }

    /**
     * True when a list holding at least one activity is stored; an empty list counts as none, so
     * that it is loaded again.
     */
    public boolean hasActivityList() {
        List<ScheduledActivity> activities = getActivityList();
        return activities != null && !activities.isEmpty();
    }

    @Nullable
    public List<ScheduledActivity> getActivityList() {
        return getValue(ACTIVITY_LIST_KEY, ACTIVITY_LIST_TYPE);
    }

    public void cacheActivityList(List<ScheduledActivity> activities) {
        setValue(ACTIVITY_LIST_KEY, activities, ACTIVITY_LIST_TYPE);
    }

    /**
     * Replaces the stored activity with the same guid, or adds the activity.
     */
    public void updateActivity(ScheduledActivity activity) {
        List<ScheduledActivity> activities = withoutActivity(activity);
        activities.add(activity);
        cacheActivityList(activities);
    }

    public void removeActivity(ScheduledActivity activity) {
        cacheActivityList(withoutActivity(activity));
    }

    public void clear() {
        sharedPreferences.edit().clear().commit();
    }

    private List<ScheduledActivity> withoutActivity(ScheduledActivity activity) {
        List<ScheduledActivity> activities = new ArrayList<>();
        List<ScheduledActivity> stored = getActivityList();
        if (stored != null) {
            for (ScheduledActivity storedActivity : stored) {
                if (activity.getGuid() == null || !activity.getGuid().equals(storedActivity.getGuid())) {
                    activities.add(storedActivity);
                }
            }
        }
        return activities;
    }
}
