/*
 * Describes one attention trial: the counts of stimuli and targets, the stimulus radius and speed,
 * and whether it is a target trial, added to the name and practice flag of BaseTrial. Gson sets
 * the fields from the JSON keys named in the annotations, and parceling appends them after the
 * BaseTrial fields.
 */
package com.samsung.sra.ucsf.gamecore.data.set;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;

public class AttentionChallengeTrial extends BaseTrial {
    @SuppressWarnings("unused")
    public static final Creator<AttentionChallengeTrial> CREATOR = new Creator<AttentionChallengeTrial>() {
        @Override
        public AttentionChallengeTrial createFromParcel(Parcel in) {
            return new AttentionChallengeTrial(in);
        }

        @Override
        public AttentionChallengeTrial[] newArray(int size) {
            return new AttentionChallengeTrial[size];
        }
    };

    @SerializedName("numberOfStimuli")
    private int numberOfStimuli;

    @SerializedName("numberOfTargets")
    private int numberOfTargets;

    @SerializedName("stimuliRadius")
    private int stimuliRadius;

    @SerializedName("stimuliSpeed")
    private int stimuliSpeed;

    @SerializedName("isTarget")
    private boolean isTarget;

    public int getNumberOfStimuli() {
        return numberOfStimuli;
    }

    public int getNumberOfTargets() {
        return numberOfTargets;
    }

    public int getStimuliRadius() {
        return stimuliRadius;
    }

    public int getStimuliSpeed() {
        return stimuliSpeed;
    }

    public boolean isTarget() {
        return isTarget;
    }

    /**
     * The four ints must be read in the exact order they are written below, after super(in) has
     * taken the name and practice flag.
     */
    protected AttentionChallengeTrial(Parcel in) {
        super(in);
        numberOfStimuli = in.readInt();
        numberOfTargets = in.readInt();
        stimuliRadius = in.readInt();
        stimuliSpeed = in.readInt();
        // A boolean is carried as one byte: writeToParcel stores 1 for true and 0 for false, and
        // any nonzero byte reads back as true.
        isTarget = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(numberOfStimuli);
        dest.writeInt(numberOfTargets);
        dest.writeInt(stimuliRadius);
        dest.writeInt(stimuliSpeed);
        dest.writeByte((byte) (isTarget ? 1 : 0));
    }
}
