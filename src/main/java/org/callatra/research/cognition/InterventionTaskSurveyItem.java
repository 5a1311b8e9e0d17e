/*
 * Survey item for an intervention task step; Gson reads the general and sleep intervention enums
 * from the JSON keys interventionTaskId and sleepInterventionTaskId, and a missing key leaves its
 * field null.
 */
package org.callatra.research.cognition;

import com.google.gson.annotations.SerializedName;

import org.researchstack.backbone.model.survey.SurveyItem;

public class InterventionTaskSurveyItem extends SurveyItem {

    public String taskType;

    public int dayNumber;

    public String checkInTaskPeriod;

    @SerializedName("interventionTaskId")
    public CognitiveTaskFactory.InterventionTaskType interventionTaskId;

    @SerializedName("sleepInterventionTaskId")
    public CognitiveTaskFactory.SleepInterventionTaskType sleepInterventionTaskId;
}
