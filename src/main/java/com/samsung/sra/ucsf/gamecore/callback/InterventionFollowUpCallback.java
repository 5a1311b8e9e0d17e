package com.samsung.sra.ucsf.gamecore.callback;

import com.samsung.sra.ucsf.gamecore.data.result.InterventionFollowUpResult;

/**
 * What an intervention screen tells its host: go on to the next page, skip the whole task, or
 * the answer of a follow-up (null when it was skipped or, for a tip, when there is none).
 */
public interface InterventionFollowUpCallback {
    void onStartTask();

    void onSkip();

    void onResult(InterventionFollowUpResult result);
}
