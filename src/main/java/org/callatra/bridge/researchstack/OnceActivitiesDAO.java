/*
 * An ActivityListDAO bound to its own preferences key, keeping its activities separate from other
 * stored lists.
 */
package org.callatra.bridge.researchstack;

import android.content.Context;

public class OnceActivitiesDAO extends ActivityListDAO {

    private static final String ONCE_ACTIVITIES_PREFS_KEY = "ONCE_ACTIVITIES_PREFS";

    protected OnceActivitiesDAO(Context context) {
        super(context, ONCE_ACTIVITIES_PREFS_KEY);
    }

}
