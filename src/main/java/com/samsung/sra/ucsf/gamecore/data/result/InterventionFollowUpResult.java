/*
 * Pairs a follow-up question with the list of option results the user picked, and moves both
 * across a Parcel. writeToParcel writes the question and then the typed list. The Parcel
 * constructor reads them back in the same order, rebuilding each element through the option
 * class's CREATOR.
 */
package com.samsung.sra.ucsf.gamecore.data.result;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.List;

public class InterventionFollowUpResult implements Parcelable {

    private String question;
    /**
     * Stays null until setAnswer is called. writeTypedList and createTypedArrayList carry a null
     * list through, so a null answer comes back as null.
     */
    private List<InterventionFollowUpOptionResult> answer;

    public InterventionFollowUpResult() {
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public List<InterventionFollowUpOptionResult> getAnswer() {
        return answer;
    }

    public void setAnswer(List<InterventionFollowUpOptionResult> answer) {
        this.answer = answer;
    }

    @NonNull
    @Override
    public String toString() {
        return "\n" + "\t\t" +
               "InterventionFollowUpResult{" + "\n" +
               "\t\t\t" + "question='" + question + "'" + "\n" +
               "\t\t\t" + "answer='" + answer + "'" + "\n" +
               "\t\t" + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.question);
        // Only the elements are written, not the list class, so the reading side always gets an
        // ArrayList back whatever List was set.
        dest.writeTypedList(this.answer);
    }

    protected InterventionFollowUpResult(Parcel in) {
        this.question = in.readString();
        this.answer = in.createTypedArrayList(InterventionFollowUpOptionResult.CREATOR);
    }

    public static final Creator<InterventionFollowUpResult> CREATOR = new Creator<InterventionFollowUpResult>() {
        @Override
        public InterventionFollowUpResult createFromParcel(Parcel source) {
            return new InterventionFollowUpResult(source);
        }

        @Override
        public InterventionFollowUpResult[] newArray(int size) {
            return new InterventionFollowUpResult[size];
        }
    };
}
