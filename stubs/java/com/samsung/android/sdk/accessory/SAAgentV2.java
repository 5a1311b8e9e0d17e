// Stand-in for the Samsung Accessory SDK's SAAgentV2 (com.samsung.android.sdk.accessory), which no
// registry serves. The accessory framework and the watch are not rebuilt: this is the phone's end,
// and StandInWatch is a watch that a test or a run brings into reach. requestAgent keeps one agent
// per class (for the running application), created from its (Context) constructor. A peer search
// answers 0 with the watch's peer when a watch with the app is in reach, 1794 when its watch has no
// app, 1793 with no watch; a service connection to that peer gives an instance of the agent's socket
// class (0), any other peer 1028. Every answer comes on the main thread.
package com.samsung.android.sdk.accessory;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SAAgentV2 {
    static final int PEER_AGENT_AVAILABLE = 1;
    static final int PEER_AGENT_UNAVAILABLE = 2;
    private static final int PEER_AGENT_NOT_FOUND = 1793;
    private static final int APP_NOT_INSTALLED = 1794;
    private static final int CONNECTION_FAILURE = 1028;
    private static final int AGENT_ERROR = 1;

    private static final Map<String, SAAgentV2> AGENTS = new HashMap<>();

    private final String name;
    private final Context context;
    private final Class<? extends SASocket> socketClass;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    SAMessage message;
    SASocket socket;

    public interface RequestAgentCallback {
        void onAgentAvailable(SAAgentV2 agent);

        void onError(int errorCode, String message);
    }

    protected SAAgentV2(String name, Context context, Class<? extends SASocket> socketClass) {
        this.name = name;
        this.context = context;
        this.socketClass = socketClass;
    }

    public static void requestAgent(final Context context, String agentClassName, final RequestAgentCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                callback.onAgentAvailable(agent(context, agentClassName));
            } catch (ReflectiveOperationException | ClassCastException e) {
                callback.onError(AGENT_ERROR, agentClassName + ": " + e);
            }
        });
    }

    /** The application's agent of that class, created on first use. */
    static synchronized SAAgentV2 agent(Context context, String agentClassName) throws ReflectiveOperationException {
        Context application = context.getApplicationContext();
        SAAgentV2 agent = AGENTS.get(agentClassName);
        if (agent == null || agent.context != application) {
            agent = (SAAgentV2) Class.forName(agentClassName).getConstructor(Context.class).newInstance(application);
            AGENTS.put(agentClassName, agent);
        }
        return agent;
    }

    static synchronized List<SAAgentV2> agents() {
        return new ArrayList<>(AGENTS.values());
    }

    public Context getApplicationContext() {
        return context.getApplicationContext();
    }

    protected void findPeerAgents() {
        StandInWatch watch = StandInWatch.inReach();
        if (watch == null) {
            post(() -> onFindPeerAgentsResponse(null, PEER_AGENT_NOT_FOUND));
        } else if (!watch.appInstalled) {
            post(() -> onFindPeerAgentsResponse(null, APP_NOT_INSTALLED));
        } else {
            post(() -> onFindPeerAgentsResponse(new SAPeerAgent[] {watch.peer}, 0));
        }
    }

    protected void requestServiceConnection(final SAPeerAgent peerAgent) {
        StandInWatch watch = StandInWatch.inReach();
        if (watch == null || !watch.appInstalled || watch.peer != peerAgent) {
            post(() -> onServiceConnectionResponse(peerAgent, null, CONNECTION_FAILURE));
            return;
        }
        try {
            Constructor<?> constructor = socketClass.getDeclaredConstructors()[0];
            constructor.setAccessible(true);
            SASocket connected = (SASocket) (constructor.getParameterTypes().length == 0
                    ? constructor.newInstance() : constructor.newInstance(this));
            socket = connected;
            post(() -> onServiceConnectionResponse(peerAgent, connected, 0));
        } catch (ReflectiveOperationException e) {
            onError(peerAgent, socketClass.getName() + ": " + e, CONNECTION_FAILURE);
            post(() -> onServiceConnectionResponse(peerAgent, null, CONNECTION_FAILURE));
        }
    }

    public void releaseAgent() {
        mainHandler.removeCallbacksAndMessages(null);
        socket = null;
        synchronized (SAAgentV2.class) {
            AGENTS.values().remove(this);
        }
    }

    void post(Runnable callback) {
        mainHandler.post(callback);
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
