package org.callatra.research.bp.step;

import com.google.gson.annotations.SerializedName;

import org.researchstack.backbone.model.survey.SurveyItem;

/**
 * Survey item of a BpFormStep: the form's questions are its items, and the display options and
 * navigation are copied into the step.
 */
public class BpFormSurveyItem extends SurveyItem<SurveyItem> {
    @SerializedName("statusBarColor")
    public String statusBarColorRes;

    @SerializedName("backgroundColor")
    public String backgroundColorRes;

    @SerializedName("imageBackgroundColor")
    public String imageBackgroundColorRes;

    @SerializedName("textContainerBottomPadding")
    public String textContainerBottomPaddingRes;

    @SerializedName("buttonTitle")
    public String buttonTitle;

    @SerializedName("bottomLinkTaskId")
    public String bottomLinkTaskId;

    @SerializedName("hideBackButton")
    public boolean hideBackButton;

    @SerializedName("skipToStepIdentifier")
    public String skipToStepIdentifier;

    @SerializedName("skipIfPassed")
    public boolean skipIfPassed;
}
