/*
 * Holds one attention challenge: its trials and a stepsDuration array of longs, both filled by
 * Gson from JSON keys and passed between components as a Parcelable. The JSON file is named by
 * PRACTICE or by a Data constant. Parceling writes the trial list and then the array, and the
 * Parcel constructor reads them back in that same order.
 */
package com.samsung.sra.ucsf.gamecore.data.set;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AttentionChallengeSet implements Parcelable {

    @SuppressWarnings("unused")
    public static final Creator<AttentionChallengeSet> CREATOR = new Creator<AttentionChallengeSet>() {
        @Override
        public AttentionChallengeSet createFromParcel(Parcel in) {
            return new AttentionChallengeSet(in);
        }

        @Override
        public AttentionChallengeSet[] newArray(int size) {
            return new AttentionChallengeSet[size];
        }
    };

    public static final String PRACTICE = "set-attention-practice.json";

    public enum Data {
        //@formatter:off
        CHALLENGE_1("set-attention-1.json"),
        CHALLENGE_2("set-attention-2.json"),
        CHALLENGE_3("set-attention-3.json"),
        CHALLENGE_4("set-attention-4.json"),
        CHALLENGE_5("set-attention-5.json");
        //@formatter:on

        private final String filename;

        Data(final String filename) {
            this.filename = filename;
        }

        public String getFilename() {
            return this.filename;
        }

    }

    @SerializedName("trials")
    private List<AttentionChallengeTrial> trials;

    /**
     * Written and read with Parcel's long-array methods, which carry the length and also a null
     * array, so a missing JSON key comes back as null after a round trip.
     */
    @SerializedName("stepsDuration")
    private long[] stepsDuration;

    public List<AttentionChallengeTrial> getTrials() {
        return trials;
    }

    /**
     * Throws when trials is null, as happens after JSON that has no "trials" key.
     */
    public int getTrialCount() {
        return trials.size();
    }

    public long[] getStepsDuration() {
        return stepsDuration;
    }

    protected AttentionChallengeSet(Parcel in) {
        trials = in.createTypedArrayList(AttentionChallengeTrial.CREATOR);
        stepsDuration = in.createLongArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(trials);
        dest.writeLongArray(stepsDuration);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
