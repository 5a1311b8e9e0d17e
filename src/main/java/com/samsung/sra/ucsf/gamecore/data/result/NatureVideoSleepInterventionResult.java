/*
 * Nature-video sleep-intervention result with no fields beyond those of
 * BaseSleepInterventionResult. The public constructor supplies constant intervention-version and
 * type strings, and the caller chooses only the version. Reading and writing a Parcel are both
 * delegated to the base class. The CREATOR below is what Android uses to restore an instance of
 * this class specifically.
 */
package com.samsung.sra.ucsf.gamecore.data.result;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

public class NatureVideoSleepInterventionResult extends BaseSleepInterventionResult {


    /**
     * Each instance built here shares the same intervention version and type strings; only the
     * version argument differs.
     */
    public NatureVideoSleepInterventionResult(int version) {
        super(version, "INTERVENTION_VERSION_CONTROL", "NATURE_VIDEO_TASK_SLEEP_INTERVENTION");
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


    protected NatureVideoSleepInterventionResult(Parcel in) {
        super(in);
    }

    /**
     * Delegates fully to the base. New fields would need matching writes after super here and
     * reads after super(in) in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<NatureVideoSleepInterventionResult> CREATOR = new Parcelable.Creator<NatureVideoSleepInterventionResult>() {
        @Override
        public NatureVideoSleepInterventionResult createFromParcel(Parcel source) {
            return new NatureVideoSleepInterventionResult(source);
        }

        @Override
        public NatureVideoSleepInterventionResult[] newArray(int size) {
            return new NatureVideoSleepInterventionResult[size];
        }
    };
}
