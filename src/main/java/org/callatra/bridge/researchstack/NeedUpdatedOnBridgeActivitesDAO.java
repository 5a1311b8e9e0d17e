/*
 * Reuses ActivityListDAO storage under its own preferences key, keeping this list apart from other
 * stored activity lists.
 */
package org.callatra.bridge.researchstack;

import android.content.Context;

public class NeedUpdatedOnBridgeActivitesDAO extends ActivityListDAO {

    private static final String NEED_UPDATED_ACTIVITIES_PREFS_KEY = "NEED_UPDATED_ACTIVITIES";

    protected NeedUpdatedOnBridgeActivitesDAO(Context context) {
        super(context, NEED_UPDATED_ACTIVITIES_PREFS_KEY);
    }

}
