// Stand-in for the Samsung Accessory SDK's SAAgentV2 (com.samsung.android.sdk.accessory), which no
// registry serves. The watch and the accessory framework are not rebuilt: this is a phone with no
// watch connected. requestAgent creates the agent class from its (Context) constructor, and a peer
// search answers, on the main thread, that no accessory is connected (1793, which
// BpWatchService reads as NO_ACCESSORY_CONNECTED).
package com.samsung.android.sdk.accessory;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public abstract class SAAgentV2 {
    private static final int PEER_AGENT_NOT_FOUND = 1793;
    private static final int CONNECTION_FAILURE = 1028;
    private static final int AGENT_ERROR = 1;

    private final String name;
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface RequestAgentCallback {
        void onAgentAvailable(SAAgentV2 agent);

        void onError(int errorCode, String message);
    }

    protected SAAgentV2(String name, Context context, Class<? extends SASocket> socketClass) {
        this.name = name;
        this.context = context;
    }

    public static void requestAgent(final Context context, String agentClassName, final RequestAgentCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Object agent = Class.forName(agentClassName).getConstructor(Context.class).newInstance(context);
                callback.onAgentAvailable((SAAgentV2) agent);
            } catch (ReflectiveOperationException | ClassCastException e) {
                callback.onError(AGENT_ERROR, agentClassName + ": " + e);
            }
        });
    }

    public Context getApplicationContext() {
        return context.getApplicationContext();
    }

    protected void findPeerAgents() {
        mainHandler.post(() -> onFindPeerAgentsResponse(null, PEER_AGENT_NOT_FOUND));
    }

    protected void requestServiceConnection(final SAPeerAgent peerAgent) {
        mainHandler.post(() -> onServiceConnectionResponse(peerAgent, null, CONNECTION_FAILURE));
    }

    public void releaseAgent() {
        mainHandler.removeCallbacksAndMessages(null);
    }

    protected abstract void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result);

    protected abstract void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result);

    protected void onPeerAgentsUpdated(SAPeerAgent[] peerAgents, int result) {
    }

    protected void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authToken, int error) {
    }

    protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
        Log.e(name, "accessory error " + errorCode + ": " + errorMessage);
    }
}
