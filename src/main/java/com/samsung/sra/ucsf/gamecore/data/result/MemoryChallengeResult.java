/*
 * Collects the per-trial results of the memory challenge and derives hit, miss and skip counts
 * from them, on top of the fields kept by BaseResult. The trial list is created lazily, so the
 * counting methods can always iterate it. toString calls each counter to log the totals. The
 * Parcel constructor reads the base fields first and then the typed trial list, mirroring
 * writeToParcel.
 */
package com.samsung.sra.ucsf.gamecore.data.result;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class MemoryChallengeResult extends BaseResult {


    private List<MemoryChallengeTrialResult> trialResults;

    public MemoryChallengeResult() {
        super("MEMORY_CHALLENGE");
    }

    /**
     * On the first call with no list set or parcelled, creates an empty list and keeps it. Callers
     * can add trials to the returned object directly, since it is the list held in the field.
     */
    public List<MemoryChallengeTrialResult> getTrialResults() {
        if (trialResults == null) {
            trialResults = new ArrayList<>();
        }
        return trialResults;
    }

    public void setTrialResults(List<MemoryChallengeTrialResult> trialResults) {
        this.trialResults = trialResults;
    }

    /**
     * A hit is any trial whose isCorrect returns true. The empty check returns the same 0 the loop
     * would.
     */
    public int getNumberOfHits() {
        if (getTrialResults().isEmpty()) {
            return 0;
        }
        int hits = 0;
        for (MemoryChallengeTrialResult trialResult : getTrialResults()) {
            if (trialResult.isCorrect()) {
                hits++;
            }
        }
        return hits;
    }

    /**
     * A miss needs a non-null answer that is wrong. Because MemoryChallengeTrialResult.isCorrect
     * is false for a null answer, each trial falls in exactly one of hits, misses or skips.
     * Example: answers "cat", null, "dog" for words "cat", "bird", "fox" give 1 hit, 1 skip and 1
     * miss.
     */
    public int getNumberOfMisses() {
        if (getTrialResults().isEmpty()) {
            return 0;
        }
        int misses = 0;
        for (MemoryChallengeTrialResult trialResult : getTrialResults()) {
            if (trialResult.getAnswer() != null && !trialResult.isCorrect()) {
                misses++;
            }
        }
        return misses;
    }

    /**
     * Any trial with a null answer counts as a skip, whatever its word.
     */
    public int getNumberOfSkips() {
        if (getTrialResults().isEmpty()) {
            return 0;
        }
        int skips = 0;
        for (MemoryChallengeTrialResult trialResult : getTrialResults()) {
            if (trialResult.getAnswer() == null) {
                skips++;
            }
        }
        return skips;
    }

    @NonNull
    @Override
    public String toString() {
        // The operands are evaluated left to right, so getNumberOfHits has already created the
        // list when trialResults is printed. A list that was never set therefore shows as []
        // rather than null.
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

    protected MemoryChallengeResult(Parcel in) {
        super(in);
        // createTypedArrayList returns null if a null list was written; getTrialResults replaces
        // it with an empty list on first use.
        this.trialResults = in.createTypedArrayList(MemoryChallengeTrialResult.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(this.trialResults);
    }


    public static final Parcelable.Creator<MemoryChallengeResult> CREATOR = new Parcelable.Creator<MemoryChallengeResult>() {
        @Override
        public MemoryChallengeResult createFromParcel(Parcel source) {
            return new MemoryChallengeResult(source);
        }

        @Override
        public MemoryChallengeResult[] newArray(int size) {
            return new MemoryChallengeResult[size];
        }
    };
}
