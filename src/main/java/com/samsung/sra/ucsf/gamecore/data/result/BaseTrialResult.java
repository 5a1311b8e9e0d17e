/*
 * Base record for one trial: its number, name, practice flag and start and finish times, with
 * correctness left to each subclass through isCorrect. Subclasses chain the parcel constructor and
 * writeToParcel, so these five fields always come first in the parcel, in the order written.
 */
package com.samsung.sra.ucsf.gamecore.data.result;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class BaseTrialResult implements Parcelable {
	int trialNumber;
	String trialName;
	boolean isPractice;
	long timestampStart;
	long timestampFinish;

	/**
	 * Leaves every field at its default (0, null or false) until the setters fill it in.
	 */
	BaseTrialResult() {   }

	public abstract boolean isCorrect();

	public int getTrialNumber() {
		return trialNumber;
	}

	public void setTrialNumber(final int trialNumber) {
		this.trialNumber = trialNumber;
	}

	public String getTrialName() {
		return trialName;
	}

	public void setTrialName(final String trialName) {
		this.trialName = trialName;
	}

	public boolean isPractice() {
		return isPractice;
	}

	public void setPractice(final boolean practice) {
		isPractice = practice;
	}

	public long getTimestampStart() {
		return timestampStart;
	}

	public void setTimestampStart(final long timestampStart) {
		this.timestampStart = timestampStart;
	}

	public long getTimestampFinish() {
		return timestampFinish;
	}

	public void setTimestampFinish(final long timestampFinish) {
		this.timestampFinish = timestampFinish;
	}

	// Supporting reading these from Parcel
	BaseTrialResult(final Parcel in) {
		trialNumber = in.readInt();
		trialName = in.readString();
		// The practice flag is stored as a byte, 1 for true and 0 for false.
		isPractice = in.readByte() != 0;
		timestampStart = in.readLong();
		timestampFinish = in.readLong();
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeInt(trialNumber);
		dest.writeString(trialName);
		dest.writeByte((byte) (isPractice ? 1 : 0));
		dest.writeLong(timestampStart);
		dest.writeLong(timestampFinish);
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
