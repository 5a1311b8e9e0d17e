// Replaces ResearchStack's TextfieldSurveyItem (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.model.survey;

/** A typed-text question. */
public class TextfieldSurveyItem extends QuestionSurveyItem {
    public int maxLength;

    public TextfieldSurveyItem() {
    }
}
