// Stand-in for the Samsung Accessory SDK's SAPeerAgent, which no registry serves: a watch-side
// agent, known by its peer id. The phone stand-in (SAAgentV2) finds none.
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
