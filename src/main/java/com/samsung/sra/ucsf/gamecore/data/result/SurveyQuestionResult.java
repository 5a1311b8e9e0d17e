/*
 * Holds one survey question, the answer given and when it was answered, and carries them across a
 * Parcel. The Parcel constructor reads the three fields in exactly the order writeToParcel writes
 * them. Changing one side without the other shifts every later value.
 */
package com.samsung.sra.ucsf.gamecore.data.result;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

public class SurveyQuestionResult implements Parcelable {
    private String question;
    private String answer;
    /**
     * Stays 0 until setAnswerTimestamp is called, since nothing else in this class assigns it.
     */
    private long answerTimestamp;

    public SurveyQuestionResult() {}

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public long getAnswerTimestamp() {
        return answerTimestamp;
    }

    public void setAnswerTimestamp(long answerTimestamp) {
        this.answerTimestamp = answerTimestamp;
    }

    @NonNull
    @Override
    public String toString() {
        return "\n\t\tSurveyQuestionResult{" +
                "\n\t\t\tquestion='" + question + '\'' +
                "\n\t\t\tanswer='" + answer + '\'' +
                "\n\t\t\tanswerTimestamp='" + answerTimestamp + '\'' +
                "\n\t\t}";
    }

    public static final Creator<SurveyQuestionResult> CREATOR = new Creator<SurveyQuestionResult>() {
        @Override
        public SurveyQuestionResult createFromParcel(Parcel in) {
            return new SurveyQuestionResult(in);
        }

        @Override
        public SurveyQuestionResult[] newArray(int size) {
            return new SurveyQuestionResult[size];
        }
    };

    /**
     * Used by CREATOR. It skips the no-argument constructor and fills each field directly from the
     * Parcel, two strings and then a long.
     */
    protected SurveyQuestionResult(Parcel in) {
        question = in.readString();
        answer = in.readString();
        answerTimestamp = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(question);
        dest.writeString(answer);
        dest.writeLong(answerTimestamp);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the object holds only strings and a long, with no file descriptors to
        // flag.
        return 0;
    }
}
