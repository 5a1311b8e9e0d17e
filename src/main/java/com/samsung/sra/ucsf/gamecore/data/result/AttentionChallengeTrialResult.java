/*
 * Records one attention trial on top of BaseTrialResult's trial fields. It stores the running
 * totals of stimuli and targets when the trial ended, whether this stimulus was a target, whether
 * the participant answered positive, and how long the answer took. A trial is correct when the
 * answer flag matches the target flag, so hits and correct rejections both count as correct.
 * AttentionChallengeResult sorts trials into hits, misses, false alarms and correct rejections
 * from the same two flags, and averages answerTime. Parceling writes the base fields through
 * super, then five fields in a fixed order that the Parcel constructor repeats.
 */
package com.samsung.sra.ucsf.gamecore.data.result;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

public class AttentionChallengeTrialResult extends BaseTrialResult {
    /**
     * total number of stimuli inputs when trial completed
     */
    private long numberOfStimuli;

    /**
     * total number of targets inputs when trial completed
     */
    private long numberOfTargets;

    /**
     * true if the current stimulus is an target, false if otherwise
     */
    private boolean isTarget;

    /**
     * true if the participant's answer is positive, false if otherwise
     */
    private boolean isAnswerPositive;

    /**
     * participant's answer time
     */
    private long answerTime;

    public long getNumberOfStimuli() {
        return numberOfStimuli;
    }

    public void setNumberOfStimuli(long numberOfStimuli) {
        this.numberOfStimuli = numberOfStimuli;
    }

    public long getNumberOfTargets() {
        return numberOfTargets;
    }

    public void setNumberOfTargets(long numberOfTargets) {
        this.numberOfTargets = numberOfTargets;
    }

    public boolean isTarget() {
        return isTarget;
    }

    public void setTarget(boolean target) {
        isTarget = target;
    }

    public boolean isAnswerPositive() {
        return isAnswerPositive;
    }

    /**
     * Sets isAnswerPositive; the setter name differs from both the field and its getter.
     */
    public void setAnswer(boolean answerPositive) {
        isAnswerPositive = answerPositive;
    }

    public long getAnswerTime() {
        return answerTime;
    }

    /**
     * Stored exactly as given, and AttentionChallengeResult averages these raw values across
     * trials.
     */
    public void setAnswerTime(long answerTime) {
        this.answerTime = answerTime;
    }

    @Override
    public boolean isCorrect() {
        // Example: a target with a negative answer gives false, which is a miss. A non-target with
        // a negative answer gives true, which is a correct rejection.
        return isTarget == isAnswerPositive;
    }

    @NonNull
    @Override
    public String toString() {
        return "\n\t\tTrialResult{" +
                "\n\t\t\ttrialNumber='" + trialNumber + "'" +
                "\n\t\t\ttrialName='" + trialName + "'" +
                "\n\t\t\tisPractice='" + isPractice + "'" +
                "\n\t\t\ttimestampStart='" + timestampStart + "'" +
                "\n\t\t\ttimestampFinish='" + timestampFinish + "'" +
                "\n\t\t\tnumberOfStimuli='" + numberOfStimuli + "'" +
                "\n\t\t\tnumberOfTargets='" + numberOfTargets + "'" +
                "\n\t\t\tisTarget='" + isTarget + "'" +
                "\n\t\t\tisAnswerPositive='" + isAnswerPositive + "'" +
                "\n\t\t\tanswerTime='" + answerTime + "'" +
                "\n\t\t\tisCorrect='" + isCorrect() + "'" +
                "\n\t\t}";
    }

    //region Parcelable
    public AttentionChallengeTrialResult() {
    }

    /**
     * After super, the two longs, the two flag bytes and answerTime are read in writeToParcel's
     * order; reordering one side alone shifts every later field.
     */
    protected AttentionChallengeTrialResult(Parcel in) {
        super(in);
        numberOfStimuli = in.readLong();
        numberOfTargets = in.readLong();
        isTarget = in.readByte() != 0;
        isAnswerPositive = in.readByte() != 0;
        answerTime = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(numberOfStimuli);
        dest.writeLong(numberOfTargets);
        // Each boolean is written as one byte, 1 or 0, and the reader treats any nonzero byte as
        // true.
        dest.writeByte((byte) (isTarget ? 1 : 0));
        dest.writeByte((byte) (isAnswerPositive ? 1 : 0));
        dest.writeLong(answerTime);
    }

    /**
     * Parcelable requires this static field; it rebuilds trials through the protected Parcel
     * constructor.
     */
    public static final Parcelable.Creator<AttentionChallengeTrialResult> CREATOR = new Parcelable.Creator<AttentionChallengeTrialResult>() {
        @Override
        public AttentionChallengeTrialResult createFromParcel(Parcel source) {
            return new AttentionChallengeTrialResult(source);
        }

        @Override
        public AttentionChallengeTrialResult[] newArray(int size) {
            return new AttentionChallengeTrialResult[size];
        }
    };
    //endregion
}
