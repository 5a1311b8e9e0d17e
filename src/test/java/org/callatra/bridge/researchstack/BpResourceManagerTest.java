/*
 * Checks how resource names turn into asset paths by type, and how resources are looked up by
 * name. Each type code picks a folder and extension. Surveys nest under the JSON folder, PEM files
 * sit at the asset root, and an unknown name gives null.
 */
package org.callatra.bridge.researchstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BpResourceManagerTest {

    @Test
    public void resourcesResolveToTheirAssetPathsByType() {
        BpResourceManager manager = new BpResourceManager();

        // Type code 1 maps to the json folder and ".json", 0 to html, 2 to pdf and 3 to mp4.
        assertEquals("json/onboarding.json", manager.generatePath(1, "onboarding"));
        assertEquals("html/bp_consent.html", manager.generatePath(0, "bp_consent"));
        assertEquals("pdf/study_overview_consent_form.pdf", manager.generatePath(2, "study_overview_consent_form"));
        assertEquals("mp4/intro.mp4", manager.generatePath(3, "intro"));
        // Surveys share the ".json" extension but live one folder deeper, under json/survey.
        assertEquals("json/survey/night_1.json", manager.generatePath(BpResourceManager.SURVEY, "night_1"));
        // PEM resources get no folder, only the extension.
        assertEquals("key.pem", manager.generatePath(BpResourceManager.PEM, "key"));
        // Looking a name up returns a resource whose type tells which path rule applies.
        assertEquals(BpResourceManager.SURVEY, manager.getResource("night_1").getType());
        assertNull(manager.getResource("no_such_resource"));
    }
}
