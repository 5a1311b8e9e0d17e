package org.callatra.bridge.researchstack;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.researchstack.backbone.AppPrefs;
import org.researchstack.backbone.ResourceManager;
import org.researchstack.backbone.result.FileResult;
import org.researchstack.backbone.result.Result;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.result.logger.DataLoggerManager;
import org.researchstack.backbone.storage.NotificationHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.callatra.bridge.android.manager.BridgeManagerProvider;
import org.callatra.bridge.android.manager.upload.SchemaKey;
import org.callatra.bridge.data.Archive;
import org.callatra.bridge.data.ArchiveFile;
import org.callatra.bridge.researchstack.factory.ArchiveFileFactory;
import org.callatra.bridge.researchstack.wrapper.StorageAccessWrapper;

import rx.android.schedulers.AndroidSchedulers;

/**
 * Uploads task results: each becomes an archive under the schema that the study settings give
 * its task, handed to the UploadManager, which encrypts, keeps and sends it.
 */
public class TaskHelper {

    protected final Logger logger = LoggerFactory.getLogger(TaskHelper.class);

    protected ArchiveFileFactory archiveFileFactory = new ArchiveFileFactory();

    private final BridgeManagerProvider bridgeManagerProvider;

    public TaskHelper(StorageAccessWrapper storageAccess, ResourceManager resourceManager,
            AppPrefs appPrefs, NotificationHelper notificationHelper,
            BridgeManagerProvider bridgeManagerProvider) {
        this.bridgeManagerProvider = bridgeManagerProvider;
    }

    public void setArchiveFileFactory(ArchiveFileFactory archiveFileFactory) {
        this.archiveFileFactory = archiveFileFactory;
    }

    /**
     * The identifier as the study server takes it in names: characters other than letters,
     * digits, '.', '-' and '_' become '_'.
     */
    public String bridgifyIdentifier(String identifier) {
        return identifier.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Archives the result under its task's schema (an unknown task under its own identifier,
     * revision 1) and uploads it; the recorders' files are let go once the upload is done.
     */
    public void uploadTaskResult(@NonNull TaskResult taskResult) {
        String taskIdentifier = taskResult.getIdentifier();
        SchemaKey schemaKey = bridgeManagerProvider.getBridgeConfig().getTaskToSchemaMap()
                .get(taskIdentifier);
        Archive.Builder archiveBuilder = schemaKey == null
                ? Archive.builder(bridgifyIdentifier(taskIdentifier), 1)
                : Archive.builder(schemaKey.getId(), schemaKey.getRevision());
        List<Result> resultList = flattenResults(taskResult);
        addFiles(archiveBuilder, resultList, taskIdentifier);
        String filename = bridgifyIdentifier(taskIdentifier) + "-" + UUID.randomUUID();
        bridgeManagerProvider.getUploadManager().queueUpload(filename, archiveBuilder.build())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    removeDataLoggerFiles(resultList, taskIdentifier);
                    onUploadSuccess(taskIdentifier);
                }, e -> logger.error("Upload of " + taskIdentifier + " failed, it stays queued: "
                        + e.getMessage()));
    }

    /**
     * Adds each result the archive file factory can turn into a file.
     */
    protected void addFiles(Archive.Builder archiveBuilder, List<Result> resultList,
            String taskIdentifier) {
        for (Result result : resultList) {
            ArchiveFile archiveFile = archiveFileFactory.fromResult(result);
            if (archiveFile != null) {
                archiveBuilder.addDataFile(archiveFile);
            }
        }
    }

    /**
     * Deletes the recorders' files of an uploaded result.
     */
    protected void removeDataLoggerFiles(List<Result> resultList, String taskIdentifier) {
        for (Result result : resultList) {
            if (result instanceof FileResult) {
                DataLoggerManager.getInstance().deleteFileStatus(((FileResult) result).getFile());
            }
        }
    }

    protected void onUploadSuccess(String taskIdentifier) {
    }

    /**
     * The task's results with the results nested in step results (form steps, recorders) taken
     * out; a step result stays in the list when it holds an answer of its own or nothing nested.
     */
    public static List<Result> flattenResults(TaskResult taskResult) {
        List<Result> flatResults = new ArrayList<>();
        for (StepResult stepResult : taskResult.getResults().values()) {
            addFlattened(flatResults, stepResult);
        }
        return flatResults;
    }

    private static void addFlattened(List<Result> flatResults, Result result) {
        boolean ownAnswer = true;
        if (result instanceof StepResult) {
            List<Result> nested = new ArrayList<>();
            boolean hasValue = false;
            for (Object value : ((StepResult<?>) result).getResults().values()) {
                if (value instanceof Result) {
                    nested.add((Result) value);
                } else if (value != null) {
                    hasValue = true;
                }
            }
            ownAnswer = hasValue || nested.isEmpty();
            for (Result nestedResult : nested) {
                addFlattened(flatResults, nestedResult);
            }
        }
        if (ownAnswer) {
            flatResults.add(result);
        }
    }
}
