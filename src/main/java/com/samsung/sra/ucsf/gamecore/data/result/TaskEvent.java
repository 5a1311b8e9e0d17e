/*
 * Records a named moment in a task, using the EVENT_ string constants as names, together with the
 * wall-clock time it happened, and carries both across a Parcel. The public constructor stamps the
 * current time. The Parcel constructor restores the stored time, so an event that passes through a
 * Parcel keeps its original time.
 */
package com.samsung.sra.ucsf.gamecore.data.result;

import android.os.Parcel;
import android.os.Parcelable;

public class TaskEvent implements Parcelable {
    /**
     * Event names are plain strings, so the constructor and setter accept any value, not only
     * these constants.
     */
    public static final String EVENT_START = "EVENT_START";
    public static final String EVENT_PAUSE = "EVENT_PAUSE";
    public static final String EVENT_FINISH = "EVENT_FINISH";
    public static final String EVENT_CANCEL = "EVENT_CANCEL";
    public static final String EVENT_SKIP_TASK = "EVENT_SKIP_TASK";
    public static final String EVENT_VIDEO_PLAYING = "EVENT_VIDEO_PLAYING";
    public static final String EVENT_VIDEO_PAUSED = "EVENT_VIDEO_PAUSED";
    public static final String EVENT_VIDEO_ENDED = "EVENT_VIDEO_ENDED";
    public static final String EVENT_VIDEO_MUTE = "EVENT_VIDEO_MUTE";
    public static final String EVENT_VIDEO_UNMUTE = "EVENT_VIDEO_UNMUTE";

    private long timestamp;
    private String eventName;

    public TaskEvent(String eventName) {
        // Milliseconds since the Unix epoch from the system clock, so the value shifts if the
        // device clock is changed.
        timestamp = System.currentTimeMillis();
        this.eventName = eventName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    @Override
    public String toString() {
        return "\n\t\tEvent{" +
                "timestamp='" + timestamp + '\'' +
                ", eventName='" + eventName + '\'' +
                '}';
    }

    public static final Creator<TaskEvent> CREATOR = new Creator<TaskEvent>() {
        @Override
        public TaskEvent createFromParcel(Parcel in) {
            return new TaskEvent(in);
        }

        @Override
        public TaskEvent[] newArray(int size) {
            return new TaskEvent[size];
        }
    };

    protected TaskEvent(Parcel in) {
        // The read order matches writeToParcel: the long timestamp first, then the name.
        timestamp = in.readLong();
        eventName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(timestamp);
        dest.writeString(eventName);
    }
}
