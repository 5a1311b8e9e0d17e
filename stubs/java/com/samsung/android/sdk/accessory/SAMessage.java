// Stand-in for the Samsung Accessory SDK's SAMessage, which no registry serves: messages between an
// agent and the watch's app (see SAAgentV2 and StandInWatch). A send to the peer of a watch with the
// app in reach reaches that watch and is answered with onSent; any other send fails with IOException.
// What the watch sends arrives in onReceive, on the main thread.
package com.samsung.android.sdk.accessory;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class SAMessage {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final SAAgentV2 agent;

    protected SAMessage(SAAgentV2 agent) {
        this.agent = agent;
        agent.message = this;
    }

    public int secureSend(SAPeerAgent peerAgent, byte[] data) throws IOException {
        if (peerAgent == null || data == null) {
            throw new IllegalArgumentException("peer agent and data are required");
        }
        StandInWatch watch = StandInWatch.inReach();
        if (watch == null || !watch.appInstalled || watch.peer != peerAgent) {
            throw new IOException("no connection to peer agent " + peerAgent.getPeerId());
        }
        int id = NEXT_ID.getAndIncrement();
        watch.receive(data);
        agent.post(() -> onSent(peerAgent, id));
        return id;
    }

    protected abstract void onSent(SAPeerAgent peerAgent, int id);

    protected abstract void onError(SAPeerAgent peerAgent, int id, int errorCode);

    protected abstract void onReceive(SAPeerAgent peerAgent, byte[] data);
}
