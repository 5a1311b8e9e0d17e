// Replaces ResearchStack's SurveyItem (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.model.survey;

import java.io.Serializable;
import java.util.List;

/**
 * One item of a survey or onboarding JSON file, which a survey factory turns into a step. The
 * type string decides the class it is read into (see {@link SurveyItemAdapter}); items holds the
 * nested items of forms, sub-tasks and choice lists.
 */
public class SurveyItem<T> implements Serializable {
    public String identifier;
    public String type;
    public String title;
    public String text;
    public boolean optional;
    public List<T> items;

    protected SurveyItem() {
    }

    public String getTypeIdentifier() {
        return type;
    }
}
