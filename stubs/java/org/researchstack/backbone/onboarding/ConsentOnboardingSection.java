// Replaces ResearchStack's ConsentOnboardingSection (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.onboarding;

import android.content.Context;

import org.researchstack.backbone.model.ConsentDocument;
import org.researchstack.backbone.model.survey.factory.ConsentDocumentFactory;
import org.researchstack.backbone.model.survey.factory.SurveyFactory;

/** The consent section; its steps come from the consent document. */
public class ConsentOnboardingSection extends OnboardingSection {
    protected ConsentDocument consentDocument;

    public ConsentDocument getConsentDocument() {
        return consentDocument;
    }

    @Override
    public SurveyFactory getDefaultOnboardingSurveyFactory(Context context, SurveyFactory.CustomStepCreator customStepCreator) {
        if (surveyFactory == null) {
            surveyFactory = new ConsentDocumentFactory(consentDocument, customStepCreator);
        }
        return surveyFactory;
    }
}
