/*
 * Holds one anagram challenge, a list of AnagramChallengeTrial entries that Gson fills from the
 * "trials" key of a JSON file, and lets it pass between Android components as a Parcelable. The
 * file to load is named by PRACTICE or by one of the Data constants. The Parcel constructor and
 * writeToParcel must handle the same fields in the same order.
 */
package com.samsung.sra.ucsf.gamecore.data.set;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AnagramChallengeSet implements Parcelable {
    @SuppressWarnings("unused")
    public static final Creator<AnagramChallengeSet> CREATOR = new Creator<AnagramChallengeSet>() {
        @Override
        public AnagramChallengeSet createFromParcel(Parcel in) {
            return new AnagramChallengeSet(in);
        }

        @Override
        public AnagramChallengeSet[] newArray(int size) {
            return new AnagramChallengeSet[size];
        }
    };

    public static final String PRACTICE = "set-anagram-practice.json";

    public enum Data {
        //@formatter:off
        CHALLENGE_1("set-anagram-1.json"),
        CHALLENGE_2("set-anagram-2.json"),
        CHALLENGE_3("set-anagram-3.json"),
        CHALLENGE_4("set-anagram-4.json"),
        CHALLENGE_5("set-anagram-5.json");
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
    private List<AnagramChallengeTrial> trials;

    public List<AnagramChallengeTrial> getTrials() {
        return trials;
    }

    /**
     * Throws when trials is null, which is what Gson leaves when the JSON has no "trials" key.
     */
    public int getTrialCount() {
        return trials.size();
    }

    /**
     * Reads back exactly what writeToParcel wrote, and a list that was written as null comes back
     * as null.
     */
    protected AnagramChallengeSet(Parcel in) {
        trials = in.createTypedArrayList(AnagramChallengeTrial.CREATOR);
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
