// Replaces ResearchStack's IntegerRangeSurveyItem (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.model.survey;

/** A whole-number question between min and max. */
public class IntegerRangeSurveyItem extends QuestionSurveyItem {
    public int min;
    public int max = Integer.MAX_VALUE;
    public String unit;

    public IntegerRangeSurveyItem() {
    }
}
