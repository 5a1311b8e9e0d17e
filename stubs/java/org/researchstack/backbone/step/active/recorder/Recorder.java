// Replaces ResearchStack's Recorder (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.step.active.recorder;

import android.content.Context;

import java.io.File;
import java.io.Serializable;

import org.researchstack.backbone.step.Step;

/** Records data for a step into a file under its output directory and reports to its listener. */
public abstract class Recorder implements Serializable {
    private final String identifier;
    private final Step step;
    private final File outputDirectory;
    private transient RecorderListener recorderListener;

    public Recorder(String identifier, Step step, File outputDirectory) {
        this.identifier = identifier;
        this.step = step;
        this.outputDirectory = outputDirectory;
    }

    public abstract void start(Context context);

    public abstract void stop();

    /** Stops without reporting a result. */
    public void cancel() {
        RecorderListener listener = recorderListener;
        recorderListener = null;
        stop();
        recorderListener = listener;
    }

    public String getIdentifier() {
        return identifier;
    }

    public Step getStep() {
        return step;
    }

    public File getOutputDirectory() {
        return outputDirectory;
    }

    public RecorderListener getRecorderListener() {
        return recorderListener;
    }

    public void setRecorderListener(RecorderListener recorderListener) {
        this.recorderListener = recorderListener;
    }
}
