// Stand-in for the Samsung Health tracker SDK's TrackerTile, which no registry serves: the tile
// content tracker.HealthTrackerTile builds, checked as it is set (ids given, resources present).
package com.samsung.android.sdk.shealth.tracker;

import android.content.Context;
import android.content.Intent;

import java.util.Date;

/**
 * Setters store their values in package-private fields that TrackerTileManager.post reads, and
 * each returns the tile for chaining; setTitle resolves its string at once, and setIcon looks up
 * the id's name only so that a missing resource throws there.
 */
public class TrackerTile {
    final Context context;
    final String trackerId;
    final String tileId;
    final int template;
    String title;
    int icon;
    String contentValue;
    String contentUnit;
    Date date;
    int contentColor;
    Intent contentIntent;
    String buttonText;
    Intent buttonIntent;

    public TrackerTile(Context context, String trackerId, String tileId, int template) {
        if (context == null || trackerId == null || tileId == null) {
            throw new IllegalArgumentException("context, tracker id and tile id are required");
        }
        this.context = context;
        this.trackerId = trackerId;
        this.tileId = tileId;
        this.template = template;
    }

    public TrackerTile setTitle(int resId) {
        title = context.getString(resId);
        return this;
    }

    public TrackerTile setIcon(int resId) {
        context.getResources().getResourceName(resId);
        icon = resId;
        return this;
    }

    public TrackerTile setContentValue(String value) {
        contentValue = value;
        return this;
    }

    public TrackerTile setContentUnit(String unit) {
        contentUnit = unit;
        return this;
    }

    public TrackerTile setDate(Date date) {
        this.date = date;
        return this;
    }

    public TrackerTile setContentColor(int color) {
        contentColor = color;
        return this;
    }

    public TrackerTile setContentIntent(int type, Intent intent) {
        if (intent == null) {
            throw new IllegalArgumentException("content intent is null");
        }
        contentIntent = intent;
        return this;
    }

    public TrackerTile setButtonIntent(String text, int type, Intent intent) {
        if (text == null || intent == null) {
            throw new IllegalArgumentException("button text and intent are required");
        }
        buttonText = text;
        buttonIntent = intent;
        return this;
    }
}
