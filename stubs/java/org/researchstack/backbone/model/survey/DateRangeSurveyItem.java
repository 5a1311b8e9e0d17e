// Replaces ResearchStack's DateRangeSurveyItem (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.model.survey;

import java.util.Date;

/** A date or time question, optionally limited to a range. */
public class DateRangeSurveyItem extends QuestionSurveyItem {
    public Date min;
    public Date max;

    public DateRangeSurveyItem() {
    }
}
