// Replaces ResearchStack's OnboardingSection (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.onboarding;

import android.content.Context;

import java.util.List;

import org.researchstack.backbone.model.survey.SurveyItem;
import org.researchstack.backbone.model.survey.factory.SurveyFactory;

/** One section of the onboarding JSON: its type or custom identifier, an optional title and its survey items. */
public class OnboardingSection {
    protected String onboardingSectionIdentifier;
    protected String title;
    protected List<SurveyItem> surveyItems;
    protected SurveyFactory surveyFactory;

    public OnboardingSectionType getOnboardingSectionType() {
        return OnboardingSectionType.fromIdentifier(onboardingSectionIdentifier);
    }

    public String getOnboardingSectionIdentifier() {
        return onboardingSectionIdentifier;
    }

    public String getTitle() {
        return title;
    }

    public List<SurveyItem> getSurveyItems() {
        return surveyItems;
    }

    /** The factory that turns this section's items into steps, made once. */
    public SurveyFactory getDefaultOnboardingSurveyFactory(Context context, SurveyFactory.CustomStepCreator customStepCreator) {
        if (surveyFactory == null) {
            surveyFactory = new SurveyFactory(customStepCreator);
        }
        return surveyFactory;
    }
}
