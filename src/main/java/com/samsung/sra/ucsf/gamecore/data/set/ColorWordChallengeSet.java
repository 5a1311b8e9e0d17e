/*
 * Holds one color-word challenge: its trials, a colors string array and a stepsDuration array,
 * filled by Gson from JSON keys and passed between components as a Parcelable. The file to load is
 * PRACTICE or a Data constant. writeToParcel writes trials, colors and stepsDuration in that
 * order, and the Parcel constructor reads them in the same order; swapping any two would mix up
 * the data.
 */
package com.samsung.sra.ucsf.gamecore.data.set;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ColorWordChallengeSet implements Parcelable {
    @SuppressWarnings("unused")
    public static final Creator<ColorWordChallengeSet> CREATOR = new Creator<ColorWordChallengeSet>() {
        @Override
        public ColorWordChallengeSet createFromParcel(Parcel in) {
            return new ColorWordChallengeSet(in);
        }

        @Override
        public ColorWordChallengeSet[] newArray(int size) {
            return new ColorWordChallengeSet[size];
        }
    };

    public static final String PRACTICE = "set-color-word-practice.json";

    public enum Data {
        //@formatter:off
        CHALLENGE_1("set-color-word-1.json"),
        CHALLENGE_2("set-color-word-2.json"),
        CHALLENGE_3("set-color-word-3.json"),
        CHALLENGE_4("set-color-word-4.json"),
        CHALLENGE_5("set-color-word-5.json");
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
    private List<ColorWordChallengeTrial> trials;

    @SerializedName("colors")
    private String[] colors;

    @SerializedName("stepsDuration")
    private long[] stepsDuration;

    public List<ColorWordChallengeTrial> getTrials() {
        return trials;
    }

    public int getTrialCount() {
        return trials.size();
    }

    /**
     * Returns the field itself and not a copy, so a caller that changes the array changes this
     * set.
     */
    public String[] getColors() {
        return colors;
    }

    public long[] getStepsDuration() {
        return stepsDuration;
    }

    /**
     * createStringArray and createLongArray return null for arrays that were written as null, so
     * JSON keys that were missing stay null after a round trip.
     */
    protected ColorWordChallengeSet(Parcel in) {
        trials = in.createTypedArrayList(ColorWordChallengeTrial.CREATOR);
        colors = in.createStringArray();
        stepsDuration = in.createLongArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(trials);
        dest.writeStringArray(colors);
        dest.writeLongArray(stepsDuration);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
