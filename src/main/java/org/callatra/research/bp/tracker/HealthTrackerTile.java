/*
 * Publishes one tracker tile that shows the latest blood pressure reading and an action button, in
 * response to tracker lifecycle events. onCreate lazily builds the shared TrackerTileManager,
 * onSubscribed and onTileRequested route into updateTile, and the remaining callbacks only log.
 * updateTile reads calibration state and the latest measurement from BpPrefs and sign-in and
 * consent state from DataProvider, chooses a button label and display value, builds a TrackerTile
 * and posts it through the manager. If the manager could not be constructed, the tile is still
 * built but never posted.
 */
package org.callatra.research.bp.tracker;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;

import com.samsung.android.sdk.shealth.tracker.TrackerEventListener;
import com.samsung.android.sdk.shealth.tracker.TrackerTile;
import com.samsung.android.sdk.shealth.tracker.TrackerTileManager;

import java.util.Date;

import org.researchstack.backbone.DataProvider;
import org.callatra.bridge.researchstack.BpMeasurement;
import org.callatra.bridge.researchstack.BpPrefs;
import org.callatra.research.bp.BpOverviewActivity;
import org.callatra.research.bp.R;

public class HealthTrackerTile implements TrackerEventListener {
    /**
     * Fallback tile id, used on subscription (which supplies no id) and whenever a requested id is
     * null.
     */
    private static final String MY_TILE_ID = "bp_tracker_tile";
    private static final String LOG_TAG = "HealthTrackerTile";

    /**
     * Shared by every callback; stays null if construction threw IllegalArgumentException, and
     * updateTile then skips posting.
     */
    private TrackerTileManager mTrackerTileManager;


    /**
     * Leaves the manager null until onCreate creates it.
     */
    public HealthTrackerTile() {
    }

    public HealthTrackerTile(Context context) { // Initialize a TrackerTileManager object
        Log.d(LOG_TAG, "MyTracker()");
        if (mTrackerTileManager == null) {
            try {
                mTrackerTileManager = new TrackerTileManager(context);
            } catch (IllegalArgumentException e) {
                Log.d(LOG_TAG, "TrackerTileManager Constructor - IllegalArgumentException " + e.toString());
            }
        }
    }

    @Override
    public void onCreate(Context context, String trackerType) {
        Log.d(LOG_TAG, "onCreate(" + trackerType + ")");
        // Only the first successful onCreate creates a manager; later calls reuse it.
        if (mTrackerTileManager == null) {
            try {
                mTrackerTileManager = new TrackerTileManager(context);
            } catch (IllegalArgumentException e) {
                Log.d(LOG_TAG, "TrackerTileManager - IllegalArgumentException " + e.toString());
            }
        }
	}

    @Override
    public void onSubscribed(Context context, String trackerType) {
        Log.d(LOG_TAG, "onSubscribed(" + trackerType + ")");
		// Subscription carries no tile id, so the default id is posted.
		updateTile(context, trackerType, MY_TILE_ID);
    }

    @Override
    public void onUnsubscribed(Context context, String trackerType) {
        Log.d(LOG_TAG, "onUnsubscribed(" + trackerType + ")");
    }

    @Override
    public void onPaused(Context context, String trackerType) {
        Log.d(LOG_TAG, "onPaused(" + trackerType + ")");
    }

    @Override
    public void onTileRequested(Context context, String trackerType, String tileId) {
        Log.d(LOG_TAG, "onTileRequested(" + trackerType + ", " + tileId + ")");
		// tileId may be null here; updateTile substitutes MY_TILE_ID.
		updateTile(context, trackerType, tileId);
    }

    @Override
    public void onTileRemoved(Context context, String trackerType, String tileId) {
        Log.d(LOG_TAG, "onTileRemoved(" + trackerType + ", " + tileId + ")");
    }

    public void updateTile(Context context, String trackerType, String tileId) {
        Log.d(LOG_TAG, "updateTile(" + trackerType + ", " + tileId + ")");

        boolean isCalibrated = BpPrefs.getInstance().getIsCalibrated();
        // A user counts as joined only when both signed in and consented.
        boolean isJoined = false;
        if (DataProvider.getInstance().isSignedIn(context)
                && DataProvider.getInstance().isConsented()) {
            isJoined = true;
        }

        String buttonName = context.getString(R.string.bp_tracker_tile_button_measure);
        // Label priority is join, then calibrate, then measure; for example, signed in and
        // consented but not calibrated gives the calibrate label.
        if (false == isJoined) {
            buttonName = context.getString(R.string.bp_tracker_tile_button_join);
        } else if (false == isCalibrated) {
            buttonName = context.getString(R.string.bp_tracker_tile_button_calibrate);
        }

        BpMeasurement mostRecentBloodPressure = BpPrefs.getInstance().getMostRecentBloodPressure();
        String tileContentValue = "--/--";
        // The placeholder stays unless a measurement exists and the user is both calibrated and
        // joined, so a stored reading is hidden after sign-out.
        if (null != mostRecentBloodPressure && isCalibrated && isJoined) {
            tileContentValue = mostRecentBloodPressure.toHealthTileDisplayString();
        }

        if (null == tileId) {
            tileId = MY_TILE_ID;
        }

        try {
            // Tapping the tile body opens the overview plainly, while the button opens the same
            // activity with start_on_demand_bp set to true, whatever its label says.
            Intent i_normal = new Intent(context, BpOverviewActivity.class);
            Intent i_launch_on_demand = new Intent(context, BpOverviewActivity.class);
            i_launch_on_demand.putExtra("start_on_demand_bp", true);

            TrackerTile tile = new TrackerTile(context, trackerType, tileId, 2);
            // The date is the posting time, not the time of the measurement.
            tile.setTitle(R.string.bp_tracker_tile_title)
                    .setIcon(R.drawable.bp_tracker_icon_30x30)
                    .setContentValue(tileContentValue)
                    .setContentUnit("mmHg")
                    .setDate(new Date())
                    .setContentColor(Color.parseColor("#38B096"))
                    .setContentIntent(0, i_normal)
                    .setButtonIntent(buttonName, 0, i_launch_on_demand);

            if (mTrackerTileManager != null) {
                mTrackerTileManager.post(tile);
            }
        } catch (IllegalArgumentException e) {
            // Bad arguments or missing resources while building the tile are logged, and the tile
            // is not posted.
            Log.d(LOG_TAG, "MyTracker updateTile(" + trackerType + ", " + tileId + ") IllegalArgumentException " + e.toString());
        } catch (Resources.NotFoundException e) {
            Log.d(LOG_TAG, "MyTracker updateTile(" + trackerType + ", " + tileId + ") NotFoundException " + e.toString());
        }

    }
}
