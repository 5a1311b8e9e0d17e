/*
 * Value type for one node of a trails trial. Gson reads it from JSON through the serialized names,
 * and it travels as a Parcelable so that a whole trial set can be passed in fragment arguments.
 */
package com.samsung.sra.ucsf.gamecore.data.set;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One node of a trails trial: its label and its position in percent of the screen width and
 * height (0 to 100).
 */
public class TrailsChallengeTrialNode implements Parcelable {
    /**
     * Framework hook that rebuilds nodes from a Parcel by delegating to the protected Parcel
     * constructor.
     */
    @SuppressWarnings("unused")
    public static final Creator<TrailsChallengeTrialNode> CREATOR = new Creator<TrailsChallengeTrialNode>() {
        @Override
        public TrailsChallengeTrialNode createFromParcel(Parcel in) {
            return new TrailsChallengeTrialNode(in);
        }

        @Override
        public TrailsChallengeTrialNode[] newArray(int size) {
            return new TrailsChallengeTrialNode[size];
        }
    };

    @SerializedName("name")
    private String name;

    @SerializedName("x")
    private float x;

    @SerializedName("y")
    private float y;

    public TrailsChallengeTrialNode(String name, float x, float y) {
        this.name = name;
        this.x = x;
        this.y = y;
    }

    public String getName() {
        return name;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    @Override
    public String toString() {
        return "Node{name='" + name + "', x=" + x + ", y=" + y + "}";
    }

    /**
     * Reads name, x and y in the same order that writeToParcel writes them; changing one order
     * without the other would mix up the fields.
     */
    protected TrailsChallengeTrialNode(Parcel in) {
        name = in.readString();
        x = in.readFloat();
        y = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeFloat(x);
        dest.writeFloat(y);
    }

    /**
     * Zero, because a node holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
