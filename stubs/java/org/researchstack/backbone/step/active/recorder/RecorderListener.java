// Replaces ResearchStack's RecorderListener (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.step.active.recorder;

import android.content.Context;

import org.researchstack.backbone.result.Result;

/** Told when a recorder has finished its result or failed. */
public interface RecorderListener {
    void onComplete(Recorder recorder, Result result);

    void onFail(Recorder recorder, Throwable throwable);

    Context getBroadcastContext();
}
