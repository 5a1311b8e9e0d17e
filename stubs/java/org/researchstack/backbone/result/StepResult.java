// Replaces ResearchStack's StepResult (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.result;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.researchstack.backbone.answerformat.AnswerFormat;
import org.researchstack.backbone.step.QuestionStep;
import org.researchstack.backbone.step.Step;

/**
 * The result of one step: its answer under {@link #DEFAULT_KEY} and, for forms and compound steps,
 * child results under their own identifiers.
 */
public class StepResult<T> extends Result {
    public static final String DEFAULT_KEY = "answer";

    private final Map<String, T> results = new LinkedHashMap<>();
    private AnswerFormat answerFormat;

    public StepResult(Step step) {
        super(step == null ? null : step.getIdentifier());
        if (step instanceof QuestionStep) {
            answerFormat = ((QuestionStep) step).getAnswerFormat();
        }
    }

    public T getResult() {
        return results.get(DEFAULT_KEY);
    }

    /** Takes any object: callers keep child results or other values under the default key. */
    @SuppressWarnings("unchecked")
    public void setResult(Object result) {
        results.put(DEFAULT_KEY, (T) result);
        setEndDate(new Date());
    }

    public Map<String, T> getResults() {
        return results;
    }

    public T getResultForIdentifier(String identifier) {
        return results.get(identifier);
    }

    public void setResultForIdentifier(String identifier, T result) {
        results.put(identifier, result);
        setEndDate(new Date());
    }

    public AnswerFormat getAnswerFormat() {
        return answerFormat;
    }

    @Override
    public String toString() {
        return String.valueOf(results);
    }
}
