package com.samsung.sra.ucsf.gamecore.callback;

import android.support.annotation.NonNull;

import com.samsung.sra.ucsf.gamecore.data.result.SurveyQuestionResult;

import java.util.List;

/**
 * Host of a survey: receives the answers of all its questions, in page order.
 */
public interface SurveyListener {
    void onQuestionsAnswered(@NonNull List<SurveyQuestionResult> results);
}
