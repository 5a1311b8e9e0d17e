/*
 * Collects the per-trial results of the number-span challenge and derives hit, miss and skip
 * counts from them, on top of the fields kept by BaseResult. The trial list is created lazily, so
 * the counters can iterate it even when nothing was set. toString calls the three counters to log
 * the totals. Parcelling writes the base fields and then the typed trial list, and the Parcel
 * constructor reads them back in that order.
 */
package com.samsung.sra.ucsf.gamecore.data.result;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class NumberSpanChallengeResult extends BaseResult {


    private List<NumberSpanChallengeTrialResult> trialResults;

    public NumberSpanChallengeResult() {
        super("NUMBER_SPAN_CHALLENGE");
    }

    /**
     * Creates and stores an empty list on first use when none was set or parcelled. The returned
     * object is the stored list, so additions to it become part of the result.
     */
    public List<NumberSpanChallengeTrialResult> getTrialResults() {
        if (trialResults == null) {
            trialResults = new ArrayList<>();
        }
        return trialResults;
    }

    public void setTrialResults(List<NumberSpanChallengeTrialResult> trialResults) {
        this.trialResults = trialResults;
    }

    /**
     * Counts trials whose isCorrect returns true, without looking at the answer. The empty check
     * returns the same 0 the loop would.
     */
    public int getNumberOfHits() {
        if (getTrialResults().isEmpty()) {
            return 0;
        }
        int hits = 0;
        for (NumberSpanChallengeTrialResult trialResult : getTrialResults()) {
            if (trialResult.isCorrect()) {
                hits++;
            }
        }
        return hits;
    }

    public int getNumberOfMisses() {
        if (getTrialResults().isEmpty()) {
            return 0;
        }
        int misses = 0;
        for (NumberSpanChallengeTrialResult trialResult : getTrialResults()) {
            // Only answered trials can be misses. A trial with a null answer is counted as a skip
            // below, and it is also counted as a hit above only if its isCorrect can return true
            // for a null answer.
            if (trialResult.getAnswer() != null && !trialResult.isCorrect()) {
                misses++;
            }
        }
        return misses;
    }

    public int getNumberOfSkips() {
        if (getTrialResults().isEmpty()) {
            return 0;
        }
        int skips = 0;
        for (NumberSpanChallengeTrialResult trialResult : getTrialResults()) {
            // A null answer is the only test for a skip. Example: three trials with answers null,
            // null and a value give 2 skips.
            if (trialResult.getAnswer() == null) {
                skips++;
            }
        }
        return skips;
    }

    @NonNull
    @Override
    public String toString() {
        // getNumberOfHits is evaluated before trialResults in this concatenation, so the list
        // already exists and an unset list prints as [] rather than null.
        return "ChallengeResult{" + "\n" +
               "\t" + "type='" + type + "'" + "\n" +
               "\t" + "version='" + version + "'" + "\n" +
               "\t" + "timezone='" + timezone + "'" + "\n" +
               "\t" + "timestamp='" + timestamp + "'" + "\n" +
               "\t" + "hits='" + getNumberOfHits() + "'" + "\n" +
               "\t" + "misses='" + getNumberOfMisses() + "'" + "\n" +
               "\t" + "skips='" + getNumberOfSkips() + "'" + "\n" +
               "\t" + "trialResults='" + trialResults + "'" + "\n" +
               "\t" + "surveyResults='" + surveyResults + "'" + "\n" +
               "\t" + "isCanceledByClose='" + isCanceledByClose + "'" + "\n" +
               "\t" + "eventList='" + eventList + "'" + "\n" +
               "}";
    }

    protected NumberSpanChallengeResult(Parcel in) {
        super(in);
        // A null list written by writeTypedList comes back as null; getTrialResults turns it into
        // an empty list on first access.
        this.trialResults = in.createTypedArrayList(NumberSpanChallengeTrialResult.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(this.trialResults);
    }


    public static final Parcelable.Creator<NumberSpanChallengeResult> CREATOR = new Parcelable.Creator<NumberSpanChallengeResult>() {
        @Override
        public NumberSpanChallengeResult createFromParcel(Parcel source) {
            return new NumberSpanChallengeResult(source);
        }

        @Override
        public NumberSpanChallengeResult[] newArray(int size) {
            return new NumberSpanChallengeResult[size];
        }
    };
}
