/*
 * Intervention result for emotion labeling that sets a fixed type string, takes its intervention
 * version from the caller and adds no fields. Its parcel form is therefore the intervention base
 * form.
 */
package com.samsung.sra.ucsf.gamecore.data.result;

import android.os.Parcel;
import android.support.annotation.NonNull;

public class EmotionLabelingInterventionResult extends BaseInterventionResult {

	public EmotionLabelingInterventionResult(final String interventionVersion) {
		// The type string is a constant; callers choose only the version.
		super(interventionVersion, "TASK_NAME_EMOTION_LABELLING_INTERVENTION");
	}

	@NonNull
	@Override
	public String toString() {
		// Reads followUpResults directly, so printing leaves a null follow-up list null instead of
		// creating one.
		return "InterventionResult{" +
				"\n\ttype='" + type + '\'' +
				"\n\tversion='" + version + '\'' +
				"\n\ttimezone='" + timezone + '\'' +
				"\n\ttimestamp='" + timestamp + '\'' +
				"\n\tinterventionVersion='" + interventionVersion + '\'' +
				"\n\tfollowUpResults='" + (followUpResults == null ? "null" : followUpResults.toString()) + '\'' +
				"\n\tsurveyResults='" + surveyResults + '\'' +
				"\n\tisCanceledByClose='" + isCanceledByClose + '\'' +
				"\n\teventList='" + eventList + '\'' +
				"\n}";
	}


	// Supporting reading these from Parcel
	protected EmotionLabelingInterventionResult(final Parcel in) {
		super(in);
	}

	/**
	 * Android calls this to rebuild instances, and reading relies on the field order written by
	 * the base classes.
	 */
	public static final Creator<EmotionLabelingInterventionResult> CREATOR = new Creator<EmotionLabelingInterventionResult>() {
		public EmotionLabelingInterventionResult createFromParcel(final Parcel in) {
			return new EmotionLabelingInterventionResult(in);
		}

		public EmotionLabelingInterventionResult[] newArray(final int size) {
			return new EmotionLabelingInterventionResult[size];
		}
	};

	public void writeToParcel(final Parcel dest, final int flags) {
		super.writeToParcel(dest, flags);
	}
}
