/*
 * Intervention result for goal setting, with a fixed type string and an intervention version given
 * by the caller. It adds no fields, so parceling uses the intervention base form.
 */
package com.samsung.sra.ucsf.gamecore.data.result;

import android.os.Parcel;
import android.support.annotation.NonNull;

public class GoalSettingInterventionResult extends BaseInterventionResult {

	public GoalSettingInterventionResult(final String interventionVersion) {
		// Only the intervention version varies between instances.
		super(interventionVersion, "TASK_NAME_GOAL_SETTING_INTERVENTION");
	}

	@NonNull
	@Override
	public String toString() {
		// The null check prints "null" for an unset list without calling getFollowUpResults, which
		// would create an empty one.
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
	protected GoalSettingInterventionResult(final Parcel in) {
		super(in);
	}

	/**
	 * Android uses this to rebuild instances; createFromParcel passes the parcel to the base
	 * constructors, which read the fields in the order they were written.
	 */
	public static final Creator<GoalSettingInterventionResult> CREATOR = new Creator<GoalSettingInterventionResult>() {
		public GoalSettingInterventionResult createFromParcel(final Parcel in) {
			return new GoalSettingInterventionResult(in);
		}

		public GoalSettingInterventionResult[] newArray(final int size) {
			return new GoalSettingInterventionResult[size];
		}
	};

	public void writeToParcel(final Parcel dest, final int flags) {
		super.writeToParcel(dest, flags);
	}
}
