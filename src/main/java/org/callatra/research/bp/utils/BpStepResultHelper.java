package org.callatra.research.bp.utils;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.researchstack.backbone.result.Result;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.utils.StepResultHelper;

/**
 * Static helpers that search nested ResearchStack step results by identifier.
 */
public class BpStepResultHelper {

    /**
     * Find a list of Strings within a ResearchStack TaskResult
     *
     * @param identifier
     *         a String identifier to match
     * @param taskResult
     *         the taskResult to search
     *
     * @return a list of strings contained in the matching identifier
     */
    public static @Nullable List<String> findStringListResult(String identifier, TaskResult taskResult) {
        if (taskResult == null || taskResult.getResults() == null || identifier == null) {
            return null;
        }
        // Returns the first non-null match in the map's iteration order, so the map type decides
        // which match wins when there are several.
        Collection<StepResult> stepResults = taskResult.getResults().values();

        for (StepResult stepResult : stepResults) {
            List<String> stringList = findStringListResult(identifier, stepResult);
            if (stringList != null)
                return stringList;
        }
        return null;
    }

    /**
     * Find a list of Strings within a ResearchStack StepResult
     *
     * @param identifier
     *         a String identifier to match
     * @param stepResult
     *         the stepResult to search
     *
     * @return a list of strings contained in the matching identifier
     */
    public static @Nullable List<String> findStringListResult(String identifier, StepResult stepResult) {
        StepResult foundStepResult = StepResultHelper.findStepResult(stepResult, identifier);
        if (foundStepResult == null) {
            return null;
        }
        Object resultObject = foundStepResult.getResult();
        // A non-List result gives null. A List gives a list of only its String elements, possibly
        // empty; for example ["a", 3, "b"] gives ["a", "b"].
        if (resultObject instanceof List) {
            List objectList = (List) resultObject;
            List<String> strings = new ArrayList<>();
            for (Object object : objectList) {
                if (object instanceof String) {
                    strings.add((String) object);
                }
            }
            return strings;
        }
        return null;
    }

    /**
     * Removes the first result found in a ResearchStack TaskResult matching an identifier from that
     * result/substep
     *
     * @param identifier
     *         a String identifier to match
     * @param taskResult
     *         the result object to remove from
     *
     * @return whether result was found and removed
     */
    public static boolean removeResultFromParentStepResult(String identifier, TaskResult taskResult) {
        if (taskResult == null || taskResult.getResults() == null || identifier == null) {
            return false;
        }
        Collection<StepResult> stepResults = taskResult.getResults().values();

        // Stops after the first top-level step result in which something was removed.
        for (StepResult stepResult : stepResults) {
            if (removeResultFromParentStepResult(identifier, stepResult)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the first result found in a ResearchStack StepResult matching an
     * identifier from that result/substep
     *
     * @param identifier
     *         a String identifier to match
     * @param stepResult
     *         the result object to remove from
     *
     * @return whether result was found and removed
     */
    public static boolean removeResultFromParentStepResult(String identifier, StepResult stepResult) {
        if (identifier == null) {
            return false;
        }
        // Removal happens in the parent that holds the match. If stepResult's own identifier
        // matches, it has no parent here and nothing is removed.
        StepResult parentStepResult = findParentStepResult(stepResult, identifier);
        if (parentStepResult == null) {
            return false;
        }
        Map resultMap = parentStepResult.getResults();
        if (resultMap == null || resultMap.isEmpty())
            return false;
        // Keys are collected first and removed afterwards, so the map is not changed while its key
        // set is being iterated. Every child of that parent with the identifier is removed, not
        // only the first.
        List toRemove = new ArrayList<>();
        for (Object key : resultMap.keySet()) {
            Object object = resultMap.get(key);
            if ((object instanceof Result) && identifier.equals(((Result) object).getIdentifier())) {
                toRemove.add(key);
            }
        }
        for (Object key : toRemove) {
            resultMap.remove(key);
        }
        return !toRemove.isEmpty();
    }

    /**
     * Find the StepResult parent identified by an identifier, within a StepResult
     *
     * @param stepResult
     *         the step result to search
     * @param identifier
     *         a String identifier to match
     *
     * @return result, or null.
     */
    public static StepResult findParentStepResult(StepResult stepResult,
            String identifier) {
        if (stepResult == null || identifier == null) {
            return null;
        }
        // A root that itself matches has no parent inside this tree, so the result is null.
        if (stepResult.getIdentifier().equals(identifier)) {
            return null;
        }
        Map resultMap = stepResult.getResults();
        // Depth-first search: each child's own identifier is checked before descending into it,
        // and values that are not StepResults are skipped.
        for (Object stepResultKey : resultMap.keySet()) {
            Object object = resultMap.get(stepResultKey);
            if (!(object instanceof StepResult)) {
                continue;
            }
            StepResult childResult = (StepResult) object;
            if (identifier.equals(childResult.getIdentifier())) {
                return stepResult;
            }
            StepResult foundParentStepResult = findParentStepResult(childResult, identifier);
            if (foundParentStepResult != null) {
                return foundParentStepResult;
            }
        }
        return null;
    }
}
