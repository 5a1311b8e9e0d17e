// Stand-in for the Samsung Accessory SDK's SAMessage, which no registry serves: messages to and
// from a watch agent. There is no watch link on this phone (see SAAgentV2), so a send fails with
// IOException, which BpWatchService reports as SAP_ERROR_CODE_SEND_MESSAGE_FAIL.
package com.samsung.android.sdk.accessory;

import java.io.IOException;

public abstract class SAMessage {
    protected SAMessage(SAAgentV2 agent) {
    }

    public int secureSend(SAPeerAgent peerAgent, byte[] data) throws IOException {
        if (peerAgent == null || data == null) {
            throw new IllegalArgumentException("peer agent and data are required");
        }
        throw new IOException("no connection to peer agent " + peerAgent.getPeerId());
    }

    protected abstract void onSent(SAPeerAgent peerAgent, int id);

    protected abstract void onError(SAPeerAgent peerAgent, int id, int errorCode);

    protected abstract void onReceive(SAPeerAgent peerAgent, byte[] data);
}
