// Replaces ResearchStack's StepResultHelper (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.utils;

import java.util.Date;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;

/**
 * Finds results by identifier anywhere in a task or step result: among its step results and,
 * at any depth, among their child results. The typed finders give the found result's answer when
 * it has that type, else null.
 */
public class StepResultHelper {
    private StepResultHelper() {
    }

    public static StepResult findStepResult(TaskResult result, String identifier) {
        if (result == null || identifier == null) {
            return null;
        }
        for (StepResult stepResult : result.getResults().values()) {
            StepResult found = findStepResult(stepResult, identifier);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static StepResult findStepResult(StepResult result, String identifier) {
        if (result == null || identifier == null) {
            return null;
        }
        if (identifier.equals(result.getIdentifier())) {
            return result;
        }
        for (Object child : result.getResults().values()) {
            if (child instanceof StepResult) {
                StepResult found = findStepResult((StepResult) child, identifier);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static String findStringResult(TaskResult result, String identifier) {
        return answer(findStepResult(result, identifier), String.class);
    }

    public static String findStringResult(String identifier, StepResult result) {
        return answer(findStepResult(result, identifier), String.class);
    }

    public static Boolean findBooleanResult(String identifier, TaskResult result) {
        return answer(findStepResult(result, identifier), Boolean.class);
    }

    public static Number findNumberResult(String identifier, TaskResult result) {
        return answer(findStepResult(result, identifier), Number.class);
    }

    public static Number findNumberResult(String identifier, StepResult result) {
        return answer(findStepResult(result, identifier), Number.class);
    }

    public static Integer findIntegerResult(String identifier, TaskResult result) {
        return answer(findStepResult(result, identifier), Integer.class);
    }

    /** Dates are kept as epoch milliseconds. */
    public static Date findDateResult(String identifier, TaskResult result) {
        Object answer = answer(findStepResult(result, identifier), Object.class);
        return answer instanceof Date ? (Date) answer
                : answer instanceof Long ? new Date((Long) answer) : null;
    }

    private static <T> T answer(StepResult stepResult, Class<T> type) {
        Object answer = stepResult == null ? null : stepResult.getResult();
        return type.isInstance(answer) ? type.cast(answer) : null;
    }
}
