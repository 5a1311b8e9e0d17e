/*
 * Holds the fields common to every task result: a fixed format version, the task type string,
 * timestamp, timezone ID, cancel flag, survey answers and events. It flattens them into an Android
 * Parcel. Subclasses call the parcel constructor and writeToParcel first and then add their own
 * fields, so these base fields always lead the parcel. The field order in writeToParcel must match
 * the parcel constructor exactly.
 */
package com.samsung.sra.ucsf.gamecore.data.result;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public abstract class BaseResult implements Parcelable {
	final String version;
	final String type;
	long timestamp;
	String timezone;
	boolean isCanceledByClose;
	List<SurveyQuestionResult> surveyResults;
	List<TaskEvent> eventList;

	/**
	 * The version is fixed at "1.0.0" and the timezone is taken from the device default at
	 * creation. The timestamp stays 0 until setTimestamp is called.
	 */
	BaseResult(final String type) {
		version = "1.0.0";
		this.type = type;
		timezone = TimeZone.getDefault().getID();
	}

	public String getType() {
		return type;
	}

	public String getVersion() {
		return version;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(final long timestamp) {
		this.timestamp = timestamp;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(final String timezone) {
		this.timezone = timezone;
	}

	/**
	 * Unlike getEventList, this does not create a list, so it returns null until one is set or
	 * read from a parcel.
	 */
	public List<SurveyQuestionResult> getSurveyResults() {
		return surveyResults;
	}


	public void setSurveyResults(List<SurveyQuestionResult> surveyResults) {
		this.surveyResults = surveyResults;
	}

	public boolean isCanceledByClose() {
		return isCanceledByClose;
	}

	public void setCanceledByClose(final boolean canceledByClose) {
		isCanceledByClose = canceledByClose;
	}

	public List<TaskEvent> getEventList() {
		if (eventList == null)
			eventList = new ArrayList<>();
		return eventList;
	}

	// Supporting reading these from Parcel
	BaseResult(final Parcel in) {
		version = in.readString();
		type = in.readString();
		timezone = in.readString();
		timestamp = in.readLong();
		surveyResults = in.createTypedArrayList(SurveyQuestionResult.CREATOR);
		eventList = in.createTypedArrayList(TaskEvent.CREATOR);
		// Booleans travel as a byte, 1 for true and 0 for false, and any nonzero byte reads back
		// as true.
		isCanceledByClose = in.readByte() != 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(version);
		dest.writeString(type);
		dest.writeString(timezone);
		dest.writeLong(timestamp);
		dest.writeTypedList(surveyResults);
		dest.writeTypedList(eventList);
		dest.writeByte((byte) (isCanceledByClose ? 1 : 0));
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
