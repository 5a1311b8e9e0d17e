/*
 * Sleep-intervention result for the intro step that adds four time-of-day records to the fields
 * kept by BaseSleepInterventionResult: reported bedtime and wake time, and scheduled bedtime and
 * wake time. The public constructor fixes the type string passed to the base. When parcelling, the
 * base fields are written first, then the four times in a fixed order, which the Parcel
 * constructor reads back in the same sequence. toString lists the inherited fields together with
 * the four times for logging.
 */
package com.samsung.sra.ucsf.gamecore.data.result;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

public class IntroSleepInterventionResult extends BaseSleepInterventionResult {

    /**
     * Each of the four times stays null until its setter is called; writeParcelable and
     * readParcelable carry a null value through unchanged.
     */
    private IntroTimeResult bedtimeResult;
    private IntroTimeResult wakeTimeResult;

    private IntroTimeResult scheduledBedtimeResult;
    private IntroTimeResult scheduledWakeTimeResult;

    /**
     * The interventionVersion is passed on as given, while this constructor always supplies the
     * intro type constant.
     */
    public IntroSleepInterventionResult(int version, String interventionVersion) {
        super(version, interventionVersion, "INTRO_SLEEP_INTERVENTION");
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
               "\tbedtimeResult='" + bedtimeResult + "'\n" +
               "\twakeTimeResult='" + wakeTimeResult + "'\n" +
               "\tscheduledBedtimeResult='" + scheduledBedtimeResult + "'\n" +
               "\tscheduledWakeTimeResult='" + scheduledWakeTimeResult + "'\n" +
               "\tisCanceledByClose='" + isCanceledByClose + "'\n" +
               "\teventList='" + eventList + "'\n" +
               '}';

    }

    public IntroTimeResult getBedtimeResult() {
        return bedtimeResult;
    }

    public void setBedtimeResult(IntroTimeResult bedtimeResult) {
        this.bedtimeResult = bedtimeResult;
    }

    public IntroTimeResult getWakeTimeResult() {
        return wakeTimeResult;
    }

    public void setWakeTimeResult(IntroTimeResult wakeTimeResult) {
        this.wakeTimeResult = wakeTimeResult;
    }

    public IntroTimeResult getScheduledBedtimeResult() {
        return scheduledBedtimeResult;
    }

    public void setScheduledBedtimeResult(IntroTimeResult scheduledBedtimeResult) {
        this.scheduledBedtimeResult = scheduledBedtimeResult;
    }

    public IntroTimeResult getScheduledWakeTimeResult() {
        return scheduledWakeTimeResult;
    }

    public void setScheduledWakeTimeResult(IntroTimeResult scheduledWakeTimeResult) {
        this.scheduledWakeTimeResult = scheduledWakeTimeResult;
    }

    /**
     * Base fields must be read first because super.writeToParcel writes them first. The four times
     * then follow in write order: bedtime, wake time, scheduled bedtime, scheduled wake time.
     * Since all four share one type, swapping two lines on only one side would put values in the
     * wrong fields without any error.
     */
    protected IntroSleepInterventionResult(Parcel in) {
        super(in);
        // Passing IntroTimeResult's class loader lets readParcelable find that class's CREATOR.
        this.bedtimeResult = in.readParcelable(IntroTimeResult.class.getClassLoader());
        this.wakeTimeResult = in.readParcelable(IntroTimeResult.class.getClassLoader());
        this.scheduledBedtimeResult = in.readParcelable(IntroTimeResult.class.getClassLoader());
        this.scheduledWakeTimeResult = in.readParcelable(IntroTimeResult.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.bedtimeResult, flags);
        dest.writeParcelable(this.wakeTimeResult, flags);
        dest.writeParcelable(this.scheduledBedtimeResult, flags);
        dest.writeParcelable(this.scheduledWakeTimeResult, flags);
    }


    public static final Parcelable.Creator<IntroSleepInterventionResult> CREATOR = new Parcelable.Creator<IntroSleepInterventionResult>() {
        @Override
        public IntroSleepInterventionResult createFromParcel(Parcel source) {
            return new IntroSleepInterventionResult(source);
        }

        @Override
        public IntroSleepInterventionResult[] newArray(int size) {
            return new IntroSleepInterventionResult[size];
        }
    };
}
