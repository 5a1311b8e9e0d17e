/*
 * Gson model for a substep list survey item that maps the JSON keys statusBarColor, textColor and
 * bottomLinkTextClicked onto these fields.
 */
package org.callatra.research.bp.step;

import com.google.gson.annotations.SerializedName;

import org.researchstack.backbone.model.survey.SurveyItem;

public class BpSubstepListSurveyItem extends SurveyItem<BpInstructionSurveyItem> {
    @SerializedName("statusBarColor")
    public String statusBarColorRes;

    @SerializedName("textColor")
    public String textColorRes;

    @SerializedName("bottomLinkTextClicked")
    public boolean remindMeLater = true;
}
