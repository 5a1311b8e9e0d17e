// Replaces ResearchStack's SurveyItemAdapter (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.model.survey;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Reads a survey item into the class its "type" names. Subclasses resolve their own types in
 * {@link #getCustomClass} and hand the rest to this one.
 */
public class SurveyItemAdapter implements JsonDeserializer<SurveyItem> {
    public static final String TYPE_KEY = "type";

    /** The survey item types that the task framework reads and turns into steps itself. */
    public static final String INSTRUCTION = "instruction";
    public static final String BOOLEAN = "questionBoolean";
    public static final String SINGLE_CHOICE = "questionSingleChoice";
    public static final String MULTIPLE_CHOICE = "questionMultipleChoice";
    public static final String INTEGER = "questionInteger";
    public static final String TEXT = "questionText";
    public static final String EMAIL = "questionEmail";
    public static final String DATE = "questionDate";
    public static final String TIME = "questionTime";
    public static final String FORM = "form";
    public static final String SUBTASK = "subtask";
    public static final String CONSENT = "consent";

    @Override
    public SurveyItem deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        JsonElement type = json.isJsonObject() ? json.getAsJsonObject().get(TYPE_KEY) : null;
        String typeString = type == null || type.isJsonNull() ? null : type.getAsString();
        return context.deserialize(json, getCustomClass(typeString, json));
    }

    /** The class that items of this type are read into. */
    public Class<? extends SurveyItem> getCustomClass(String type, JsonElement json) {
        if (type == null) {
            return BaseSurveyItem.class;
        }
        switch (type) {
            case BOOLEAN:
                return BooleanQuestionSurveyItem.class;
            case SINGLE_CHOICE:
            case MULTIPLE_CHOICE:
                return ChoiceQuestionSurveyItem.class;
            case INTEGER:
                return IntegerRangeSurveyItem.class;
            case TEXT:
            case EMAIL:
                return TextfieldSurveyItem.class;
            case DATE:
            case TIME:
                return DateRangeSurveyItem.class;
            default:
                return BaseSurveyItem.class;
        }
    }
}
