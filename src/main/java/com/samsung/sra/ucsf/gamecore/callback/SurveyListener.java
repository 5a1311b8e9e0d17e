package com.samsung.sra.ucsf.gamecore.callback;

/**
 * Host of a survey; SurveyFragment calls it as its SurveyResultsCallback.
 */
public interface SurveyListener extends SurveyResultsCallback {
}
