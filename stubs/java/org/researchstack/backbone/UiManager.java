// Replaces ResearchStack's UiManager (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone;

import android.content.Context;

import java.util.List;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;

/** What the app puts on the task framework's main screen, and its eligibility rules. */
public abstract class UiManager {
    private static UiManager instance;

    public static UiManager getInstance() {
        return instance;
    }

    static void init(UiManager uiManager) {
        instance = uiManager;
    }

    /** The main screen's pages, in pager order. */
    public abstract List<ActionItem> getMainTabBarItems();

    public abstract List<ActionItem> getMainActionBarItems();

    public abstract Step getInclusionCriteriaStep(Context context);

    public abstract boolean isInclusionCriteriaValid(StepResult stepResult);

    public abstract boolean isConsentSkippable();
}
