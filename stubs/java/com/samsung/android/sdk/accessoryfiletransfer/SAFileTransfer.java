// Stand-in for the Samsung Accessory file-transfer SDK's SAFileTransfer, which no registry serves:
// files the watch app sends to an agent. The watch's end (accessory.StandInWatch) offers a file
// through offer(); the agent's listener hears onTransferRequested, and receive() copies the file to
// the path it names, reporting progress and completion (0, or 1 for an unknown transaction or a
// failed copy) on the main thread.
package com.samsung.android.sdk.accessoryfiletransfer;

import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.accessory.SAAgentV2;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class SAFileTransfer {
    private static final int ERROR_TRANSACTION_NOT_FOUND = 1;
    private static final Map<SAAgentV2, SAFileTransfer> TRANSFERS = new WeakHashMap<>();
    private static int lastTransactionId;

    private final EventListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, File> offered = new HashMap<>();

    public interface EventListener {
        void onCancelAllCompleted(int error);

        void onProgressChanged(int transactionId, int progress);

        void onTransferCompleted(int transactionId, String fileName, int error);

        void onTransferRequested(int transactionId, String fileName);
    }

    public SAFileTransfer(SAAgentV2 agent, EventListener listener) {
        this.listener = listener;
        synchronized (TRANSFERS) {
            TRANSFERS.put(agent, this);
        }
    }

    /** Called by the watch's end: offers the file to the agent's transfer; its id, or -1 if it has none. */
    public static int offer(SAAgentV2 agent, File file) {
        SAFileTransfer transfer;
        int id;
        synchronized (TRANSFERS) {
            transfer = TRANSFERS.get(agent);
            if (transfer == null) {
                return -1;
            }
            id = ++lastTransactionId;
            transfer.offered.put(id, file);
        }
        transfer.mainHandler.post(() -> transfer.listener.onTransferRequested(id, file.getPath()));
        return id;
    }

    public void receive(final int transactionId, String path) {
        File file;
        synchronized (TRANSFERS) {
            file = offered.remove(transactionId);
        }
        try {
            if (file == null) {
                throw new IOException("no transaction " + transactionId);
            }
            Files.copy(file.toPath(), new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            mainHandler.post(() -> listener.onTransferCompleted(transactionId, null, ERROR_TRANSACTION_NOT_FOUND));
            return;
        }
        mainHandler.post(() -> {
            listener.onProgressChanged(transactionId, 100);
            listener.onTransferCompleted(transactionId, path, 0);
        });
    }
}
