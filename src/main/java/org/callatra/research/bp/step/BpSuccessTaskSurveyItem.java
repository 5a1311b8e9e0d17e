/*
 * An instruction survey item that also reads skipIdentifier from the JSON key of the same name.
 */
package org.callatra.research.bp.step;

import com.google.gson.annotations.SerializedName;

public class BpSuccessTaskSurveyItem extends BpInstructionSurveyItem {
    @SerializedName("skipIdentifier")
    public String skipIdentifier;
}
