/*
 * Sets up the main screen for the blood-pressure app. It provides four tabs in a fixed order
 * (activities, history, insights and profile), each opening its own fragment. It provides no
 * action-bar items and no inclusion-criteria step, and it lets the user skip consent. Every
 * inclusion-criteria result is judged invalid.
 */
package org.callatra.bridge.researchstack;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.researchstack.backbone.ActionItem;
import org.researchstack.backbone.UiManager;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.callatra.research.bp.BpCheckInFragment;
import org.callatra.research.bp.BpHistoryFragment;
import org.callatra.research.bp.BpInsightsFragment;
import org.callatra.research.bp.BpProfileFragment;

public class BpUiManager extends UiManager {

    @Override
    public List<ActionItem> getMainTabBarItems() {
        List<ActionItem> items = new ArrayList<>();
        // The first tab takes its title and icon from the unqualified R, which resolves to this
        // package's R class. The other three tabs use the bp module's R.
        items.add(new ActionItem.ActionItemBuilder()
                .setId(org.callatra.research.bp.R.id.nav_activities)
                .setTitle(R.string.rsb_activities)
                .setIcon(R.drawable.rsb_ic_tab_activities)
                .setClass(BpCheckInFragment.class)
                .build());
        items.add(new ActionItem.ActionItemBuilder()
                .setId(org.callatra.research.bp.R.id.nav_history)
                .setTitle(org.callatra.research.bp.R.string.bp_history)
                .setIcon(org.callatra.research.bp.R.drawable.bp_ic_tab_history)
                .setClass(BpHistoryFragment.class)
                .build());
        items.add(new ActionItem.ActionItemBuilder()
                .setId(org.callatra.research.bp.R.id.nav_insights)
                .setTitle(org.callatra.research.bp.R.string.bp_insights)
                .setIcon(org.callatra.research.bp.R.drawable.bp_ic_tab_insights)
                .setClass(BpInsightsFragment.class)
                .build());
        items.add(new ActionItem.ActionItemBuilder()
                .setId(org.callatra.research.bp.R.id.nav_profile)
                .setTitle(org.callatra.research.bp.R.string.bp_profile)
                .setIcon(org.callatra.research.bp.R.drawable.bp_ic_tab_profile)
                .setClass(BpProfileFragment.class)
                .build());

        return items;
    }

    @Override
    public List<ActionItem> getMainActionBarItems() {
        // A new, empty list is returned on every call, so the main action bar shows nothing.
        return new ArrayList<>();
    }

    @Override
    public Step getInclusionCriteriaStep(Context context) {
        // Returning null means there is no inclusion step to show.
        return null;
    }

    @Override
    public boolean isConsentSkippable() {
        return true;
    }

    @Override
    public boolean isInclusionCriteriaValid(StepResult result) {
        // Returns false for every result, whatever its contents.
        return false;
    }
}
