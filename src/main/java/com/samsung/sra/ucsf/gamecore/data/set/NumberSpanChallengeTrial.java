/*
 * Describes one number-span trial, a sequence of integers added to the BaseTrial name and practice
 * flag, and can render the sequence as a single string. Gson fills the list from JSON, and
 * parceling appends it after the BaseTrial fields.
 */
package com.samsung.sra.ucsf.gamecore.data.set;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class NumberSpanChallengeTrial extends BaseTrial {
    @SuppressWarnings("unused")
    public static final Creator<NumberSpanChallengeTrial> CREATOR = new Creator<NumberSpanChallengeTrial>() {
        @Override
        public NumberSpanChallengeTrial createFromParcel(Parcel in) {
            return new NumberSpanChallengeTrial(in);
        }

        @Override
        public NumberSpanChallengeTrial[] newArray(int size) {
            return new NumberSpanChallengeTrial[size];
        }
    };

    @SerializedName("numberSequence")
    private List<Integer> numberSequence = new ArrayList<>();

    public List<Integer> getNumberSequence() {
        return numberSequence;
    }

    /**
     * Appends each number with no separator, so [3, 1, 4] gives "314" and an empty list gives an
     * empty string. Note that [1, 2] and [12] both give "12".
     */
    public String getNumberSequenceString() {
        StringBuilder sb = new StringBuilder();
        for (Integer integer : numberSequence) {
            sb.append(integer);
        }
        return sb.toString();
    }

    protected NumberSpanChallengeTrial(Parcel in) {
        super(in);
        // readList adds into the existing list. This works because the field initializer creates
        // the list after super(in) returns and before this line runs.
        in.readList(numberSequence, null);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeList(numberSequence);
    }

}
