/*
 * Intervention result for the breathing task that sets a fixed type string and keeps the version
 * passed by the caller. It adds no fields, so parceling is done wholly by the intervention base
 * class.
 */
package com.samsung.sra.ucsf.gamecore.data.result;

import android.os.Parcel;
import android.support.annotation.NonNull;

public class BreathingTaskInterventionResult extends BaseInterventionResult {

	public BreathingTaskInterventionResult(final String interventionVersion) {
		super(interventionVersion, "BREATHING_TASK_INTERVENTION");
	}

	@NonNull
	@Override
	public String toString() {
		// Reads followUpResults directly rather than through getFollowUpResults, so printing
		// prints "null" for an unset list and does not create an empty one.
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
	protected BreathingTaskInterventionResult(final Parcel in) {
		super(in);
	}

	/**
	 * Android uses this to rebuild instances from a parcel; createFromParcel reads fields in the
	 * order the base classes write them.
	 */
	public static final Creator<BreathingTaskInterventionResult> CREATOR = new Creator<BreathingTaskInterventionResult>() {
		public BreathingTaskInterventionResult createFromParcel(final Parcel in) {
			return new BreathingTaskInterventionResult(in);
		}

		public BreathingTaskInterventionResult[] newArray(final int size) {
			return new BreathingTaskInterventionResult[size];
		}
	};

	public void writeToParcel(final Parcel dest, final int flags) {
		super.writeToParcel(dest, flags);
	}
}
