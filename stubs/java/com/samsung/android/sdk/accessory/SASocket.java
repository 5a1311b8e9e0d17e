// Stand-in for the Samsung Accessory SDK's SASocket, which no registry serves: the service
// connection to a watch, whose callbacks BpWatchService's socket class implements. With no watch
// (see SAAgentV2) none is ever connected.
package com.samsung.android.sdk.accessory;

public abstract class SASocket {
    protected SASocket(String name) {
    }

    protected abstract void onServiceConnectionLost(int reason);

    public abstract void onReceive(int channelId, byte[] data);

    public abstract void onError(int channelId, String errorMessage, int errorCode);
}
