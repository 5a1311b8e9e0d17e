// Replaces ResearchStack's DataLoggerManager (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.result.logger;

import android.content.Context;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps track of the data files that recorders write until they have been uploaded. It must be
 * initialized before a recorder writes its file.
 */
public class DataLoggerManager {
    private static DataLoggerManager instance;

    private final Set<String> loggedFiles = Collections.synchronizedSet(new HashSet<>());

    private DataLoggerManager() {
    }

    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new DataLoggerManager();
        }
    }

    public static DataLoggerManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("DataLoggerManager.initialize(Context) must be called first");
        }
        return instance;
    }

    /** Records a file that a recorder has written and that waits for upload. */
    public void addFileStatus(File file) {
        loggedFiles.add(file.getAbsolutePath());
    }

    /** Forgets a file that has been uploaded and deletes it. */
    public void deleteFileStatus(File file) {
        loggedFiles.remove(file.getAbsolutePath());
        file.delete();
    }
}
