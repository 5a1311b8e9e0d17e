/*
 * Collects the trials of one color-word challenge and derives hit, miss and skip counts from each
 * trial's answer and assigned color. The trial list follows the base fields in the parcel. The
 * counters go through getTrialResults, which creates the list when it is null, so calling any of
 * them replaces a null list with an empty one.
 */
package com.samsung.sra.ucsf.gamecore.data.result;

import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class ColorWordChallengeResult extends BaseResult {
	@Nullable
	private List<ColorWordChallengeTrialResult> trialResults;

	public ColorWordChallengeResult() {
		super("COLOR_WORD_CHALLENGE");
	}

	public List<ColorWordChallengeTrialResult> getTrialResults() {
		if (trialResults == null)
			trialResults = new ArrayList<>();
		return trialResults;
	}

	public void setTrialResults(final List<ColorWordChallengeTrialResult> trialResults) {
		this.trialResults = trialResults;
	}

	/**
	 * Counts the trials whose answer equals the assigned color.
	 */
	public int getNumberOfHits() {
		if (getTrialResults().isEmpty()) return 0;
		int count = 0;

		for (ColorWordChallengeTrialResult trialResult : getTrialResults())
			if (trialResult.isCorrect())
				count++;

		return count;
	}

	/**
	 * Counts answered trials whose answer is positive and wrong. Example: answers 2, 3 and -1
	 * against assigned colors 2, 1 and 0 give 1 hit, 1 miss and 1 skip. An answer of 0 that
	 * differs from its color falls into none of the three counts.
	 */
	public int getNumberOfMisses() {
		if (getTrialResults().isEmpty()) return 0;
		int count = 0;

		for (ColorWordChallengeTrialResult trialResult : getTrialResults())
			if ((trialResult.getAnswer() > 0) && !trialResult.isCorrect())
				count++;

		return count;
	}

	/**
	 * Any negative answer counts as a skip, including the default -1 of a trial that was never
	 * answered.
	 */
	public int getNumberOfSkips() {
		if (getTrialResults().isEmpty()) return 0;
		int count = 0;

		for (ColorWordChallengeTrialResult trialResult : getTrialResults())
			if (trialResult.getAnswer() < 0)
				count++;

		return count;
	}

	@NonNull
	@Override
	public String toString() {
		// The hit, miss and skip counts are computed before trialResults is printed, so an unset
		// list prints as [] rather than null.
		return "ChallengeResult{" +
				"\n\ttype='" + type + '\'' +
				"\n\tversion='" + version + '\'' +
				"\n\ttimezone='" + timezone + '\'' +
				"\n\ttimestamp='" + timestamp + '\'' +
				"\n\thits='" + getNumberOfHits() + '\'' +
				"\n\tmisses='" + getNumberOfMisses() + '\'' +
				"\n\tskips='" + getNumberOfSkips() + '\'' +
				"\n\ttrialResults='" + trialResults + '\'' +
				"\n\tsurveyResults='" + surveyResults + '\'' +
				"\n\tisCanceledByClose='" + isCanceledByClose + '\'' +
				"\n\teventList='" + eventList + '\'' +
				"\n}";
	}

	// Supporting reading these from Parcel
	protected ColorWordChallengeResult(final Parcel in) {
		super(in);
		trialResults = in.createTypedArrayList(ColorWordChallengeTrialResult.CREATOR);
	}

	public static final Creator<ColorWordChallengeResult> CREATOR = new Creator<ColorWordChallengeResult>() {
		public ColorWordChallengeResult createFromParcel(final Parcel in) {
			return new ColorWordChallengeResult(in);
		}

		public ColorWordChallengeResult[] newArray(final int size) {
			return new ColorWordChallengeResult[size];
		}
	};

	public void writeToParcel(final Parcel dest, final int flags) {
		super.writeToParcel(dest, flags);
		// Written after the base fields, matching the read in the parcel constructor.
		dest.writeTypedList(trialResults);
	}
}
