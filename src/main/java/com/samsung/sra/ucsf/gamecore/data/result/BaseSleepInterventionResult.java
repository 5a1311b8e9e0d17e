/*
 * Extends the shared result with a day count and an intervention version, written to the parcel
 * after the base fields and read back in the same order.
 */
package com.samsung.sra.ucsf.gamecore.data.result;

import android.os.Parcel;

public abstract class BaseSleepInterventionResult extends BaseResult {

	/**
	 * Has no getter here; subclasses read it directly, for example in toString.
	 */
	final int dayCount;

	final String interventionVersion;

	BaseSleepInterventionResult(int dayCount, String interventionVersion, final String type) {
		super(type);
		this.dayCount = dayCount;
		this.interventionVersion = interventionVersion;
	}

	public String getInterventionVersion() {
		return interventionVersion;
	}

	// Supporting reading these from Parcel
	BaseSleepInterventionResult(final Parcel in) {
		super(in);
		dayCount = in.readInt();
		interventionVersion = in.readString();
	}

	public void writeToParcel(final Parcel dest, final int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(dayCount);
		dest.writeString(interventionVersion);
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
