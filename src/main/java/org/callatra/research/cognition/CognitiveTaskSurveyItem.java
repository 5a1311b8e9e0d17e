/*
 * Survey item holding the settings for one cognitive task step; Gson fills the task enum from the
 * JSON key cognitiveTaskId and the other public fields by their own names.
 */
package org.callatra.research.cognition;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import org.researchstack.backbone.model.survey.SurveyItem;

public class CognitiveTaskSurveyItem extends SurveyItem {

    public String taskType;

    public int dayNumber;

    public boolean practiceMode;

    public String checkInTaskPeriod;

    public String requiredPreviousTaskId;

    @SerializedName("cognitiveTaskId")
    @NonNull
    public CognitiveTaskFactory.CognitiveTaskType cognitiveTaskId;

}
