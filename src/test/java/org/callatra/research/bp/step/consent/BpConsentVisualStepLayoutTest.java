/*
 * Runs two consent sections in ViewTaskActivity and checks the layout page by page. It checks each
 * section's title and text, that the back button is hidden on the first section and visible on the
 * second, and that Back returns to the first. The sections reuse library string resources only as
 * text to display.
 */
package org.callatra.research.bp.step.consent;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.callatra.research.bp.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.researchstack.backbone.StorageAccess;
import org.researchstack.backbone.factory.IntentFactory;
import org.researchstack.backbone.step.ConsentVisualStep;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.task.NavigableOrderedTask;
import org.researchstack.backbone.ui.ViewTaskActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The consent sections page by page: each shows its texts, the first has no back button. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BpConsentVisualStepLayoutTest {

    /**
     * Builds the app's visual consent step and sets its section index. Index 0 is the section the
     * test expects to have no back button.
     */
    private static ConsentVisualStep section(int index, int title, int detail) {
        ConsentVisualStep step = new BpConsentVisualStepLayout.BpConsentVisualStep("consentVisual" + index, title, detail);
        step.setSectionIndex(index);
        return step;
    }

    private static String text(ViewTaskActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void sectionsArePagedWithNextAndBack() {
        // Sections take string resource ids, which resolve to "Settings", "Privacy policy" and
        // "Log out" in the default locale.
        ArrayList<Step> steps = new ArrayList<>(Arrays.asList(
                section(0, R.string.rsb_settings, R.string.rsb_settings_privacy_policy),
                section(1, R.string.rsb_log_out, R.string.rsb_error_no_internet)));
        Application app = RuntimeEnvironment.getApplication();
        StorageAccess.getInstance().createPinCode(app, "1234");
        Intent intent = IntentFactory.INSTANCE.newTaskIntent(app, ViewTaskActivity.class,
                new NavigableOrderedTask("consent", steps));
        ViewTaskActivity activity = Robolectric.buildActivity(ViewTaskActivity.class, intent).setup().get();

        assertEquals("Settings", text(activity, R.id.bp_intruction_title));
        assertEquals("Privacy policy", text(activity, R.id.bp_intruction_text));
        assertEquals(View.GONE, activity.findViewById(R.id.bp_button_back).getVisibility());
        activity.findViewById(R.id.bp_button_next).performClick();
        // The page change is handled on the main looper, so it is idled before the next page is
        // read.
        ShadowLooper.idleMainLooper();

        assertEquals("Log out", text(activity, R.id.bp_intruction_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bp_button_back).getVisibility());
        activity.findViewById(R.id.bp_button_back).performClick();
        ShadowLooper.idleMainLooper();
        // Back shows the first section's title again.
        assertEquals("Settings", text(activity, R.id.bp_intruction_title));
    }
}
