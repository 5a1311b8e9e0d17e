/*
 * Muscle-relaxation sleep-intervention result that adds no fields of its own. Its constructor
 * fixes both the intervention version and the type string passed to BaseSleepInterventionResult.
 * Parcelling is handed entirely to the base class, and toString formats the inherited fields for
 * logging. The CREATOR lets Android rebuild this exact subclass from a Parcel.
 */
package com.samsung.sra.ucsf.gamecore.data.result;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

public class MuscleRelaxSleepInterventionResult extends BaseSleepInterventionResult {

    /**
     * Only the result version varies between instances built here; the intervention version and
     * the type are constants.
     */
    public MuscleRelaxSleepInterventionResult(int version) {
        super(version, "INTERVENTION_VERSION_CONTROL", "MUSCLE_RELAX_TASK_SLEEP_INTERVENTION");
    }

    @NonNull
    @Override
    public String toString() {
        return "InterventionResult{\n" +
               "\ttype='" + type + "'\n" +
               "\tversion='" + version + "'\n" +
               "\ttimezone='" + timezone + "'\n" +
               "\ttimestamp='" + timestamp + "'\n" +
               "\tinterventionVersion='" + interventionVersion + "'\n" +
               "\tdayCount='" + dayCount + "'\n" +
               "\tsurveyResults='" + surveyResults + "'\n" +
               "\tisCanceledByClose='" + isCanceledByClose + "'\n" +
               "\teventList='" + eventList + "'\n" +
               '}';
    }

    protected MuscleRelaxSleepInterventionResult(Parcel in) {
        super(in);
    }

    /**
     * Only calls the base. Any field added to this class must be written after super and read in
     * the same position after super(in).
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<MuscleRelaxSleepInterventionResult> CREATOR = new Parcelable.Creator<MuscleRelaxSleepInterventionResult>() {
        @Override
        public MuscleRelaxSleepInterventionResult createFromParcel(Parcel source) {
            return new MuscleRelaxSleepInterventionResult(source);
        }

        @Override
        public MuscleRelaxSleepInterventionResult[] newArray(int size) {
            return new MuscleRelaxSleepInterventionResult[size];
        }
    };
}
