/*
 * Survey item that adds next and skip step identifiers, which Gson reads from the JSON keys
 * "nextIdentifier" and "skipIdentifier".
 */
package org.callatra.research.bp.step;

import com.google.gson.annotations.SerializedName;

import org.researchstack.backbone.model.survey.ActiveStepSurveyItem;

public class BpBloodPressureSyncSurveyItem extends ActiveStepSurveyItem {
    @SerializedName("nextIdentifier")
    public String nextIdentifier;

    @SerializedName("skipIdentifier")
    public String skipIdentifier;
}
