// Replaces ResearchStack's ConsentDocumentFactory (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.model.survey.factory;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.researchstack.backbone.model.ConsentDocument;
import org.researchstack.backbone.model.survey.SurveyItem;
import org.researchstack.backbone.model.survey.SurveyItemAdapter;
import org.researchstack.backbone.step.ConsentVisualStep;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.step.SubtaskStep;
import org.researchstack.backbone.task.NavigableOrderedTask;
import org.researchstack.backbone.utils.ResUtils;

/**
 * Builds the consent steps from the consent document: one overview page per section, run as a
 * sub-task. A survey item of type "consent" stands for them. A section of type "onlyInDocument"
 * gets no page; each page counts its place among the pages and the document's sections.
 */
public class ConsentDocumentFactory extends SurveyFactory {
    public static final String ONLY_IN_DOCUMENT = "onlyInDocument";
    public static final String REGISTRATION_CONSENT_IDENTIFIER = "registrationConsent";
    public static final String RECONSENT_IDENTIFIER = "reconsent";

    protected ConsentDocument consentDocument;
    private Context context;

    public ConsentDocumentFactory() {
    }

    public ConsentDocumentFactory(ConsentDocument consentDocument) {
        this.consentDocument = consentDocument;
    }

    public ConsentDocumentFactory(ConsentDocument consentDocument, CustomStepCreator customStepCreator) {
        super(customStepCreator);
        this.consentDocument = consentDocument;
    }

    @Override
    public Step createSurveyStep(Context context, SurveyItem item, boolean isSubtaskStep) {
        this.context = context;
        return SurveyItemAdapter.CONSENT.equals(item.type) ? registrationConsentStep()
                : super.createSurveyStep(context, item, isSubtaskStep);
    }

    /** Call {@link #createSurveyStep} or {@link #setContext} first, so that section texts resolve. */
    public void setContext(Context context) {
        this.context = context;
    }

    protected ConsentVisualStep createVisualStep(String identifier, int titleRes, int detailRes) {
        return new ConsentVisualStep(identifier, titleRes, detailRes);
    }

    public Step registrationConsentStep() {
        return new SubtaskStep(REGISTRATION_CONSENT_IDENTIFIER,
                new NavigableOrderedTask(REGISTRATION_CONSENT_IDENTIFIER, visualSteps()));
    }

    public SubtaskStep reconsentStep() {
        return new SubtaskStep(RECONSENT_IDENTIFIER, new NavigableOrderedTask(RECONSENT_IDENTIFIER, visualSteps()));
    }

    private List<Step> visualSteps() {
        List<Step> steps = new ArrayList<>();
        if (consentDocument == null || consentDocument.sections == null) {
            return steps;
        }
        for (ConsentDocument.ConsentSection section : consentDocument.sections) {
            if (ONLY_IN_DOCUMENT.equals(section.type)) {
                continue;
            }
            ConsentVisualStep step = createVisualStep("consentVisual" + steps.size(),
                    resource(section.title), resource(section.summary));
            step.setSectionIndex(steps.size());
            step.setSectionCount(consentDocument.sections.size());
            steps.add(step);
        }
        return steps;
    }

    private int resource(String name) {
        return context == null || name == null ? 0 : ResUtils.getStringResourceId(context, name);
    }
}
