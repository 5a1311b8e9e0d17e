/*
 * Holds one chosen option of a follow-up answer and carries it across Android Parcels. The option
 * has three parts: the user's answer text, fixed at construction; an optional hint answer; and the
 * time it was answered. Equality and hashing prefer the hint answer: when it is present it
 * identifies the option, otherwise the user answer does. The Parcel constructor must read the
 * fields in the order writeToParcel writes them: hint, user answer, timestamp.
 */
package com.samsung.sra.ucsf.gamecore.data.result;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Objects;

public class InterventionFollowUpOptionResult implements Parcelable {

    /**
     * Starts at -1 until setAnswerTimestamp is called, and is parcelled along with the two
     * strings.
     */
    private long   answerTimestamp = -1;
    @Nullable
    private String hintAnswer;
    @Nullable
    private final String userAnswer;
    public InterventionFollowUpOptionResult(String userAnswer) {
        this.userAnswer = userAnswer;
    }

    @Nullable
    public String getHintAnswer() {
        return hintAnswer;
    }

    @Nullable
    public String getUserAnswer() {
        return userAnswer;
    }

    public void setHintAnswer(@Nullable String hintAnswer) {
        this.hintAnswer = hintAnswer;
    }

    public long getAnswerTimestamp() {
        return answerTimestamp;
    }

    public void setAnswerTimestamp(long answerTimestamp) {
        this.answerTimestamp = answerTimestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InterventionFollowUpOptionResult that = (InterventionFollowUpOptionResult) o;
        // When both sides carry a hint, the user answers are ignored, so two options with hint "a"
        // and different user text are equal. If only one side has a hint, the hint comparison
        // below fails and the result is false. If neither has a hint, the user answers decide.
        if ((this.hintAnswer != null) && (that.hintAnswer != null)) {
            return Objects.equals(hintAnswer, that.hintAnswer);
        }
        return Objects.equals(hintAnswer, that.hintAnswer) && Objects.equals(userAnswer, that.userAnswer);
    }

    @Override
    public int hashCode() {
        // Hashes the same field that equals compares first, so two options with hint "a" hash
        // alike whatever their user answers. If both fields are null, Objects.hashCode gives 0.
        Object hintOrUserAnswer = this.hintAnswer != null ? this.hintAnswer : this.userAnswer;
        return Objects.hashCode(hintOrUserAnswer);
    }

    @NonNull
    @Override
    public String toString() {
        return "\n" + "\t\t\t\t" +
               "InterventionFollowUpOptionResult{" + "\n" +
               "\t\t\t\t\t" + "hintAnswer='" + hintAnswer + "'" + "\n" +
               "\t\t\t\t\t" + "userAnswer='" + userAnswer + "'" + "\n" +
               "\t\t\t\t\t" + "answerTimestamp='" + answerTimestamp + "'" + "\n" +
               "\t\t\t\t" + "}";
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.hintAnswer);
        dest.writeString(this.userAnswer);
        dest.writeLong(this.answerTimestamp);
    }

    /**
     * Reads in write order. Assigning the final userAnswer here is allowed because this
     * constructor sets it exactly once.
     */
    protected InterventionFollowUpOptionResult(Parcel in) {
        this.hintAnswer = in.readString();
        this.userAnswer = in.readString();
        this.answerTimestamp = in.readLong();
    }

    /**
     * Android uses this to rebuild instances, including the elements of typed lists such as the
     * answer list in InterventionFollowUpResult.
     */
    public static final Creator<InterventionFollowUpOptionResult> CREATOR = new Creator<InterventionFollowUpOptionResult>() {
        @Override
        public InterventionFollowUpOptionResult createFromParcel(Parcel source) {
            return new InterventionFollowUpOptionResult(source);
        }

        @Override
        public InterventionFollowUpOptionResult[] newArray(int size) {
            return new InterventionFollowUpOptionResult[size];
        }
    };
}
