/*
 * Holds one memory challenge, a list of MemoryChallengeTrial entries that Gson fills from the
 * "trials" key and that passes between components as a Parcelable. The file names come in two
 * parallel groups, DataV1 with LEARNING_V1 and DataV2 with LEARNING_V2, each with three challenge
 * files, plus one shared PRACTICE file. The names are only constants here, and the caller decides
 * which group to use.
 */
package com.samsung.sra.ucsf.gamecore.data.set;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MemoryChallengeSet implements Parcelable {
    @SuppressWarnings("unused")
    public static final Creator<MemoryChallengeSet> CREATOR = new Creator<MemoryChallengeSet>() {
        @Override
        public MemoryChallengeSet createFromParcel(Parcel in) {
            return new MemoryChallengeSet(in);
        }

        @Override
        public MemoryChallengeSet[] newArray(int size) {
            return new MemoryChallengeSet[size];
        }
    };

    public static final String PRACTICE = "set-memory-practice.json";

    /**
     * One learning file for each version, kept apart from the three numbered challenge files of
     * that version.
     */
    public static final String LEARNING_V1 = "set-memory-learning-1.json";
    public static final String LEARNING_V2 = "set-memory-learning-2.json";

    public enum DataV1 {
        //@formatter:off
        CHALLENGE_1("set-memory-1-1.json"),
        CHALLENGE_2("set-memory-1-2.json"),
        CHALLENGE_3("set-memory-1-3.json");
        //@formatter:on

        private final String filename;

        DataV1(final String filename) {
            this.filename = filename;
        }

        public String getFilename() {
            return this.filename;
        }


    }

    public enum DataV2 {
        //@formatter:off
        CHALLENGE_1("set-memory-2-1.json"),
        CHALLENGE_2("set-memory-2-2.json"),
        CHALLENGE_3("set-memory-2-3.json");
        //@formatter:on

        private final String filename;

        DataV2(final String filename) {
            this.filename = filename;
        }

        public String getFilename() {
            return this.filename;
        }
    }

    @SerializedName("trials")
    private List<MemoryChallengeTrial> trials;

    public List<MemoryChallengeTrial> getTrials() {
        return trials;
    }

    /**
     * Throws when trials is null, which happens if the JSON has no "trials" key.
     */
    public int getTrialCount() {
        return trials.size();
    }

    protected MemoryChallengeSet(Parcel in) {
        trials = in.createTypedArrayList(MemoryChallengeTrial.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(trials);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
