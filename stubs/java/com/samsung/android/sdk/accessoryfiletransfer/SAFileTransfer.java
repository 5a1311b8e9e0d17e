// Stand-in for the Samsung Accessory file-transfer SDK's SAFileTransfer, which no registry serves:
// files sent by a watch. With no watch (see accessory.SAAgentV2) no transfer is ever requested, so
// receive() answers its listener that the transfer failed.
package com.samsung.android.sdk.accessoryfiletransfer;

import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.accessory.SAAgentV2;

public class SAFileTransfer {
    private static final int ERROR_TRANSACTION_NOT_FOUND = 1;

    private final EventListener listener;

    public interface EventListener {
        void onCancelAllCompleted(int error);

        void onProgressChanged(int transactionId, int progress);

        void onTransferCompleted(int transactionId, String fileName, int error);

        void onTransferRequested(int transactionId, String fileName);
    }

    public SAFileTransfer(SAAgentV2 agent, EventListener listener) {
        this.listener = listener;
    }

    public void receive(final int transactionId, String path) {
        new Handler(Looper.getMainLooper()).post(
                () -> listener.onTransferCompleted(transactionId, null, ERROR_TRANSACTION_NOT_FOUND));
    }
}
