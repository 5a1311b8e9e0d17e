/*
 * Carries one anagram trial: a block number, the scrambled word and its answer, added to the name
 * and practice flag held by BaseTrial. Gson fills it from JSON, and the Parcel constructor and
 * writeToParcel mirror each other field by field.
 */
package com.samsung.sra.ucsf.gamecore.data.set;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;

public class AnagramChallengeTrial extends BaseTrial {
    @SuppressWarnings("unused")
    public static final Creator<AnagramChallengeTrial> CREATOR = new Creator<AnagramChallengeTrial>() {
        @Override
        public AnagramChallengeTrial createFromParcel(Parcel in) {
            return new AnagramChallengeTrial(in);
        }

        @Override
        public AnagramChallengeTrial[] newArray(int size) {
            return new AnagramChallengeTrial[size];
        }
    };

    @SerializedName("block")
    private int block;

    @SerializedName("anagram")
    private String anagram;

    @SerializedName("answer")
    private String answer;

    public int getBlock() {
        return block;
    }

    public String getAnagram() {
        return anagram;
    }

    public String getAnswer() {
        return answer;
    }

    /**
     * super(in) must run first because writeToParcel writes the BaseTrial fields before block,
     * anagram and answer. Reading in any other order would shift every value.
     */
    protected AnagramChallengeTrial(Parcel in) {
        super(in);
        block = in.readInt();
        anagram = in.readString();
        answer = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(block);
        dest.writeString(anagram);
        dest.writeString(answer);
    }
}
