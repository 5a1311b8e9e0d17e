/*
 * Describes one color-word trial: a word, an int colorAssignment and an int category, added to the
 * BaseTrial name and practice flag. Gson sets them from JSON, and parceling appends word,
 * colorAssignment and category after the BaseTrial fields.
 */
package com.samsung.sra.ucsf.gamecore.data.set;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;

public class ColorWordChallengeTrial extends BaseTrial {
    @SuppressWarnings("unused")
    public static final Creator<ColorWordChallengeTrial> CREATOR = new Creator<ColorWordChallengeTrial>() {
        @Override
        public ColorWordChallengeTrial createFromParcel(Parcel in) {
            return new ColorWordChallengeTrial(in);
        }

        @Override
        public ColorWordChallengeTrial[] newArray(int size) {
            return new ColorWordChallengeTrial[size];
        }
    };

    @SerializedName("word")
    private String word;

    /**
     * Held as a plain int with no range check, and its meaning is left to the code that reads it.
     */
    @SerializedName("colorAssignment")
    private int colorAssignment;

    @SerializedName("category")
    private int category;

    public String getWord() {
        return word;
    }

    public int getColorAssignment() {
        return colorAssignment;
    }

    public int getCategory() {
        return category;
    }

    /**
     * The read order matches writeToParcel: name and flag in super(in), then word, then the two
     * ints.
     */
    protected ColorWordChallengeTrial(Parcel in) {
        super(in);
        word = in.readString();
        colorAssignment = in.readInt();
        category = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(word);
        dest.writeInt(colorAssignment);
        dest.writeInt(category);
    }
}
