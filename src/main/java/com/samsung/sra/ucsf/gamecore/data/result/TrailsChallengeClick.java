/*
 * Records one touch in a trails trial: the node that should have been touched next, the node
 * actually hit (which may be null), and the time of the touch. Correctness is judged by node name,
 * not object identity, so a node rebuilt from a Parcel still matches. The Parcel form writes the
 * timestamp, the expected node and the hit node in that order, and the reading constructor follows
 * the same order.
 */
package com.samsung.sra.ucsf.gamecore.data.result;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.samsung.sra.ucsf.gamecore.data.set.TrailsChallengeTrialNode;

import java.util.Objects;

/**
 * Represents a click event for a touch on one of the node.
 * Contains metadata on whether the touch was correct or a miss-touch.
 */
public class TrailsChallengeClick implements Parcelable {
    private long timestamp;
    @NonNull
    private TrailsChallengeTrialNode expectedNode;
    @Nullable
    private TrailsChallengeTrialNode hitNode;

    public TrailsChallengeClick(@NonNull TrailsChallengeTrialNode expectedNode, @Nullable TrailsChallengeTrialNode hitNode) {
        // Stamped at construction, so the click's time is when this object is created; no time can
        // be passed in.
        this.timestamp = System.currentTimeMillis();
        this.expectedNode = expectedNode;
        this.hitNode = hitNode;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @NonNull
    public TrailsChallengeTrialNode getExpectedNode() { return expectedNode; }

    @Nullable
    public TrailsChallengeTrialNode getHitNode() {
        return hitNode;
    }

    public boolean isCorrect() {
        // A null hit counts as a miss. For example, expected "3" with hit "3" is correct, while a
        // hit on "C" or on nothing is not.
        return hitNode != null && hitNode.getName().equals(expectedNode.getName());
    }

    @Override
    public String toString() {
        return "\n\t\t\t\tClick{" +
                "\n\t\t\t\t\ttimestamp=" + timestamp +
                "\n\t\t\t\t\texpectedNode='" + expectedNode + '\'' +
                "\n\t\t\t\t\thitNode='" + hitNode + '\'' +
                "\n\t\t\t\t\tisCorrect='" + isCorrect() + '\'' +
                "\n\t\t\t\t}";
    }

    public static final Parcelable.Creator<TrailsChallengeClick> CREATOR = new Parcelable.Creator<TrailsChallengeClick>() {
        @Override
        public TrailsChallengeClick createFromParcel(Parcel in) {
            return new TrailsChallengeClick(in);
        }

        @Override
        public TrailsChallengeClick[] newArray(int size) {
            return new TrailsChallengeClick[size];
        }
    };

    protected TrailsChallengeClick(Parcel in) {
        timestamp = in.readLong();
        // requireNonNull makes a Parcel with no expected node fail at once with
        // NullPointerException, which keeps the @NonNull promise. The hit node is read without it
        // because null is allowed.
        expectedNode = Objects.requireNonNull(in.readParcelable(TrailsChallengeTrialNode.class.getClassLoader()));
        hitNode = in.readParcelable(TrailsChallengeTrialNode.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(timestamp);
        dest.writeParcelable(expectedNode, flags);
        dest.writeParcelable(hitNode, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
