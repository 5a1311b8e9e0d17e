// Replaces ResearchStack's BaseSurveyItem (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.model.survey;

/** A survey item with nested survey items, such as an instruction, a form or a sub-task. */
public class BaseSurveyItem extends SurveyItem<SurveyItem> {
    public BaseSurveyItem() {
    }
}
