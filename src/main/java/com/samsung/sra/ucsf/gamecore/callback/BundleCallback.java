package com.samsung.sra.ucsf.gamecore.callback;

import android.os.Bundle;
import android.support.annotation.NonNull;

/**
 * Receives the result Bundle of a libGDX game screen when its trial has finished.
 */
public interface BundleCallback {

    void onResult(@NonNull Bundle result);
}
