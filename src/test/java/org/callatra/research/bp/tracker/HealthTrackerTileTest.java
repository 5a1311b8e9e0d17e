/*
 * Checks the tile the tracker posts when it is subscribed and no user is signed in. Even with the
 * calibrated flag set, the broadcast shows no reading ("--/--") and the join label. Its button
 * intent opens BpOverviewActivity with start_on_demand_bp set.
 */
package org.callatra.research.bp.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.samsung.android.sdk.shealth.tracker.TrackerTileManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.callatra.bridge.researchstack.BpPrefs;
import org.callatra.research.bp.BpOverviewActivity;

/** The tile that Samsung Health's stand-in gets when it subscribes to the tracker. */
@RunWith(RobolectricTestRunner.class)
public class HealthTrackerTileTest {

    @Test
    public void signedOutTheTileShowsNoReadingAndOffersToJoin() {
        Application app = RuntimeEnvironment.getApplication();
        // The calibrated flag is set to show that it alone does not put a reading on the tile.
        BpPrefs.getInstance().setIsCalibrated(true);

        new HealthTrackerTile(app).onSubscribed(app, "tracker.bp");

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The tile is taken from the last broadcast sent after subscribing.
        Intent tile = sent.get(sent.size() - 1);
        assertEquals(TrackerTileManager.ACTION_TILE_POSTED, tile.getAction());
        assertEquals("bp_tracker_tile", tile.getStringExtra("tileId"));
        assertEquals("--/--", tile.getStringExtra("contentValue"));
        assertEquals(app.getString(org.callatra.research.bp.R.string.bp_tracker_tile_button_join),
                tile.getStringExtra("buttonText"));
        Intent button = tile.getParcelableExtra("buttonIntent");
        assertEquals(BpOverviewActivity.class.getName(), button.getComponent().getClassName());
        assertTrue(button.getBooleanExtra("start_on_demand_bp", false));
    }
}
