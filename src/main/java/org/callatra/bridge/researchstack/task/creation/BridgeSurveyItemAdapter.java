package org.callatra.bridge.researchstack.task.creation;

import org.researchstack.backbone.model.survey.SurveyItemAdapter;

/**
 * Reads survey items; the app's subclass adds its own item types through getCustomClass.
 */
public class BridgeSurveyItemAdapter extends SurveyItemAdapter {
}
