/*
 * Represents one selectable answer of a follow-up prompt: a fixed description plus selection state
 * and, for editable options, text the user typed. The description and the editable and
 * single-selection settings are fixed at construction. Checked, editing and user text change
 * through the setters. All six fields go into a Parcel in one fixed order, so a round trip keeps
 * the current selection and any typed text.
 */
package com.samsung.sra.ucsf.gamecore.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

public class InterventionFollowUpOption implements Parcelable {

    @NonNull
    public final String description;
    public final boolean isEditable;
    public final boolean isSingleSelection;
    public boolean isChecked;
    public boolean isEditing;
    public String userDescription;

    /**
     * isSingleSelection defaults to false.
     */
    public InterventionFollowUpOption(@NonNull String description, boolean isEditable) {
        this(description, isEditable, false);
    }

    public InterventionFollowUpOption(@NonNull String description, boolean isEditable, boolean isSingleSelection) {
        this.description = description;
        this.isEditable = isEditable;
        this.isSingleSelection = isSingleSelection;
    }

    /**
     * This works through setChecked, so any change to setChecked also affects toggling.
     */
    public void toggle() {
        setChecked(!isChecked);
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public void setEditing(boolean editing) {
        isEditing = editing;
    }

    /**
     * The call is ignored for options that are not editable, so their userDescription stays null.
     * Empty or null input clears the stored text: "" stores null, while "abc" stores "abc".
     */
    public void setUserDescription(String userDescription) {
        if (isEditable) {
            this.userDescription = TextUtils.isEmpty(userDescription) ? null : userDescription;
        }
    }

    protected InterventionFollowUpOption(Parcel in) {
        // The read order must match writeToParcel: description, then four flag bytes, then
        // userDescription, which may be null.
        description = in.readString();
        isEditable = in.readByte() != 0;
        isSingleSelection = in.readByte() != 0;
        isChecked = in.readByte() != 0;
        isEditing = in.readByte() != 0;
        userDescription = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(description);
        dest.writeByte((byte) (isEditable ? 1 : 0));
        dest.writeByte((byte) (isSingleSelection ? 1 : 0));
        dest.writeByte((byte) (isChecked ? 1 : 0));
        dest.writeByte((byte) (isEditing ? 1 : 0));
        dest.writeString(userDescription);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<InterventionFollowUpOption> CREATOR = new Creator<InterventionFollowUpOption>() {
        @Override
        public InterventionFollowUpOption createFromParcel(Parcel source) {
            return new InterventionFollowUpOption(source);
        }

        @Override
        public InterventionFollowUpOption[] newArray(int size) {
            return new InterventionFollowUpOption[size];
        }
    };
}
