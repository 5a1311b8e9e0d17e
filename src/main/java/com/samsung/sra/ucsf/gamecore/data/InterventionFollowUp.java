/*
 * Describes a follow-up prompt made of a title string id, an optional subtitle id and an array of
 * answer options, plus a mutable answer timestamp, and carries it through a Parcel. The options
 * are written as a typed array, so each one is flattened by InterventionFollowUpOption's own
 * writeToParcel. They are rebuilt with that class's CREATOR at the same point in the read order.
 */
package com.samsung.sra.ucsf.gamecore.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.StringRes;

public class InterventionFollowUp implements Parcelable {
    @StringRes
    public final int title;
    @StringRes
    public final int subtitle;
    public final InterventionFollowUpOption[] options;
    /**
     * This is -1 until a time is assigned, and it is the only field here that can change after
     * construction; it is parceled last.
     */
    public long answerTimestamp = -1;

    public InterventionFollowUp(@StringRes int title,
                                @StringRes int subtitle,
                                InterventionFollowUpOption[] options) {
        this.title = title;
        this.subtitle = subtitle;
        this.options = options;
    }

    public InterventionFollowUp(@StringRes int title,
                                InterventionFollowUpOption[] options) {
        // Without a subtitle, the subtitle id is stored as 0.
        this(title, 0, options);
    }

    protected InterventionFollowUp(Parcel in) {
        title = in.readInt();
        subtitle = in.readInt();
        // This read must stay between subtitle and answerTimestamp to match the order in
        // writeToParcel.
        options = in.createTypedArray(InterventionFollowUpOption.CREATOR);
        answerTimestamp = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(title);
        dest.writeInt(subtitle);
        dest.writeTypedArray(options, flags);
        dest.writeLong(answerTimestamp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<InterventionFollowUp> CREATOR = new Creator<InterventionFollowUp>() {
        @Override
        public InterventionFollowUp createFromParcel(Parcel source) {
            return new InterventionFollowUp(source);
        }

        @Override
        public InterventionFollowUp[] newArray(int size) {
            return new InterventionFollowUp[size];
        }
    };
}
