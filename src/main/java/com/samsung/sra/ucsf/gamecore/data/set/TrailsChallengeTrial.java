/*
 * Describes one trails trial: a float nodeRadius and a list of TrailsChallengeTrialNode entries,
 * added to the BaseTrial name and practice flag. Gson fills both from JSON, and parceling writes
 * the radius and then the nodes after the BaseTrial fields.
 */
package com.samsung.sra.ucsf.gamecore.data.set;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TrailsChallengeTrial extends BaseTrial {
    @SuppressWarnings("unused")
    public static final Creator<TrailsChallengeTrial> CREATOR = new Creator<TrailsChallengeTrial>() {
        @Override
        public TrailsChallengeTrial createFromParcel(Parcel in) {
            return new TrailsChallengeTrial(in);
        }

        @Override
        public TrailsChallengeTrial[] newArray(int size) {
            return new TrailsChallengeTrial[size];
        }
    };

    @SerializedName("nodeRadius")
    private float nodeRadius;

    @SerializedName("nodes")
    private List<TrailsChallengeTrialNode> nodes;

    public float getNodeRadius() {
        return nodeRadius;
    }

    public List<TrailsChallengeTrialNode> getNodes() {
        return nodes;
    }

    protected TrailsChallengeTrial(Parcel in) {
        super(in);
        nodeRadius = in.readFloat();
        // Nodes are rebuilt through TrailsChallengeTrialNode.CREATOR, so that type's own write and
        // read order sets how the node data is laid out in the Parcel.
        nodes = in.createTypedArrayList(TrailsChallengeTrialNode.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeFloat(nodeRadius);
        dest.writeTypedList(nodes);
    }
}
