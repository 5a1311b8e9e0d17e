package org.callatra.bridge.researchstack.survey;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.utils.FormatHelper;

/**
 * A question's answer as the upload's answers file writes it, with the question's type.
 */
public class SurveyAnswer {

    public int questionType;

    public String questionTypeName;

    protected final Object answer;

    protected SurveyAnswer(StepResult stepResult) {
        this.answer = stepResult.getResult();
    }

    public static class BooleanSurveyAnswer extends SurveyAnswer {
        public BooleanSurveyAnswer(StepResult stepResult) {
            super(stepResult);
        }
    }

    public static class TextSurveyAnswer extends SurveyAnswer {
        public TextSurveyAnswer(StepResult stepResult) {
            super(stepResult);
        }
    }

    public static class ChoiceSurveyAnswer extends SurveyAnswer {
        public ChoiceSurveyAnswer(StepResult stepResult) {
            super(stepResult);
        }
    }

    public static class NumericSurveyAnswer<T extends Number> extends SurveyAnswer {
        public NumericSurveyAnswer(StepResult stepResult) {
            super(stepResult);
        }
    }

    /**
     * A time of day, answered in milliseconds or as a Date; written in FormatHelper.DEFAULT_FORMAT,
     * the form the history feed parses it back from.
     */
    public static class TimeSurveyAnswer extends SurveyAnswer {
        public TimeSurveyAnswer(StepResult stepResult) {
            super(stepResult);
        }

        public String getTimeAnswer() {
            return format(((SimpleDateFormat) FormatHelper.DEFAULT_FORMAT).toPattern(), answer);
        }
    }

    /**
     * A date, answered in milliseconds or as a Date; written as "yyyy-MM-dd".
     */
    public static class DateSurveyAnswer extends SurveyAnswer {
        public DateSurveyAnswer(StepResult stepResult) {
            super(stepResult);
        }

        public String getDateAnswer() {
            return format("yyyy-MM-dd", answer);
        }
    }

    static String format(String pattern, Object answer) {
        Date date = answer instanceof Date ? (Date) answer
                : answer instanceof Number ? new Date(((Number) answer).longValue()) : null;
        return date == null ? null : new SimpleDateFormat(pattern, Locale.US).format(date);
    }
}
