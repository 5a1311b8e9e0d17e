/*
 * Holds the resource ids for one intro or title page: body text, an illustration, an optional
 * title and an optional estimated-time string. These ids travel between Android components as a
 * Parcelable. Each constructor sets hasTitle and hasEstimatedTime to match the optional ids it was
 * given, and any id it wasn't given is stored as 0. The Parcel constructor reads the four ints and
 * the two flag bytes in the same order that writeToParcel writes them.
 */
package com.samsung.sra.ucsf.gamecore.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

/**
 * Definition of intro/title pages that display titles, paragraphs text and illustrations.
 */
public class CoverPage implements Parcelable {

    @StringRes
    public final int title;
    @StringRes
    public final int body;
    @DrawableRes
    public final int illustration;
    @StringRes
    public final int estimatedTime;

    /**
     * These flags record which optional ids were supplied, because an absent title or estimated
     * time is stored as 0.
     */
    public final boolean hasTitle;
    public final boolean hasEstimatedTime;

    /**
     * Body-only page: title and estimatedTime are 0 and both flags are false.
     */
    public CoverPage(@StringRes int body, @DrawableRes int illustration) {
        this.title = 0;
        this.body = body;
        this.illustration = illustration;
        this.estimatedTime = 0;

        this.hasTitle = false;
        this.hasEstimatedTime = false;
    }

    /**
     * Titled page without an estimated time: estimatedTime stays 0 and hasEstimatedTime is false.
     */
    public CoverPage(@StringRes int title, @StringRes int body, @DrawableRes int illustration) {
        this.title = title;
        this.body = body;
        this.illustration = illustration;
        this.estimatedTime = 0;

        this.hasTitle = true;
        this.hasEstimatedTime = false;
    }

    public CoverPage(@StringRes int title, @StringRes int body, @DrawableRes int illustration,
                     @StringRes int estimatedTime) {
        this.title = title;
        this.body = body;
        this.illustration = illustration;
        this.estimatedTime = estimatedTime;

        this.hasTitle = true;
        this.hasEstimatedTime = true;
    }

    /**
     * Fields must be read in writeToParcel's order, four ints and then two bytes; changing either
     * side alone shifts every later field.
     */
    protected CoverPage(Parcel in) {
        title = in.readInt();
        body = in.readInt();
        illustration = in.readInt();
        estimatedTime = in.readInt();
        hasTitle = in.readByte() != 0;
        hasEstimatedTime = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(title);
        dest.writeInt(body);
        dest.writeInt(illustration);
        dest.writeInt(estimatedTime);
        // Each boolean is written as one byte, 1 or 0, and the reader treats any nonzero byte as
        // true.
        dest.writeByte((byte) (hasTitle ? 1 : 0));
        dest.writeByte((byte) (hasEstimatedTime ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    /**
     * Parcelable requires this static field; Android uses it to rebuild CoverPage instances from a
     * Parcel.
     */
    public static final Creator<CoverPage> CREATOR = new Creator<CoverPage>() {
        @Override
        public CoverPage createFromParcel(Parcel source) {
            return new CoverPage(source);
        }

        @Override
        public CoverPage[] newArray(int size) {
            return new CoverPage[size];
        }
    };
}
