/*
 * Checks the activity cache kept by OnceActivitiesDAO. Caching an empty list counts as having no
 * list, an update replaces the entry with the same guid or adds a new one, removal matches on guid
 * alone, and clear drops the list.
 */
package org.callatra.bridge.researchstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.callatra.bridge.rest.RestUtils;
import org.callatra.bridge.rest.model.ScheduledActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OnceActivitiesDAOTest {

    /**
     * Builds a ScheduledActivity through RestUtils.GSON from JSON with only guid and clientData.
     * The values are pasted in unescaped, so they must contain no quotes, and a null clientData
     * becomes the JSON string "null".
     */
    private static ScheduledActivity activity(String guid, String clientData) {
        return RestUtils.GSON.fromJson("{\"guid\":\"" + guid + "\",\"clientData\":\"" + clientData + "\"}",
                ScheduledActivity.class);
    }

    @Test
    public void activitiesAreReplacedAndRemovedByGuidAndAnEmptyListIsNoList() {
        OnceActivitiesDAO dao = new OnceActivitiesDAO(RuntimeEnvironment.getApplication());
        assertFalse(dao.hasActivityList());
        dao.cacheActivityList(new ArrayList<>());
        assertFalse(dao.hasActivityList());

        dao.cacheActivityList(Collections.singletonList(activity("baseline", "old")));
        // This has the same guid as the cached entry, so the count stays at one; the "profile"
        // guid on the next line makes it two.
        dao.updateActivity(activity("baseline", "new"));
        dao.updateActivity(activity("profile", "p"));
        assertTrue(dao.hasActivityList());
        assertEquals(2, dao.getActivityList().size());
        assertEquals("new", dao.getActivityList().get(0).getClientData());

        // Only the guid matches the cached entry here; its clientData is the string "null", yet
        // the entry is still removed.
        dao.removeActivity(activity("baseline", null));
        assertEquals(1, dao.getActivityList().size());
        assertEquals("profile", dao.getActivityList().get(0).getGuid());

        dao.clear();
        assertFalse(dao.hasActivityList());
    }
}
