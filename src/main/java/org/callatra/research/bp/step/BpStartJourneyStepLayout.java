/*
 * Runs a paged introduction on the looping pager of BpSubstepListStepLayout and adds back and next
 * buttons to its submit bar. initialize checks the step type, lets the parent build the pager and
 * bullets, then wires the buttons. After that, onPageSelected enables the buttons and swaps the
 * next label for each page. Pager positions here include the parent's padding page at 0, so
 * position 1 is the first sub-step.
 */
package org.callatra.research.bp.step;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.util.AttributeSet;
import android.widget.Button;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.callatra.research.bp.R;

public class BpStartJourneyStepLayout extends BpSubstepListStepLayout {

    private static final String LOG_TAG = BpStartJourneyStepLayout.class.getCanonicalName();

    protected Button backButton;
    protected Button nextButton;
    private BpStartJourneyStep bpStartJourneyStep;

    public BpStartJourneyStepLayout(Context context) {
        super(context);
    }

    public BpStartJourneyStepLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BpStartJourneyStepLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BpStartJourneyStepLayout(Context context, AttributeSet attrs,
            int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void initialize(Step step, StepResult result) {
        // The type check runs before super.initialize so a wrong step fails before any views are
        // built.
        validateAndSetBpStartJourneyStep(step);
        super.initialize(step, result);

        backButton = (Button) findViewById(R.id.bp_submit_bar_back);
        // Moves one pager position back with animation; at position 1 onPageSelected disables this
        // button, so a tap cannot reach the padding page at 0.
        backButton.setOnClickListener((view) -> {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
        });
        nextButton = (Button) findViewById(R.id.bp_submit_bar_next);
        nextButton.setOnClickListener((view) -> {
            // Positions below 4 advance and position 4 or above completes the whole step through
            // the parent's onComplete. With four sub-steps, positions 1 to 4 hold real pages 0 to
            // 3, so a tap on the last one completes.
            if (viewPager.getCurrentItem() < 4) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
            } else {
                super.onComplete();
            }
        });
        // super.initialize selects position 1 before the buttons are found, so any onPageSelected
        // call made then returns at the null guard; this sets the first page's disabled back
        // button directly.
        setButtonEnabled(backButton, false);
    }

    protected void validateAndSetBpStartJourneyStep(Step step) {
        if (step instanceof BpStartJourneyStep) {
            bpStartJourneyStep = (BpStartJourneyStep) step;
        } else {
            throw new IllegalStateException("BpStartJourneyStepLayout only works with BpStartJourneyStep");
        }
    }

    @Override
    protected void onPageSelected(int position) {
        super.onPageSelected(position);

        // Guards against a selection that arrives during super.initialize, before the buttons are
        // assigned.
        if (backButton == null || nextButton == null) {
            return;
        }
        
        boolean backButtonEnabled = true;
        if (position == 1) {
            backButtonEnabled = false;
        }
        setButtonEnabled(backButton, backButtonEnabled);

        boolean nextButtonEnabled = true;
        setButtonEnabled(nextButton, nextButtonEnabled);
        // Uses the same threshold as the next listener, so the start label shows exactly on the
        // pages where a tap completes.
        if (position < 4) {
            nextButton.setText(getContext().getString(R.string.rsb_next));
        } else {
            nextButton.setText(getContext().getString(R.string.bp_start_journey));
        }
    }


    protected void setButtonEnabled(Button button, boolean enabled) {

        if (button == null) {
            return;
        }

        if (enabled) {
            button.setEnabled(true);
            button.setAlpha(1.0f);
        } else {
            button.setEnabled(false);
            // Disabled buttons stay visible but are dimmed to a quarter opacity.
            button.setAlpha(0.25f);
        }
    }

    @Override
    public int getContentResourceId() {
        return R.layout.bp_step_layout_start_journey;
    }

    @LayoutRes
    @Override
    public int getFixedSubmitBarLayoutId() {
        return R.layout.bp_layout_bullet_back_next_submit_bar;
    }
}
