/*
 * Runs a task whose start step cannot be backed out of. Toolbar navigation is sent to the current
 * step as a back press, showing a BpStartTaskStep disables the back button, and the system Back
 * key is ignored while that step is current.
 */
package org.callatra.research.bp;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.utils.TextUtils;
import org.callatra.research.bp.step.BpStartTaskStep;
import org.callatra.research.bp.toolbar.BpTaskToolbar;

public class BpBaselineTaskActivity extends BpActiveTaskActivity {

    private static final String LOG_TAG = BpBaselineTaskActivity.class.getCanonicalName();

    private BroadcastReceiver mCDLBroadcastReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextUtils.adjustFontScale(getResources().getConfiguration(), this, 1.3F);
        BpTaskToolbar toolbar = getToolbar();
        // notifyStepOfBackPress briefly forces the back button on, so the step hears the press
        // even when back is disabled.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(LOG_TAG, "Navigation Clicked");
                notifyStepOfBackPress();
            }
        });
    }

    @Override
    public void showStep(Step step, boolean isAddedToBackStack) {
        super.showStep(step, isAddedToBackStack);
        // Set after super.showStep so that the flag applies to the step just shown.
        if (step instanceof BpStartTaskStep) {
            isBackButtonEnabled = false;
        }
    }

    @Override
    public void onBackPressed() {

        // instanceof is false for null, so a null step gets the default Back handling like any
        // step that is not a start step.
        if ((currentStep != null) && (currentStep instanceof BpStartTaskStep)) {
            Log.d(LOG_TAG, "Back getting swallowed for step: " + currentStep.toString());
        }
        else {
            super.onBackPressed();
        }
    }
}
