/*
 * Holds one trails trial: the node names to touch in order and every touch made, with each touch
 * judged by TrailsChallengeClick. A trial is correct when the number of correct touches equals the
 * number of nodes, and each wrong touch counts as a miss. Both lists are created lazily by their
 * getters. The counting methods call the getter before looping over the field directly, which
 * keeps the field non-null during the loop.
 */
package com.samsung.sra.ucsf.gamecore.data.result;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a result from a trial in Trails Challenge.
 */
public class TrailsChallengeTrialResult extends BaseTrialResult implements Parcelable {
    // list of figure names to touch in expected order
    private List<String> nodes;
    private List<TrailsChallengeClick> clickList;

    public TrailsChallengeTrialResult() {
    }

    public List<String> getNodes() {
        if (nodes == null) {
            nodes = new ArrayList<>();
        }
        return nodes;
    }

    public void setNodes(List<String> nodes) {
        this.nodes = nodes;
    }

    public List<TrailsChallengeClick> getClickList() {
        if (clickList == null) {
            clickList = new ArrayList<>();
        }
        return clickList;
    }

    public void setClickList(List<TrailsChallengeClick> clickList) {
        this.clickList = clickList;
    }

    public int getNumberOfMisses() {
        // Example: for nodes A, B, C, touches on A, on nothing, on B and then on C give one miss.
        if (getClickList().isEmpty()) return 0;

        int missTouches = 0;
        for (TrailsChallengeClick click : clickList) {
            if (!click.isCorrect()) {
                missTouches++;
            }
        }
        return missTouches;
    }

    @Override
    public boolean isCorrect() {
        // No touches means the trial is not correct, even when the node list is also empty.
        if (getClickList().isEmpty()) return false;

        int nCorrectTouches = 0;
        for (TrailsChallengeClick click : clickList) {
            if (click.isCorrect()) {
                nCorrectTouches++;
            }
        }
        // Only the count is compared, not the order of the correct touches. The example above
        // gives 3 correct touches for 3 nodes, so that trial is correct.
        return nCorrectTouches == getNodes().size();
    }

    @NonNull
    @Override
    public String toString() {
        // The fields are printed before getNumberOfMisses and isCorrect run. Null lists therefore
        // print as null, and printing then replaces them with empty lists as a side effect.
        return "\n\t\tTrialResult{" +
                "\n\t\t\ttrialNumber='" + trialNumber + '\'' +
                "\n\t\t\ttrialName='" + trialName + '\'' +
                "\n\t\t\tisPractice='" + isPractice + '\'' +
                "\n\t\t\ttimestampStart='" + timestampStart + '\'' +
                "\n\t\t\ttimestampFinish='" + timestampFinish + '\'' +
                "\n\t\t\tnodes='" + nodes + '\'' +
                "\n\t\t\tclickList='" + clickList + '\'' +
                "\n\t\t\tmisses='" + getNumberOfMisses() + '\'' +
                "\n\t\t\tisCorrect='" + isCorrect() + '\'' +
                "\n\t\t}";
    }

    public static final Parcelable.Creator<TrailsChallengeTrialResult> CREATOR = new Parcelable.Creator<TrailsChallengeTrialResult>() {
        @Override
        public TrailsChallengeTrialResult createFromParcel(Parcel in) {
            return new TrailsChallengeTrialResult(in);
        }

        @Override
        public TrailsChallengeTrialResult[] newArray(int size) {
            return new TrailsChallengeTrialResult[size];
        }
    };

    protected TrailsChallengeTrialResult(Parcel in) {
        super(in);
        nodes = in.createStringArrayList();
        clickList = in.createTypedArrayList(TrailsChallengeClick.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeStringList(nodes);
        dest.writeTypedList(clickList);
    }
}
