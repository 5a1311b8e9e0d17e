package com.samsung.sra.ucsf.gamecore.callback;

import android.support.annotation.NonNull;

import com.samsung.sra.ucsf.gamecore.data.result.SurveyQuestionResult;

import java.util.List;

/**
 * Receives the answers of a survey once its last page is done.
 */
public interface SurveyResultsCallback {

    void onQuestionsAnswered(@NonNull List<SurveyQuestionResult> surveyResults);
}
