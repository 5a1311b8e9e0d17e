// Replaces ResearchStack's FormStep (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.step;

import java.util.ArrayList;
import java.util.List;

/** A step that asks several questions on one screen. */
public class FormStep extends QuestionStep {
    private List<QuestionStep> formSteps = new ArrayList<>();

    public FormStep() {
    }

    public FormStep(String identifier, String title, String text) {
        super(identifier, title);
        setText(text);
    }

    public FormStep(String identifier, String title, String text, List<QuestionStep> formSteps) {
        this(identifier, title, text);
        setFormSteps(formSteps);
    }

    public List<QuestionStep> getFormSteps() {
        return formSteps;
    }

    public void setFormSteps(List<QuestionStep> formSteps) {
        this.formSteps = formSteps == null ? new ArrayList<>() : formSteps;
    }
}
