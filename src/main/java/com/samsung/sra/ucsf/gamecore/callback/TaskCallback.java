package com.samsung.sra.ucsf.gamecore.callback;

import com.samsung.sra.ucsf.gamecore.data.result.BaseTrialResult;

/**
 * Navigation of a challenge, from its fragments to the host activity.
 */
public interface TaskCallback {

    void onStartRequested();

    void onSkipTask();

    void onPracticeRequested();

    void onLoadRequested();

    void onContinueTrial();

    void onRetryTrial();

    void onTrialComplete(int trialIndex, BaseTrialResult trialResult);
}
