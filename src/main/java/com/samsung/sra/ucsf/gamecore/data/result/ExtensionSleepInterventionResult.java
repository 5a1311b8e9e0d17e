/*
 * Sleep intervention result for sleep extension that fixes the intervention version and type
 * strings and adds no fields. It parcels exactly as the sleep base class does.
 */
package com.samsung.sra.ucsf.gamecore.data.result;

import android.os.Parcel;
import android.support.annotation.NonNull;

public class ExtensionSleepInterventionResult extends BaseSleepInterventionResult {

	public ExtensionSleepInterventionResult(int dayCount) {
		// The caller supplies only the day count; the version and type are constants.
		super(dayCount, "EXPERIMENTAL_INTERVENTION", "EXTENSION_SLEEP_INTERVENTION");
	}

	@NonNull
	@Override
	public String toString() {
		// Prints every stored field. The survey and event lists show null when they were never set
		// or created.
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
	protected ExtensionSleepInterventionResult(final Parcel in) {
		super(in);
	}

	/**
	 * Android uses this to rebuild instances from parcels written by this class's writeToParcel.
	 */
	public static final Creator<ExtensionSleepInterventionResult> CREATOR = new Creator<ExtensionSleepInterventionResult>() {
		public ExtensionSleepInterventionResult createFromParcel(final Parcel in) {
			return new ExtensionSleepInterventionResult(in);
		}

		public ExtensionSleepInterventionResult[] newArray(final int size) {
			return new ExtensionSleepInterventionResult[size];
		}
	};

	public void writeToParcel(final Parcel dest, final int flags) {
		super.writeToParcel(dest, flags);
	}

}
