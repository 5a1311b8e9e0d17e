// Replaces ResearchStack's Step (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.step;

import java.io.Serializable;

/**
 * One screen of a task. The screen that shows it is the class {@link #getStepLayoutClass()} names;
 * the task framework's screens create it with its (Context) constructor.
 */
public class Step implements Serializable {
    private String identifier;
    private String title;
    private String text;
    private boolean optional = true;
    private String skipTitle;
    private Class stepLayoutClass;

    public Step() {
    }

    public Step(String identifier) {
        this.identifier = identifier;
    }

    public Step(String identifier, String title) {
        this.identifier = identifier;
        this.title = title;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isOptional() {
        return optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public String getSkipTitle() {
        return skipTitle;
    }

    public void setSkipTitle(String skipTitle) {
        this.skipTitle = skipTitle;
    }

    /** A string resource for the screen's title; 0 when the step has none. */
    public int getStepTitle() {
        return 0;
    }

    public Class getStepLayoutClass() {
        return stepLayoutClass;
    }

    public void setStepLayoutClass(Class stepLayoutClass) {
        this.stepLayoutClass = stepLayoutClass;
    }
}
