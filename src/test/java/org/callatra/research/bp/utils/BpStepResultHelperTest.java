/*
 * Tests the app's step-result helpers on a nested TaskResult built by nested(): a form result
 * holding a cuff result, which holds the systolic value, plus a mixed list answer.
 * findStringListResult is checked on a nested list and on a non-list value.
 * removeResultFromParentStepResult is checked on a nested result, on one already removed, and on a
 * top-level one.
 */
package org.callatra.research.bp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.utils.StepResultHelper;

public class BpStepResultHelperTest {

    /**
     * Builds a step result for a plain Step with its answer set directly.
     */
    private static StepResult<Object> result(String identifier, Object answer) {
        StepResult<Object> stepResult = new StepResult<>(new Step(identifier));
        stepResult.setResult(answer);
        return stepResult;
    }

    /** A form result "cuffForm" holding "cuff" (which holds "cuffvalue_sbp") and "whoAreYouWith". */
    private static TaskResult nested() {
        StepResult<Object> cuff = result("cuff", null);
        cuff.setResultForIdentifier("cuffvalue_sbp", result("cuffvalue_sbp", 120));
        StepResult<Object> form = new StepResult<>(new Step("cuffForm"));
        form.setResultForIdentifier("cuff", cuff);
        // The Integer 3 in the list shows that the helper keeps only the String entries.
        form.setResultForIdentifier("whoAreYouWith", result("whoAreYouWith", Arrays.asList("Partner", 3, "Friends")));
        TaskResult taskResult = new TaskResult("Morning");
        taskResult.setStepResultForStepIdentifier("cuffForm", form);
        return taskResult;
    }

    @Test
    public void findsAStringListAtAnyDepthKeepingOnlyStrings() {
        assertEquals(Arrays.asList("Partner", "Friends"),
                BpStepResultHelper.findStringListResult("whoAreYouWith", nested()));
        // The answer of 120 is an Integer, not a list, so the finder returns null.
        assertNull(BpStepResultHelper.findStringListResult("cuffvalue_sbp", nested()));
    }

    @Test
    public void removesANestedResultFromItsParent() {
        TaskResult taskResult = nested();

        // Only cuffvalue_sbp is detached; its parent cuff can still be found afterwards.
        assertTrue(BpStepResultHelper.removeResultFromParentStepResult("cuffvalue_sbp", taskResult));

        assertNull(StepResultHelper.findStepResult(taskResult, "cuffvalue_sbp"));
        assertEquals("cuff", StepResultHelper.findStepResult(taskResult, "cuff").getIdentifier());
        // A second removal of the same id finds nothing and returns false.
        assertFalse(BpStepResultHelper.removeResultFromParentStepResult("cuffvalue_sbp", taskResult));
        // A top-level step result has no parent step result, so it stays.
        assertFalse(BpStepResultHelper.removeResultFromParentStepResult("cuffForm", taskResult));
    }
}
