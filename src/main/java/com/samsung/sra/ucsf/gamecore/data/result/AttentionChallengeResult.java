/*
 * Collects the per-trial outcomes of an attention challenge under the result type
 * "ATTENTION_CHALLENGE" and derives signal-detection counts and a mean answer time from them. Each
 * trial falls into exactly one of four cells, set by its target flag and its answer flag. A target
 * answered positive is a hit, and a target answered negative is a miss. A non-target answered
 * positive is a false alarm, and a non-target answered negative is a correct rejection. The four
 * counts therefore sum to the number of trials. Every figure is recomputed from the list on each
 * call. Parceling writes the BaseResult fields through super and then the trial list, and reading
 * follows the same order.
 */
package com.samsung.sra.ucsf.gamecore.data.result;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class AttentionChallengeResult extends BaseResult {

    /**
     * This is null until getTrialResults creates it or setTrialResults assigns it.
     */
    private List<AttentionChallengeTrialResult> trialResults;

    public AttentionChallengeResult() {
        super("ATTENTION_CHALLENGE");
    }

    public List<AttentionChallengeTrialResult> getTrialResults() {
        if (trialResults == null) {
            trialResults = new ArrayList<>();
        }
        return trialResults;
    }

    public void setTrialResults(List<AttentionChallengeTrialResult> trialResults) {
        this.trialResults = trialResults;
    }

    public int getNumberOfHits() {
        if (getTrialResults().isEmpty()) return 0;

        int hits = 0;

        for (AttentionChallengeTrialResult trialResult : getTrialResults()) {
            // Hit example: trials (target, positive), (target, negative) and (non-target,
            // positive) give 1 hit, 1 miss and 1 false alarm.
            if (trialResult.isTarget() && trialResult.isAnswerPositive()) {
                hits++;
            }
        }

        return hits;
    }

    public int getNumberOfMisses() {
        if (getTrialResults().isEmpty()) return 0;

        int misses = 0;

        // Iterates the field rather than the getter. This relies on the getTrialResults() call
        // above having already created the list.
        for (AttentionChallengeTrialResult trialResult : trialResults) {
            if (trialResult.isTarget() && !trialResult.isAnswerPositive()) {
                misses++;
            }
        }

        return misses;
    }

    public int getNumberOfFalseAlarms() {
        if (getTrialResults().isEmpty()) return 0;

        int falseAlarms = 0;

        for (AttentionChallengeTrialResult trialResult : trialResults) {
            if (!trialResult.isTarget() && trialResult.isAnswerPositive()) {
                falseAlarms++;
            }
        }

        return falseAlarms;
    }

    public int getNumberOfCorrectRejections() {
        if (getTrialResults().isEmpty()) return 0;

        int correctRejections = 0;

        for (AttentionChallengeTrialResult trialResult : trialResults) {
            if (!trialResult.isTarget() && !trialResult.isAnswerPositive()) {
                correctRejections++;
            }
        }

        return correctRejections;
    }

    public long getAvgAnswerTime() {
        // The early return also keeps the division below from running on a size of zero.
        if (getTrialResults().isEmpty()) return 0;

        long avgAnswerTime = 0;

        for (AttentionChallengeTrialResult trialResult : trialResults) {
            avgAnswerTime += trialResult.getAnswerTime();
        }

        // The sum is divided as a float and cast back, so the fraction is dropped. Example: 300,
        // 450 and 500 sum to 1250, and 1250 / 3 = 416.67, stored as 416.
        avgAnswerTime = (long) ((float) avgAnswerTime / trialResults.size());

        return avgAnswerTime;
    }

    @NonNull
    @Override
    public String toString() {
        // The count getters run before trialResults is printed and create the list if needed, so
        // an empty result prints [] rather than null.
        return "ChallengeResult{" +
                "\n\ttype='" + type + "'" +
                "\n\tversion='" + version + "'" +
                "\n\ttimezone='" + timezone + "'" +
                "\n\ttimestamp='" + timestamp + "'" +
                "\n\thits='" + getNumberOfHits() + "'" +
                "\n\tmisses='" + getNumberOfMisses() + "'" +
                "\n\tfalseAlarms='" + getNumberOfFalseAlarms() + "'" +
                "\n\tcorrectRejections='" + getNumberOfCorrectRejections() + "'" +
                "\n\tavgAnswerTime='" + getAvgAnswerTime() + "'" +
                "\n\ttrialResults='" + trialResults + "'" +
                "\n\tsurveyResults='" + surveyResults + "'" +
                "\n\tisCanceledByClose='" + isCanceledByClose + "'" +
                "\n\teventList='" + eventList + "'" +
                "\n}";
    }

    //region Parcelable
    protected AttentionChallengeResult(Parcel in) {
        super(in);
        // Reads the trial list after the base fields to mirror writeToParcel; a list written as
        // null comes back null.
        trialResults = in.createTypedArrayList(AttentionChallengeTrialResult.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // A null list is written as absent, and getTrialResults later replaces the null read back
        // with an empty list.
        dest.writeTypedList(trialResults);
    }

    public static final Parcelable.Creator<AttentionChallengeResult> CREATOR = new Parcelable.Creator<AttentionChallengeResult>() {
        @Override
        public AttentionChallengeResult createFromParcel(Parcel source) {
            return new AttentionChallengeResult(source);
        }

        @Override
        public AttentionChallengeResult[] newArray(int size) {
            return new AttentionChallengeResult[size];
        }
    };
    //endregion
}
