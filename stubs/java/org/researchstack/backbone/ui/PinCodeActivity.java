// Replaces ResearchStack's PinCodeActivity (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.ui;

import android.support.v7.app.AppCompatActivity;

import org.researchstack.backbone.StorageAccess;
import org.researchstack.backbone.StorageAccessListener;

/**
 * The base of the task framework's screens: while resumed it listens to StorageAccess, which
 * calls onDataAuth when a pin is needed and onDataReady when data can be used. The screen starts
 * its work in onDataReady.
 */
public class PinCodeActivity extends AppCompatActivity implements StorageAccessListener {

    @Override
    protected void onResume() {
        super.onResume();
        StorageAccess.getInstance().register(this);
        StorageAccess.getInstance().requestStorageAccess(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        storageAccessUnregister();
    }

    protected void storageAccessUnregister() {
        StorageAccess.getInstance().unregister(this);
    }

    @Override
    public void onDataReady() {
    }

    @Override
    public void onDataFailed() {
    }

    /** A pin is needed; this screen asks for none, so it stays locked until a subclass unlocks it. */
    @Override
    public void onDataAuth() {
    }
}
