// Stand-in for the Samsung Accessory SDK's SAPeerAgent, which no registry serves: the agent of the
// watch's app, known by its peer id (see StandInWatch).
package com.samsung.android.sdk.accessory;

public class SAPeerAgent {
    private final String peerId;

    SAPeerAgent(String peerId) {
        this.peerId = peerId;
    }

    public String getPeerId() {
        return peerId;
    }
}
