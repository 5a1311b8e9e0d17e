package org.callatra.research.bp.step;

import android.content.Intent;

/**
 * Has a callback that passes the [requestCode], [resultCode], and [data]
 * of a finished activity
 */
public interface BpActivityResultListener
{
    /**
     * Receives the request code the activity was started with and its result.
     */
    void onActivityFinished(int requestCode, int resultCode, Intent data);
}
