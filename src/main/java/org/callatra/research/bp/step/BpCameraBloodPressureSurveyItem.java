/*
 * Survey item that adds the camera step's blood pressure mode, read from the JSON key
 * bloodPressureMode.
 */
package org.callatra.research.bp.step;

import com.google.gson.annotations.SerializedName;

import org.researchstack.backbone.model.survey.ActiveStepSurveyItem;

public class BpCameraBloodPressureSurveyItem extends ActiveStepSurveyItem {

    @SerializedName("bloodPressureMode")
    public String bloodPressureMode;
}
