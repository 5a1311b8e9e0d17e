// Replaces ResearchStack's ActiveStepSurveyItem (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.model.survey;

/** A timed step's survey item; stepDuration is in seconds. */
public class ActiveStepSurveyItem extends SurveyItem {
    public int stepDuration;

    public ActiveStepSurveyItem() {
    }
}
