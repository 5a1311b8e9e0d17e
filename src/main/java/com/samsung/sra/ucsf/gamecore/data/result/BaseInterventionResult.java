/*
 * Extends the shared result record with an intervention version string and a list of follow-up
 * results, and appends both to the parcel after the base fields. The parcel constructor reads them
 * back in the same order, so the constructor and writeToParcel must change together.
 */
package com.samsung.sra.ucsf.gamecore.data.result;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseInterventionResult extends BaseResult {

	final String interventionVersion;

	List<InterventionFollowUpResult> followUpResults;

	BaseInterventionResult(String interventionVersion, final String type) {
		super(type);
		this.interventionVersion = interventionVersion;
	}

	public String getInterventionVersion() {
		return interventionVersion;
	}

	/**
	 * Creates an empty list on first call, so callers can add follow-ups without a null check. A
	 * null list, whether set through setFollowUpResults or read back from a parcel, is also
	 * replaced here.
	 */
	public List<InterventionFollowUpResult> getFollowUpResults() {
		if (followUpResults == null)
			followUpResults = new ArrayList<InterventionFollowUpResult>();
		return followUpResults;
	}

	public void setFollowUpResults(List<InterventionFollowUpResult> followUpResults) {
		this.followUpResults = followUpResults;
	}

	// Supporting reading these from Parcel
	BaseInterventionResult(final Parcel in) {
		super(in);
		interventionVersion = in.readString();
		followUpResults = in.createTypedArrayList(InterventionFollowUpResult.CREATOR);
	}

	public void writeToParcel(final Parcel dest, final int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(interventionVersion);
		dest.writeTypedList(followUpResults);
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
