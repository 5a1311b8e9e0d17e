/*
 * Holds one trails challenge, a list of TrailsChallengeTrial entries that Gson fills from the
 * "trials" key and that passes between components as a Parcelable. The JSON file is named by
 * PRACTICE or by one of seven Data constants. Each trial parcels its own node list, so writing a
 * set writes every node of every trial.
 */
package com.samsung.sra.ucsf.gamecore.data.set;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TrailsChallengeSet implements Parcelable {
    @SuppressWarnings("unused")
    public static final Creator<TrailsChallengeSet> CREATOR = new Creator<TrailsChallengeSet>() {
        @Override
        public TrailsChallengeSet createFromParcel(Parcel in) {
            return new TrailsChallengeSet(in);
        }

        @Override
        public TrailsChallengeSet[] newArray(int size) {
            return new TrailsChallengeSet[size];
        }
    };

    public static final String PRACTICE = "set-trails-practice.json";

    public enum Data {
        //@formatter:off
        CHALLENGE_1("set-trails-1.json"),
        CHALLENGE_2("set-trails-2.json"),
        CHALLENGE_3("set-trails-3.json"),
        CHALLENGE_4("set-trails-4.json"),
        CHALLENGE_5("set-trails-5.json"),
        CHALLENGE_6("set-trails-6.json"),
        CHALLENGE_7("set-trails-7.json");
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
    private List<TrailsChallengeTrial> trials;

    public List<TrailsChallengeTrial> getTrials() {
        return trials;
    }

    /**
     * Throws when trials is null, as happens after JSON that has no "trials" key.
     */
    public int getTrialCount() {
        return trials.size();
    }

    /**
     * A list that writeTypedList wrote as null comes back as null here.
     */
    protected TrailsChallengeSet(Parcel in) {
        trials = in.createTypedArrayList(TrailsChallengeTrial.CREATOR);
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
