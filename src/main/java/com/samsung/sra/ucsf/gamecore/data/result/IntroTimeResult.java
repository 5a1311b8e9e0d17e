/*
 * Holds an hour, a minute and a timestamp, and checks whether the hour and minute form a valid
 * clock time. It carries all three values across a Parcel in the order hour, minutes, timestamp.
 */
package com.samsung.sra.ucsf.gamecore.data.result;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

public class IntroTimeResult implements Parcelable {
    /**
     * Defaults to 0, as do minutes and timestamp, so a fresh instance passes isValid and reads as
     * 00:00.
     */
    private int hour;
    private int minutes;
    private long timestamp;

    public IntroTimeResult() {

    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }


    /**
     * Accepts hours 0–23 and minutes 0–59, so 23:59 passes while 24:00 or 7:60 fail. The timestamp
     * is not checked. The setters never call this, so any int can be stored and parcelled.
     */
    public boolean isValid() {
        return (hour >= 0 && hour <= 23) && (minutes >= 0 && minutes <= 59);
    }

    @NonNull
    @Override
    public String toString() {
        return "\n" + "\t\t" +
               "IntroTimeResult{" + "\n" +
               "\t\t\t" + "hour='" + hour + "'" + "\n" +
               "\t\t\t" + "minutes='" + minutes + "'" + "\n" +
               "\t\t\t" + "timestamp='" + timestamp + "'" + "\n" +
               "\t\t" + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.hour);
        dest.writeInt(this.minutes);
        dest.writeLong(this.timestamp);
    }

    /**
     * Reads the three values in the order writeToParcel writes them.
     */
    protected IntroTimeResult(Parcel in) {
        this.hour = in.readInt();
        this.minutes = in.readInt();
        this.timestamp = in.readLong();
    }

    public static final Creator<IntroTimeResult> CREATOR = new Creator<IntroTimeResult>() {
        @Override
        public IntroTimeResult createFromParcel(Parcel source) {
            return new IntroTimeResult(source);
        }

        @Override
        public IntroTimeResult[] newArray(int size) {
            return new IntroTimeResult[size];
        }
    };
}
