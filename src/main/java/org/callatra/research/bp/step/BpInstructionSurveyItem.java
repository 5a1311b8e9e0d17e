package org.callatra.research.bp.step;

import com.google.gson.annotations.SerializedName;

import org.researchstack.backbone.model.survey.SurveyItem;

/**
 * Survey item of an instruction screen: its texts, image, colours, button and bottom link, and the step it
 * goes on to.
 */
public class BpInstructionSurveyItem extends SurveyItem {
    @SerializedName("buttonText")
    public String buttonText;

    @SerializedName("bottomLinkText")
    public String bottomLinkText;

    @SerializedName("detailText")
    public String moreDetailText;

    @SerializedName("image")
    public String image;

    @SerializedName("textColor")
    public String textColorRes;

    @SerializedName("backgroundColor")
    public String backgroundColorRes;

    @SerializedName("backgroundDrawable")
    public String backgroundDrawableRes;

    @SerializedName("centerText")
    public boolean centerText;

    @SerializedName("behindToolbar")
    public boolean behindToolbar;

    @SerializedName("buttonType")
    public String buttonType;

    @SerializedName("nextIdentifier")
    public String nextIdentifier;
}
