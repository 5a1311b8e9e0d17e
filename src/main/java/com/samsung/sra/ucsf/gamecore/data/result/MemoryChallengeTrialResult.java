/*
 * One memory-challenge trial: the image shown, the expected word and the user's answer, added to
 * the BaseTrialResult fields. isCorrect compares the answer with the word, and
 * MemoryChallengeResult counts hits, misses and skips from it. The Parcel order is base fields,
 * then image, word, answer.
 */
package com.samsung.sra.ucsf.gamecore.data.result;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

public class MemoryChallengeTrialResult extends BaseTrialResult {

    private String image;
    private String word;
    /**
     * User answer for this trial.
     */
    private String answer;

    public MemoryChallengeTrialResult() {
    }

    public String getImage() {
        return image;
    }

    /**
     * Removes every occurrence of "img" from the value, so "img12" becomes "12" and "imgimg"
     * becomes an empty string. A null value throws NullPointerException at contains.
     */
    public void setImage(String value) {
        this.image = value.contains("img") ? value.replace("img", "") : value;
    }


    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    /**
     * The comparison is exact and case-sensitive. A null answer is never correct, and if the word
     * is null, no answer is correct because equals(null) is false.
     */
    @Override
    public boolean isCorrect() {
        return answer != null && answer.equals(word);
    }

    @NonNull
    @Override
    public String toString() {
        return "\n" + "\t\t" +
               "TrialResult{" + "\n" +
               "\t\t\t" + "trialNumber='" + trialNumber + "'" + "\n" +
               "\t\t\t" + "trialName='" + trialName + "'" + "\n" +
               "\t\t\t" + "isPractice='" + isPractice + "'" + "\n" +
               "\t\t\t" + "timestampStart='" + timestampStart + "'" + "\n" +
               "\t\t\t" + "timestampFinish='" + timestampFinish + "'" + "\n" +
               "\t\t\t" + "image='" + image + "'" + "\n" +
               "\t\t\t" + "word='" + word + "'" + "\n" +
               "\t\t\t" + "answer='" + answer + "'" + "\n" +
               "\t\t\t" + "isCorrect='" + isCorrect() + "'" + "\n" +
               "\t\t" + "}";
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.image);
        dest.writeString(this.word);
        dest.writeString(this.answer);
    }

    /**
     * Base fields come first, then image, word and answer in the order writeToParcel writes them.
     */
    protected MemoryChallengeTrialResult(Parcel in) {
        super(in);
        this.image = in.readString();
        this.word = in.readString();
        this.answer = in.readString();
    }

    public static final Parcelable.Creator<MemoryChallengeTrialResult> CREATOR = new Parcelable.Creator<MemoryChallengeTrialResult>() {
        @Override
        public MemoryChallengeTrialResult createFromParcel(Parcel source) {
            return new MemoryChallengeTrialResult(source);
        }

        @Override
        public MemoryChallengeTrialResult[] newArray(int size) {
            return new MemoryChallengeTrialResult[size];
        }
    };
}
