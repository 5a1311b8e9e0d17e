// Stand-in for the Samsung Health SDK's entry point (com.samsung.android.sdk.shealth), which no
// registry serves; BpMainApplication initializes it at start. It keeps the application context;
// the health service itself is not rebuilt (see tracker.TrackerTileManager).
package com.samsung.android.sdk.shealth;

import android.content.Context;

public class Shealth {
    private Context context;

    public void initialize(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        this.context = context.getApplicationContext();
    }
}
