/*
 * Holds one number-span challenge: its trials and a stepsDuration array, filled by Gson from JSON
 * and passed between components as a Parcelable. The file to load is PRACTICE or one of seven Data
 * constants. Unlike the other sets, this one writes the array's length ahead of the array, and the
 * Parcel constructor uses that length to size the array before filling it.
 */
package com.samsung.sra.ucsf.gamecore.data.set;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class NumberSpanChallengeSet implements Parcelable {

    @SuppressWarnings("unused")
    public static final Creator<NumberSpanChallengeSet> CREATOR = new Creator<NumberSpanChallengeSet>() {
        @Override
        public NumberSpanChallengeSet createFromParcel(Parcel in) {
            return new NumberSpanChallengeSet(in);
        }

        @Override
        public NumberSpanChallengeSet[] newArray(int size) {
            return new NumberSpanChallengeSet[size];
        }
    };

    public static final String PRACTICE = "set-number-span-practice.json";

    public enum Data {
        //@formatter:off
        CHALLENGE_1("set-number-span-1.json"),
        CHALLENGE_2("set-number-span-2.json"),
        CHALLENGE_3("set-number-span-3.json"),
        CHALLENGE_4("set-number-span-4.json"),
        CHALLENGE_5("set-number-span-5.json"),
        CHALLENGE_6("set-number-span-6.json"),
        CHALLENGE_7("set-number-span-7.json");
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
    private List<NumberSpanChallengeTrial> trials;

    @SerializedName("stepsDuration")
    private long[] stepsDuration;

    public List<NumberSpanChallengeTrial> getTrials() {
        return trials;
    }

    public int getTrialCount() {
        return trials.size();
    }

    public long[] getStepsDuration() {
        return stepsDuration;
    }

    protected NumberSpanChallengeSet(Parcel in) {
        trials = in.createTypedArrayList(NumberSpanChallengeTrial.CREATOR);
        // Sizes the array from the leading length. readLongArray then reads its own length and
        // fills the array in place, so the two counts must agree. For example, {400, 800} is
        // written as 2, 2, 400, 800 and read back into a new long[2].
        stepsDuration = new long[in.readInt()];
        in.readLongArray(stepsDuration);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(trials);
        // stepsDuration must not be null here, because .length is read before anything else is
        // written.
        dest.writeInt(stepsDuration.length);
        dest.writeLongArray(stepsDuration);
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
