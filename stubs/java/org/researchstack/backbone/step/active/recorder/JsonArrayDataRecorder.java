// Replaces ResearchStack's JsonArrayDataRecorder (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.step.active.recorder;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.researchstack.backbone.result.FileResult;
import org.researchstack.backbone.result.logger.DataLoggerManager;
import org.researchstack.backbone.step.Step;

/**
 * A recorder that writes a JSON array file, one element per {@link #writeJsonObjectToFile}, and
 * reports it as a FileResult when logging stops.
 */
public abstract class JsonArrayDataRecorder extends Recorder {
    private transient Writer writer;
    private File dataFile;
    private boolean first;

    public JsonArrayDataRecorder(String identifier, Step step, File outputDirectory) {
        super(identifier, step, outputDirectory);
    }

    protected void startJsonDataLogging() {
        getOutputDirectory().mkdirs();
        dataFile = new File(getOutputDirectory(), getIdentifier() + "_" + System.currentTimeMillis() + ".json");
        first = true;
        try {
            writer = new FileWriter(dataFile);
            writer.write("[");
            DataLoggerManager.getInstance().addFileStatus(dataFile);
        } catch (IOException e) {
            fail(e);
        }
    }

    protected void writeJsonObjectToFile(JsonObject jsonObject) {
        if (writer == null) {
            return;
        }
        try {
            writer.write((first ? "" : ",") + jsonObject.toString());
            first = false;
        } catch (IOException e) {
            fail(e);
        }
    }

    protected void stopJsonDataLogging() {
        if (writer == null) {
            return;
        }
        try {
            writer.write("]");
            writer.close();
            writer = null;
            if (getRecorderListener() != null) {
                getRecorderListener().onComplete(this, new FileResult(getIdentifier(), dataFile, "application/json"));
            }
        } catch (IOException e) {
            fail(e);
        }
    }

    private void fail(IOException e) {
        writer = null;
        if (getRecorderListener() != null) {
            getRecorderListener().onFail(this, e);
        }
    }
}
