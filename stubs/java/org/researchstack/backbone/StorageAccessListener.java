// Replaces ResearchStack's StorageAccessListener (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone;

/** Told whether stored data can be used, or a pin is needed first. */
public interface StorageAccessListener {
    void onDataReady();

    void onDataFailed();

    void onDataAuth();
}
