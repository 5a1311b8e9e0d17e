/*
 * Describes one memory trial, an image string and a word, added to the BaseTrial name and practice
 * flag. Gson fills it from JSON, and parceling appends image and then word after the BaseTrial
 * fields.
 */
package com.samsung.sra.ucsf.gamecore.data.set;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;

public class MemoryChallengeTrial extends BaseTrial {
    @SuppressWarnings("unused")
    public static final Creator<MemoryChallengeTrial> CREATOR = new Creator<MemoryChallengeTrial>() {
        @Override
        public MemoryChallengeTrial createFromParcel(Parcel in) {
            return new MemoryChallengeTrial(in);
        }

        @Override
        public MemoryChallengeTrial[] newArray(int size) {
            return new MemoryChallengeTrial[size];
        }
    };

    @SerializedName("image")
    private String image;

    @SerializedName("word")
    private String word;

    public String getImage() {
        return image;
    }

    public String getWord() {
        return word;
    }

    /**
     * image must be read before word to match writeToParcel. Both are strings, so a swap would not
     * fail but would silently exchange the two values.
     */
    protected MemoryChallengeTrial(Parcel in) {
        super(in);
        image = in.readString();
        word = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(image);
        dest.writeString(word);
    }
}
