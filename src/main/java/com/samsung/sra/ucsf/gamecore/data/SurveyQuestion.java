/*
 * Pairs a question string id with a string-array id holding the possible answers, and records
 * which answer was picked and when. Both answer fields start at -1. isAnswerValid accepts an
 * answer only when the index is at least 0 and the timestamp is above 0. All four fields go
 * through a Parcel in one fixed order.
 */
package com.samsung.sra.ucsf.gamecore.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.ArrayRes;
import android.support.annotation.StringRes;

public class SurveyQuestion implements Parcelable {
    @StringRes
    public final int question;
    @ArrayRes
    public final int answers;

    /**
     * 0-based response selection
     */
    public int answerIndex = -1;
    /**
     * This is -1 until answered. isAnswerValid needs it above 0, so a timestamp of 0 also counts
     * as unanswered.
     */
    public long answerTimestamp = -1;

    public SurveyQuestion(@StringRes int question, @ArrayRes int answers) {
        this.question = question;
        this.answers = answers;
    }

    protected SurveyQuestion(Parcel in) {
        question = in.readInt();
        answers = in.readInt();
        answerIndex = in.readInt();
        answerTimestamp = in.readLong();
    }

    /**
     * Example: answerIndex 2 with answerTimestamp -1 is still invalid, because both fields must be
     * set.
     */
    public boolean isAnswerValid() {
        return answerIndex >= 0 && answerTimestamp > 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(question);
        dest.writeInt(answers);
        dest.writeInt(answerIndex);
        dest.writeLong(answerTimestamp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SurveyQuestion> CREATOR = new Creator<SurveyQuestion>() {
        @Override
        public SurveyQuestion createFromParcel(Parcel source) {
            return new SurveyQuestion(source);
        }

        @Override
        public SurveyQuestion[] newArray(int size) {
            return new SurveyQuestion[size];
        }
    };
}
