/*
 * Records one number-span trial: the sequence shown, the expected answer derived by reversing it,
 * and the answer given. The trial counts as correct only on an exact string match. Setting the
 * sequence recomputes the expected answer, so a custom expected answer must be set after
 * setNumberSequence to survive. The fields go into a Parcel after the base class's own fields and
 * are read back in the order writeToParcel writes them.
 */
package com.samsung.sra.ucsf.gamecore.data.result;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

public class NumberSpanChallengeTrialResult extends BaseTrialResult {
    private String numberSequence;
    private String expectedAnswer;
    private String answer;

    public NumberSpanChallengeTrialResult() {
    }

    public String getNumberSequence() {
        return numberSequence;
    }

    public void setNumberSequence(String numberSequence) {
        this.numberSequence = numberSequence;
        // use StringBuilder.reverse to reverse the string
        this.expectedAnswer = new StringBuilder(numberSequence).reverse().toString();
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

    @Override
    public boolean isCorrect() {
        // The null check keeps an unanswered trial incorrect. The comparison is exact, so "9274 "
        // with a trailing space fails against "9274".
        return answer != null && answer.equals(expectedAnswer);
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
                "\n\t\t\tnumberSequence='" + numberSequence + '\'' +
                "\n\t\t\texpectedAnswer='" + expectedAnswer + '\'' +
                "\n\t\t\tanswer='" + answer + '\'' +
                "\n\t\t\tisCorrect='" + isCorrect() + '\'' +
                "\n\t\t}";
    }

    public static final Parcelable.Creator<NumberSpanChallengeTrialResult> CREATOR = new Parcelable.Creator<NumberSpanChallengeTrialResult>() {
        @Override
        public NumberSpanChallengeTrialResult createFromParcel(Parcel in) {
            return new NumberSpanChallengeTrialResult(in);
        }

        @Override
        public NumberSpanChallengeTrialResult[] newArray(int size) {
            return new NumberSpanChallengeTrialResult[size];
        }
    };

    protected NumberSpanChallengeTrialResult(Parcel in) {
        super(in);
        numberSequence = in.readString();
        // Read straight into the field rather than through setNumberSequence, so an expected
        // answer set by hand before parceling is kept.
        expectedAnswer = in.readString();
        answer = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(numberSequence);
        dest.writeString(expectedAnswer);
        dest.writeString(answer);
    }
}
