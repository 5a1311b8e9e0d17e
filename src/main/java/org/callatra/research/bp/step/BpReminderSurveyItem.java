/*
 * Adds the JSON fields for reminder steps. The Boolean flags are boxed, so an omitted key stays
 * null rather than false.
 */
package org.callatra.research.bp.step;

import com.google.gson.annotations.SerializedName;

public class BpReminderSurveyItem extends BpFormSurveyItem {

    @SerializedName("image")
    public String image;
    @SerializedName("hideToolbar")
    public Boolean hideToolbar;
    @SerializedName("reminderType")
    public String reminderType;
    @SerializedName("neverSkip")
    public Boolean neverSkip;

}
