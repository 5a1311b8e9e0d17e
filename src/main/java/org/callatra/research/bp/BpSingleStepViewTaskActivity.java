/*
 * Task screen for forms opened from settings. It shows a back icon with no right icon and hides
 * step progress, and Up cancels and closes the screen without a confirmation dialog.
 */
package org.callatra.research.bp;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import org.researchstack.backbone.step.Step;
import org.callatra.research.bp.toolbar.BpTaskToolbar;

public class BpSingleStepViewTaskActivity extends BpViewTaskActivity {
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ret = super.onCreateOptionsMenu(menu);

        setupToolbar();

        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            hideKeyboard();
            setResult(RESULT_CANCELED);
            finish();
        }

        return true;
    }


    @Override
    public void showStep(Step step, boolean addToBackStack) {
        super.showStep(step, addToBackStack);
        // Runs after super, so this setup replaces the icons and progress the base class has just
        // applied.
        setupToolbar();
    }

    protected void setupToolbar() {
        BpTaskToolbar taskToolbar = getToolbar();
        taskToolbar.setIcons(getSupportActionBar(),
                R.drawable.bp_ic_back, -1);
        taskToolbar.setTint(R.color.salmon);
        if (stepProgressTextView != null) {
            stepProgressTextView.setVisibility(View.GONE);
        }
        taskToolbar.showProgressInToolbar(false);
    }
}
