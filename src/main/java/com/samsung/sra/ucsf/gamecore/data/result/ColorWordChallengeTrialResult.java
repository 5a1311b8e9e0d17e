/*
 * One trial of the color-word challenge: the word shown, its assigned color, its category and the
 * color the user picked. isCorrect compares the pick with the assigned color, and the challenge
 * result uses this to count hits and misses. The parcel holds the base trial fields first, then
 * word, assigned color, answer and category.
 */
package com.samsung.sra.ucsf.gamecore.data.result;

import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class ColorWordChallengeTrialResult extends BaseTrialResult {
	@Nullable
	private String word;
	private int colorAssignment;
	// color that user selected; -1 when no answer is given yet
	private int answer = -1;
	private int category;

	public ColorWordChallengeTrialResult() {
	}

	// Supporting reading these from Parcel
	protected ColorWordChallengeTrialResult(final Parcel in) {
		// Reads the answer from the parcel, so the -1 default applies only to trials built with
		// the public constructor.
		super(in);
		word = in.readString();
		colorAssignment = in.readInt();
		answer = in.readInt();
		category = in.readInt();
	}

	@Nullable
	public String getWord() {
		return word;
	}

	public void setWord(@Nullable final String word) {
		this.word = word;
	}

	public int getColorAssignment() {
		return colorAssignment;
	}

	public void setColorAssignment(final int colorAssignment) {
		this.colorAssignment = colorAssignment;
	}

	public int getAnswer() {
		return answer;
	}

	public void setAnswer(final int answer) {
		this.answer = answer;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(final int category) {
		this.category = category;
	}

	/**
	 * Example: colorAssignment 2 with answer 2 gives true. An unanswered trial (answer -1) is
	 * false unless colorAssignment is also -1.
	 */
	@Override
	public boolean isCorrect() {
		return answer == colorAssignment;
	}

	@NonNull
	@Override
	public String toString() {
		return "\n\t\tTrialResult{" +
				"\n\t\t\ttrialNumber='" + trialNumber + '\'' +
				"\n\t\t\ttrialName='" + trialName + '\'' +
				"\n\t\t\tisPractice='" + isPractice + '\'' +
				"\n\t\t\ttimestampStart='" + timestampStart + '\'' +
				"\n\t\t\ttimestampFinish='" + timestampFinish + '\'' +
				"\n\t\t\tword='" + word + '\'' +
				"\n\t\t\tcategory='" + category + '\'' +
				"\n\t\t\tcolorAssignment='" + colorAssignment + '\'' +
				"\n\t\t\tanswer='" + answer + '\'' +
				"\n\t\t\tisCorrect='" + isCorrect() + '\'' +
				"\n\t\t}";
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// These writes must stay in the same order as the reads in the parcel constructor.
		super.writeToParcel(dest, flags);
		dest.writeString(word);
		dest.writeInt(colorAssignment);
		dest.writeInt(answer);
		dest.writeInt(category);
	}

	public static final Creator<ColorWordChallengeTrialResult> CREATOR = new Creator<ColorWordChallengeTrialResult>() {
		public ColorWordChallengeTrialResult createFromParcel(final Parcel in) {
			return new ColorWordChallengeTrialResult(in);
		}

		public ColorWordChallengeTrialResult[] newArray(final int size) {
			return new ColorWordChallengeTrialResult[size];
		}
	};
}
