// Stand-in for the Samsung Health tracker SDK's TrackerTileManager, which no registry serves.
// Samsung Health itself, which shows the tiles, is not rebuilt: post() hands the tile's content
// on as a broadcast (ACTION_TILE_POSTED, one extra per field) for whatever shows tiles.
package com.samsung.android.sdk.shealth.tracker;

import android.content.Context;
import android.content.Intent;

public class TrackerTileManager {
    public static final String ACTION_TILE_POSTED = "com.samsung.android.sdk.shealth.tracker.TILE_POSTED";

    private final Context context;

    public TrackerTileManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        this.context = context;
    }

    public void post(TrackerTile tile) {
        if (tile == null || tile.title == null || tile.contentValue == null) {
            throw new IllegalArgumentException("a tile needs a title and a content value");
        }
        Intent intent = new Intent(ACTION_TILE_POSTED)
                .putExtra("trackerId", tile.trackerId)
                .putExtra("tileId", tile.tileId)
                .putExtra("template", tile.template)
                .putExtra("title", tile.title)
                .putExtra("icon", tile.icon)
                .putExtra("contentValue", tile.contentValue)
                .putExtra("contentUnit", tile.contentUnit)
                .putExtra("date", tile.date == null ? 0L : tile.date.getTime())
                .putExtra("contentColor", tile.contentColor)
                .putExtra("contentIntent", tile.contentIntent)
                .putExtra("buttonText", tile.buttonText)
                .putExtra("buttonIntent", tile.buttonIntent);
        context.sendBroadcast(intent);
    }
}
