// Stand-in for the Samsung Accessory SDK's SASocket, which no registry serves: the service
// connection to the watch's app. SAAgentV2 creates one of the agent's socket class for each
// connection it makes; StandInWatch reports it lost when the watch leaves reach.
package com.samsung.android.sdk.accessory;

public abstract class SASocket {
    protected SASocket(String name) {
    }

    protected abstract void onServiceConnectionLost(int reason);

    public abstract void onReceive(int channelId, byte[] data);

    public abstract void onError(int channelId, String errorMessage, int errorCode);
}
