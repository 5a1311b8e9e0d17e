/*
 * Groups the questions shown together on one survey page. It parcels them as a typed array, so
 * each SurveyQuestion, answer fields included, is flattened and restored by SurveyQuestion's own
 * Parcelable code.
 */
package com.samsung.sra.ucsf.gamecore.data;

import android.os.Parcel;
import android.os.Parcelable;

public class SurveyPage implements Parcelable {

    /**
     * The field is not final, so the array can be replaced after construction.
     */
    public SurveyQuestion[] questions;

    public SurveyPage(SurveyQuestion[] questions) {
        this.questions = questions;
    }

    protected SurveyPage(Parcel in) {
        questions = in.createTypedArray(SurveyQuestion.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedArray(questions, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SurveyPage> CREATOR = new Creator<SurveyPage>() {
        @Override
        public SurveyPage createFromParcel(Parcel source) {
            return new SurveyPage(source);
        }

        @Override
        public SurveyPage[] newArray(int size) {
            return new SurveyPage[size];
        }
    };
}
