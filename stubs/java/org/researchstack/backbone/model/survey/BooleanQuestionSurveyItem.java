// Replaces ResearchStack's BooleanQuestionSurveyItem (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.model.survey;

/** A yes or no question; the two answers' texts are optional. */
public class BooleanQuestionSurveyItem extends QuestionSurveyItem {
    public String yesText;
    public String noText;

    public BooleanQuestionSurveyItem() {
    }
}
