// Replaces ResearchStack's ChoiceQuestionSurveyItem (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.model.survey;

import org.researchstack.backbone.model.Choice;

/** A question answered by one or several of its items, which are choices. */
public class ChoiceQuestionSurveyItem extends QuestionSurveyItem<Choice> {
    public boolean multipleChoice;

    public ChoiceQuestionSurveyItem() {
    }
}
