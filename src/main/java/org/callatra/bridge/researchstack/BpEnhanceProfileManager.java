package org.callatra.bridge.researchstack;

import java.util.List;

import org.callatra.bridge.rest.model.ScheduledActivity;

/**
 * Holds the scheduled activities for profile enhancement, merged by guid across calls to
 * setActivityList.
 */
public class BpEnhanceProfileManager {
    public static final String ENHANCE_PROFILE_TASK_ID_PREFIX = "Enhance Profile";

    private List<ScheduledActivity> activityList;

    /** Returns a list of profile-enhancement activities. Initialize with setActivityList(). */
    public List<ScheduledActivity> getActivityList() {
        return activityList;
    }

    public boolean isInitialized() {
        return activityList != null && !activityList.isEmpty();
    }

    /** Sets or updates a list of profile-enhancement activities */
    public void setActivityList(List<ScheduledActivity> activityList) {
        // A null list is ignored and the current list stays as it was.
        if (activityList == null) {
            return;
        }

        // Here we will combine the listOfActivities with the one in the Variable
        // If the current list is empty, just assign the new list
        if (this.activityList == null || this.activityList.isEmpty()) {
            this.activityList = activityList;
        }
        // Otherwise replace existing activities with the same guid and add the new ones
        else {
            for (ScheduledActivity activity : activityList) {
                ScheduledActivity existing = BpDataProvider.activityWithGuid(this.activityList,
                        activity.getGuid());
                if (existing != null) {
                    // Dropping the entry with the same guid first keeps one entry per guid. The
                    // replacement goes to the end of the list.
                    this.activityList.remove(existing);
                }
                this.activityList.add(activity);

            }
        }
    }

    public float getCompletionPercent() {
        if (!isInitialized()) {
            return 0f;
        }

        int count = 0;
        for (ScheduledActivity activity : activityList) {
            if (activity.getFinishedOn() != null){
                count++;
            }
        }
        // This is a fraction from 0 to 1, not a percent. For example, 3 finished out of 4 gives
        // 0.75.
        return (float) count / activityList.size();
    }
}
