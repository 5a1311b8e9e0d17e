// The watch's end of the accessory stand-ins (SAAgentV2, SAMessage, SASocket and
// accessoryfiletransfer.SAFileTransfer). The Samsung Accessory SDK isn't served and the watch is not
// rebuilt: this is only the watch's side of the link, played by a test or a run. It comes into reach
// for the phone app's agent class, with or without the watch app; keeps what the phone sends it;
// sends the app's messages and offers files as the watch app would. One watch is in reach at a time.
package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.android.sdk.accessoryfiletransfer.SAFileTransfer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class StandInWatch {
    private static final int REASON_OUT_OF_REACH = 1;
    private static StandInWatch inReach;
    private static int count;

    final boolean appInstalled;
    final SAPeerAgent peer;
    private final Context context;
    private final String agentClassName;
    private final List<String> received = new ArrayList<>();

    private StandInWatch(Context context, String agentClassName, boolean appInstalled) {
        this.context = context.getApplicationContext();
        this.agentClassName = agentClassName;
        this.appInstalled = appInstalled;
        this.peer = new SAPeerAgent("watch-" + ++count);
    }

    static synchronized StandInWatch inReach() {
        return inReach;
    }

    /**
     * A watch comes into reach of the phone; the agents there hear of its app's agent (1) when it
     * has the app. The watch app talks to the phone's agent of the named class.
     */
    public static StandInWatch comeIntoReach(Context context, String agentClassName, boolean appInstalled) {
        StandInWatch previous = inReach();
        if (previous != null) {
            previous.leaveReach();
        }
        StandInWatch watch = new StandInWatch(context, agentClassName, appInstalled);
        synchronized (StandInWatch.class) {
            inReach = watch;
        }
        if (appInstalled) {
            for (SAAgentV2 agent : SAAgentV2.agents()) {
                agent.post(() -> agent.onPeerAgentsUpdated(new SAPeerAgent[] {watch.peer}, SAAgentV2.PEER_AGENT_AVAILABLE));
            }
        }
        return watch;
    }

    /** The watch leaves reach: connections to it are lost and its app's agent is gone (2). */
    public void leaveReach() {
        synchronized (StandInWatch.class) {
            if (inReach != this) {
                return;
            }
            inReach = null;
        }
        for (SAAgentV2 agent : SAAgentV2.agents()) {
            SASocket socket = agent.socket;
            agent.socket = null;
            if (socket != null) {
                agent.post(() -> socket.onServiceConnectionLost(REASON_OUT_OF_REACH));
            }
            if (appInstalled) {
                agent.post(() -> agent.onPeerAgentsUpdated(new SAPeerAgent[] {peer}, SAAgentV2.PEER_AGENT_UNAVAILABLE));
            }
        }
    }

    /** The messages the phone has sent to the watch app, oldest first. */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    synchronized void receive(byte[] data) {
        received.add(new String(data, StandardCharsets.UTF_8));
    }

    /** The watch app sends a message to the phone's agent (created if the app has none yet). */
    public void send(String message) throws ReflectiveOperationException {
        SAAgentV2 agent = connectedAgent();
        SAMessage to = agent.message;
        if (to != null) {
            byte[] data = message.getBytes(StandardCharsets.UTF_8);
            agent.post(() -> to.onReceive(peer, data));
        }
    }

    /** The watch app offers a file to the phone's agent; the transaction's id, or -1 if it takes no files. */
    public int offerFile(File file) throws ReflectiveOperationException {
        return SAFileTransfer.offer(connectedAgent(), file);
    }

    private SAAgentV2 connectedAgent() throws ReflectiveOperationException {
        if (inReach() != this || !appInstalled) {
            throw new IllegalStateException("the watch app is not in reach");
        }
        return SAAgentV2.agent(context, agentClassName);
    }
}
