// Replaces ResearchStack's QuestionSurveyItem (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.model.survey;

/** A survey item that asks one question. */
public class QuestionSurveyItem<T> extends SurveyItem<T> {
    public String placeholderText;

    public QuestionSurveyItem() {
    }
}
