// Stand-in for the Samsung Accessory file-transfer SDK's SAft
// (com.samsung.android.sdk.accessoryfiletransfer), which no registry serves: its initialization,
// which succeeds on this phone (see accessory.SAAgentV2: the framework is there; a watch is in
// reach only when accessory.StandInWatch brings one).
package com.samsung.android.sdk.accessoryfiletransfer;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SAft {
    public void initialize(Context context) throws SsdkUnsupportedException {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
    }
}
