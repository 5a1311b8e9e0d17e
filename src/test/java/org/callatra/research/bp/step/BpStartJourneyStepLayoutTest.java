/*
 * Shows a BpStartJourneyStep with four intro pages inside a ViewTaskActivity and clicks through
 * it. The layout's view pager holds the pages, and the submit bar's Back and Next buttons move
 * through them. On the last page Next's label changes, and pressing it there finishes the task
 * with RESULT_OK.
 */
package org.callatra.research.bp.step;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.callatra.research.bp.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.researchstack.backbone.StorageAccess;
import org.researchstack.backbone.factory.IntentFactory;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.task.NavigableOrderedTask;
import org.researchstack.backbone.ui.ViewTaskActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The journey's four intro pages: Next pages through them, and on the last one starts the journey. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BpStartJourneyStepLayoutTest {

    @Test
    public void nextPagesThroughTheIntroAndThenStartsTheJourney() {
        List<Step> pages = new ArrayList<>();
        for (int i = 1; i <= 4; i++) {
            pages.add(new BpInstructionStep("intro" + i, "Page " + i, null));
        }
        Application app = RuntimeEnvironment.getApplication();
        StorageAccess.getInstance().createPinCode(app, "1234");
        Intent intent = IntentFactory.INSTANCE.newTaskIntent(app, ViewTaskActivity.class, new NavigableOrderedTask(
                "journey", Collections.<Step>singletonList(new BpStartJourneyStep("startJourney", pages))));
        ViewTaskActivity activity = Robolectric.buildActivity(ViewTaskActivity.class, intent).setup().get();
        BpStartJourneyStepLayout layout = (BpStartJourneyStepLayout) activity.getCurrentStepLayout();
        Button back = activity.findViewById(R.id.bp_submit_bar_back);
        Button next = activity.findViewById(R.id.bp_submit_bar_next);

        // Back starts disabled on the first page and is enabled once Next has moved on.
        assertFalse(back.isEnabled());
        // Three clicks on Next. After each one an idle lets the page change settle, and the
        // pager's current item matches the loop counter: 2, 3, then 4.
        for (int page = 2; page <= 4; page++) {
            next.performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(page, layout.viewPager.getCurrentItem());
        }
        assertTrue(back.isEnabled());
        assertEquals("Start my journey", next.getText().toString());
        assertFalse(activity.isFinishing());

        next.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
