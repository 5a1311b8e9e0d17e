/*
 * Result of the time-distancing intervention. It passes a fixed task name to the base intervention
 * result and adds no fields of its own, so its Parcel form is exactly the base class's. Its only
 * behaviour of its own is a multi-line toString over the inherited fields.
 */
package com.samsung.sra.ucsf.gamecore.data.result;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

public class TimeDistancingInterventionResult extends BaseInterventionResult {
    public TimeDistancingInterventionResult(String timezone) {
        // The second argument is fixed, so every instance carries the same task name and only the
        // timezone varies between instances.
        super(timezone, "TASK_NAME_TIME_DISTANCING_INTERVENTION");
    }

    @NonNull
    @Override
    public String toString() {
        return "InterventionResult{" +
                "\n\ttype='" + type + '\'' +
                "\n\tversion='" + version + '\'' +
                "\n\ttimezone='" + timezone + '\'' +
                "\n\ttimestamp='" + timestamp + '\'' +
                "\n\tinterventionVersion='" + interventionVersion + '\'' +
                "\n\tfollowUpResults='" + (followUpResults == null ? "null" : followUpResults.toString()) + '\'' +
                "\n\tsurveyResults='" + surveyResults + '\'' +
                "\n\tisCanceledByClose='" + isCanceledByClose + '\'' +
                "\n\teventList='" + eventList + '\'' +
                "\n}";
    }

    public static final Parcelable.Creator<TimeDistancingInterventionResult> CREATOR = new Parcelable.Creator<TimeDistancingInterventionResult>() {
        @Override
        public TimeDistancingInterventionResult createFromParcel(Parcel in) {
            return new TimeDistancingInterventionResult(in);
        }

        @Override
        public TimeDistancingInterventionResult[] newArray(int size) {
            return new TimeDistancingInterventionResult[size];
        }
    };

    protected TimeDistancingInterventionResult(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any field added to this class must be written after the super call and read at the same
        // position in the Parcel constructor.
        super.writeToParcel(dest, flags);
    }
}
