/*
 * Records one anagram trial on top of BaseTrialResult's trial fields: its block number, the
 * anagram shown, the expected answer, the final answer, the wrong attempts and whether it was
 * skipped. A trial is correct only when the final answer is non-null and exactly equals the
 * expected answer; wrong attempts and the skip flag play no part in that test. The wrong-attempt
 * list is created on first read, so attempts can be appended without setup. AnagramChallengeResult
 * reads these trials to count hits, wrong attempts and skips. Parceling writes the base fields
 * through super, then this class's fields in a fixed order that the Parcel constructor repeats.
 */
package com.samsung.sra.ucsf.gamecore.data.result;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class AnagramChallengeTrialResult extends BaseTrialResult {
    private int block;
    private String anagram;
    private String expectedAnswer;
    private String answer;
    /**
     * This is null until getWrongAnswers creates it or setWrongAnswers assigns it.
     */
    private List<String> wrongAnswers;
    private boolean isSkipped;

    public int getBlock() {
        return block;
    }

    public void setBlock(int block) {
        this.block = block;
    }

    public String getAnagram() {
        return anagram;
    }

    public void setAnagram(String anagram) {
        this.anagram = anagram;
    }

    public String getExpectedAnswer() {
        return expectedAnswer;
    }

    public void setExpectedAnswer(String expectedAnswer) {
        this.expectedAnswer = expectedAnswer;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    /**
     * Returns the live list, so adding to it changes this trial and the miss count in
     * AnagramChallengeResult.
     */
    public List<String> getWrongAnswers() {
        if (wrongAnswers == null) {
            wrongAnswers = new ArrayList<>();
        }
        return wrongAnswers;
    }

    public void setWrongAnswers(List<String> wrongAnswers) {
        this.wrongAnswers = wrongAnswers;
    }

    public boolean isSkipped() {
        return isSkipped;
    }

    public void setSkipped(boolean skipped) {
        isSkipped = skipped;
    }

    @Override
    public boolean isCorrect() {
        // Example: the answer "Listen" against the expected "listen" is not correct, because
        // equals is case-sensitive. A null answer is never correct, even when expectedAnswer is
        // also null.
        return answer != null && answer.equals(expectedAnswer);
    }

    @NonNull
    @Override
    public String toString() {
        // Prints the wrongAnswers field directly, so a trial whose list was never created shows
        // null rather than [].
        return "\n\t\tTrialResult{" +
                "\n\t\t\ttrialNumber='" + trialNumber + "'" +
                "\n\t\t\ttrialName='" + trialName + "'" +
                "\n\t\t\tisPractice='" + isPractice + "'" +
                "\n\t\t\ttimestampStart='" + timestampStart + "'" +
                "\n\t\t\ttimestampFinish='" + timestampFinish + "'" +
                "\n\t\t\tblock='" + block + "'" +
                "\n\t\t\tanagram='" + anagram + "'" +
                "\n\t\t\texpectedAnswer='" + expectedAnswer + "'" +
                "\n\t\t\tanswer='" + answer + "'" +
                "\n\t\t\twrongAnswers='" + wrongAnswers + "'" +
                "\n\t\t\tisCorrect='" + isCorrect() + "'" +
                "\n\t\t\tisSkipped='" + isSkipped() + "'" +
                "\n\t\t}";
    }

    //region Parcelable
    public AnagramChallengeTrialResult() {
    }

    /**
     * Base fields are read first through super, then the subclass fields in writeToParcel's order;
     * reordering one side alone shifts every later field.
     */
    protected AnagramChallengeTrialResult(Parcel in) {
        super(in);
        block = in.readInt();
        anagram = in.readString();
        expectedAnswer = in.readString();
        answer = in.readString();
        // A list written as null comes back null here, and getWrongAnswers then replaces it with
        // an empty list.
        wrongAnswers = in.createStringArrayList();
        isSkipped = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(block);
        dest.writeString(anagram);
        dest.writeString(expectedAnswer);
        dest.writeString(answer);
        dest.writeStringList(wrongAnswers);
        dest.writeByte((byte) (isSkipped ? 1 : 0));
    }

    public static final Parcelable.Creator<AnagramChallengeTrialResult> CREATOR = new Parcelable.Creator<AnagramChallengeTrialResult>() {
        @Override
        public AnagramChallengeTrialResult createFromParcel(Parcel source) {
            return new AnagramChallengeTrialResult(source);
        }

        @Override
        public AnagramChallengeTrialResult[] newArray(int size) {
            return new AnagramChallengeTrialResult[size];
        }
    };
    //endregion
}
