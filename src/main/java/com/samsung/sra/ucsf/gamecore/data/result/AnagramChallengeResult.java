/*
 * Collects the per-trial outcomes of an anagram challenge under the result type
 * "ANAGRAM_CHALLENGE" and derives summary counts from them. The trial list is created on first
 * access, so callers can add to getTrialResults() without setting a list first. Hits count correct
 * trials, misses add up the wrong answers across all trials, and skips count trials marked
 * skipped. All three are recomputed on each call. Parceling writes the BaseResult fields through
 * super and then the trial list, and reading follows the same order.
 */
package com.samsung.sra.ucsf.gamecore.data.result;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class AnagramChallengeResult extends BaseResult {

    /**
     * This is null until getTrialResults creates it or setTrialResults assigns it; setTrialResults
     * can also set it back to null.
     */
    private List<AnagramChallengeTrialResult> trialResults;

    public AnagramChallengeResult() {
        super("ANAGRAM_CHALLENGE");
    }

    public List<AnagramChallengeTrialResult> getTrialResults() {
        if (trialResults == null) {
            trialResults = new ArrayList<>();
        }
        return trialResults;
    }

    public void setTrialResults(List<AnagramChallengeTrialResult> trialResults) {
        this.trialResults = trialResults;
    }

    public int getNumberOfHits() {
        if (getTrialResults().isEmpty()) return 0;

        int hits = 0;

        for (AnagramChallengeTrialResult trialResult : getTrialResults()) {
            if (trialResult.isCorrect()) {
                hits++;
            }
        }

        return hits;
    }

    /**
     * This counts wrong answers, not trials: a trial with two wrong attempts before the right one
     * adds 2, so misses can exceed the number of trials.
     */
    public int getNumberOfMisses() {
        if (getTrialResults().isEmpty()) return 0;

        int misses = 0;

        for (AnagramChallengeTrialResult trialResult : getTrialResults()) {
            misses += trialResult.getWrongAnswers().size();
        }

        return misses;
    }

    /**
     * Skips are counted from the skipped flag alone, independently of the hit count.
     */
    public int getNumberOfSkips() {
        if (getTrialResults().isEmpty()) return 0;

        int misses = 0;

        for (AnagramChallengeTrialResult trialResult : getTrialResults()) {
            if (trialResult.isSkipped()) {
                misses++;
            }
        }

        return misses;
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
                "\n\tskips='" + getNumberOfSkips() + "'" +
                "\n\ttrialResults='" + trialResults + "'" +
                "\n\tsurveyResults='" + surveyResults + "'" +
                "\n\tisCanceledByClose='" + isCanceledByClose + "'" +
                "\n\teventList='" + eventList + "'" +
                "\n}";
    }

    //region Parcelable
    protected AnagramChallengeResult(Parcel in) {
        super(in);
        // The trial list is read after the base fields to mirror writeToParcel.
        trialResults = in.createTypedArrayList(AnagramChallengeTrialResult.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // A null list is written as absent and read back as null, and getTrialResults then
        // replaces it with an empty list.
        dest.writeTypedList(trialResults);
    }

    public static final Parcelable.Creator<AnagramChallengeResult> CREATOR = new Parcelable.Creator<AnagramChallengeResult>() {
        @Override
        public AnagramChallengeResult createFromParcel(Parcel source) {
            return new AnagramChallengeResult(source);
        }

        @Override
        public AnagramChallengeResult[] newArray(int size) {
            return new AnagramChallengeResult[size];
        }
    };
    //endregion
}
