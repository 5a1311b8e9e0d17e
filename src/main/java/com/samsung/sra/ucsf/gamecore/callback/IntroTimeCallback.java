package com.samsung.sra.ucsf.gamecore.callback;

import android.support.annotation.NonNull;

import com.samsung.sra.ucsf.gamecore.data.result.IntroTimeResult;
import com.samsung.sra.ucsf.gamecore.data.result.SurveyQuestionResult;

/**
 * Host of the sleep intro screens. onComplete goes back one screen, onCancel goes on to the next
 * one (and ends the module on the last).
 */
public interface IntroTimeCallback {
    void onComplete();

    void onCancel();

    void onTimeRecorded(IntroTimeResult result);

    void onQuestionAnswered(@NonNull SurveyQuestionResult result);

    void onTimesRecorded(IntroTimeResult bedtime, IntroTimeResult wakeTime);
}
