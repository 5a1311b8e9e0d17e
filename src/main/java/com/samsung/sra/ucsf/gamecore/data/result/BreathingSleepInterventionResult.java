/*
 * Sleep intervention result for the breathing task that fixes the intervention version and type
 * strings and adds no fields of its own. Its parcel form is therefore exactly that of the sleep
 * base class.
 */
package com.samsung.sra.ucsf.gamecore.data.result;

import android.os.Parcel;
import android.support.annotation.NonNull;

public class BreathingSleepInterventionResult extends BaseSleepInterventionResult {

	public BreathingSleepInterventionResult(final int dayCount) {
		// Only the day count comes from the caller; both the intervention version and the type are
		// constants.
		super(dayCount, "INTERVENTION_VERSION_CONTROL", "BREATHING_TASK_SLEEP_INTERVENTION");
	}

	@NonNull
	@Override
	public String toString() {
		// Multi-line dump for logs. Lists are printed with their own toString and print null when
		// they were never set or created.
		return "InterventionResult{" +
				"\n\ttype='" + type + '\'' +
				"\n\tversion='" + version + '\'' +
				"\n\ttimezone='" + timezone + '\'' +
				"\n\ttimestamp='" + timestamp + '\'' +
				"\n\tinterventionVersion='" + interventionVersion + '\'' +
				"\n\tdayCount='" + dayCount + '\'' +
				"\n\tsurveyResults='" + surveyResults + '\'' +
				"\n\tisCanceledByClose='" + isCanceledByClose + '\'' +
				"\n\teventList='" + eventList + '\'' +
				"\n}";
	}

	// Supporting reading these from Parcel
	protected BreathingSleepInterventionResult(final Parcel in) {
		super(in);
	}

	/**
	 * Lets Android rebuild this class from a parcel, which must have been written by this class's
	 * writeToParcel.
	 */
	public static final Creator<BreathingSleepInterventionResult> CREATOR = new Creator<BreathingSleepInterventionResult>() {
		public BreathingSleepInterventionResult createFromParcel(final Parcel in) {
			return new BreathingSleepInterventionResult(in);
		}

		public BreathingSleepInterventionResult[] newArray(final int size) {
			return new BreathingSleepInterventionResult[size];
		}
	};

	public void writeToParcel(final Parcel dest, final int flags) {
		super.writeToParcel(dest, flags);
	}
}
