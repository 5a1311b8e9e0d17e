/*
 * Holds the fields that every trial type shares, a name and a practice flag, and parcels them
 * first. Each subclass calls super(in) and super.writeToParcel before it handles its own fields,
 * so the shared part always comes first in the Parcel.
 */
package com.samsung.sra.ucsf.gamecore.data.set;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public abstract class BaseTrial implements Parcelable {

    @SerializedName("name")
    private String name;

    @SerializedName("isPractice")
    private boolean isPractice;

    public String getName() {
        return name;
    }

    public boolean isPractice() {
        return isPractice;
    }

    protected BaseTrial(Parcel in) {
        name = in.readString();
        isPractice = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeByte((byte) (isPractice ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
