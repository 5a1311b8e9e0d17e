/*
 * Collects the trial results of one trails challenge session and derives hit and miss counts from
 * each trial's isCorrect. The trial list is created lazily by getTrialResults, and the counting
 * methods go through that getter, so they never see null. The base class receives the
 * "TRAILS_CHALLENGE" type tag, and its Parcel fields come before the typed list of trials.
 */
package com.samsung.sra.ucsf.gamecore.data.result;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * This file represents a result set for Trails Challenge task
 */
public class TrailsChallengeResult extends BaseResult {

    private List<TrailsChallengeTrialResult> trialResults;

    public TrailsChallengeResult() {
        super("TRAILS_CHALLENGE");
    }

    public List<TrailsChallengeTrialResult> getTrialResults() {
        if (trialResults == null) {
            trialResults = new ArrayList<>();
        }
        return trialResults;
    }

    public void setTrialResults(List<TrailsChallengeTrialResult> trialResults) {
        this.trialResults = trialResults;
    }

    /**
     * Counts trials whose isCorrect is true. With trials judged correct, incorrect and correct, it
     * returns 2.
     */
    public int getNumberOfHits()  {
        if (getTrialResults().isEmpty()) return 0;

        int nHits = 0;
        for (TrailsChallengeTrialResult result : getTrialResults()) {
            if (result.isCorrect())
                nHits++;
        }
        return nHits;
    }

    /**
     * The complement of getNumberOfHits, so hits plus misses always equals the number of trials.
     */
    public int getNumberOfMisses()  {
        if (getTrialResults().isEmpty()) return 0;

        int nMisses = 0;
        for (TrailsChallengeTrialResult result : getTrialResults()) {
            if (!result.isCorrect())
                nMisses++;
        }
        return nMisses;
    }

    public int getNumberOfSkips() {
        // A skip is counted the same as a miss; no separate skip data is kept.
        return getNumberOfMisses();
    }

    @NonNull
    @Override
    public String toString() {
        // The hits value is evaluated before trialResults is printed, and its getter call replaces
        // a null list with an empty one. The output therefore shows [] rather than null.
        return "ChallengeResult{" +
                "\n\ttype='" + type + '\'' +
                "\n\tversion='" + version + '\'' +
                "\n\ttimezone='" + timezone + '\'' +
                "\n\ttimestamp='" + timestamp + '\'' +
                "\n\thits='" + getNumberOfHits() + '\'' +
                "\n\tskips='" + getNumberOfSkips() + '\'' +
                "\n\ttrialResults='" + trialResults + '\'' +
                "\n\tsurveyResults='" + surveyResults + '\'' +
                "\n\tisCanceledByClose='" + isCanceledByClose + '\'' +
                "\n\teventList='" + eventList + '\'' +
                "\n}";
    }

    public static final Parcelable.Creator<TrailsChallengeResult> CREATOR = new Parcelable.Creator<TrailsChallengeResult>() {
        @Override
        public TrailsChallengeResult createFromParcel(Parcel in) {
            return new TrailsChallengeResult(in);
        }

        @Override
        public TrailsChallengeResult[] newArray(int size) {
            return new TrailsChallengeResult[size];
        }
    };

    protected TrailsChallengeResult(Parcel in) {
        super(in);
        trialResults = in.createTypedArrayList(TrailsChallengeTrialResult.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(trialResults);
    }
}
