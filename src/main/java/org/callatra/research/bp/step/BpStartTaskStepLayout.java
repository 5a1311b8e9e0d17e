/*
 * Shows the opening instruction page of a task, greets the user by first name in the title and
 * offers a button that launches a separate walkthrough task. initialize checks the step type
 * before the parent builds the UI. connectStepUi then finds the extra button. refreshStep fills
 * the title once the profile manager is ready, wires the button and applies an optional text
 * colour. The step's title is used as a format string that receives the first name.
 */
package org.callatra.research.bp.step;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import org.researchstack.backbone.factory.IntentFactory;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.task.Task;
import org.researchstack.backbone.utils.ResUtils;
import org.callatra.bridge.researchstack.BpBaselineManager;
import org.callatra.bridge.researchstack.BpDataProvider;
import org.callatra.bridge.researchstack.BpTaskFactory;
import org.callatra.research.bp.BpActiveTaskActivity;
import org.callatra.research.bp.R;

public class BpStartTaskStepLayout extends BpInstructionStepLayout {

    private static final String LOG_TAG = BpStartTaskStepLayout.class.getCanonicalName();

    protected Button whatToExpectButton;
    private BpStartTaskStep bpStartTaskStep;

    public BpStartTaskStepLayout(Context context) {
        super(context);
    }

    public BpStartTaskStepLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BpStartTaskStepLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BpStartTaskStepLayout(Context context, AttributeSet attrs,
            int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void initialize(Step step, StepResult result) {
        // Stored first so that later overrides such as refreshStep can read bpStartTaskStep.
        validateAndSetBpStartTaskStep(step);
        super.initialize(step, result);
    }

    protected void validateAndSetBpStartTaskStep(Step step) {
        if (step instanceof BpStartTaskStep) {
            bpStartTaskStep = (BpStartTaskStep) step;
        } else {
            throw new IllegalStateException("BpStartTaskStepLayout only works with BpStartTaskStep");
        }
    }

    @Override
    public void connectStepUi(int instructionHeadlineResId, int instructionResId,
            int nextButtonStringResId, int nextButtonRounded) {
        super.connectStepUi(instructionHeadlineResId, instructionResId, nextButtonStringResId, nextButtonRounded);
        whatToExpectButton = (Button) findViewById(R.id.button_what_to_expect);
    }

    @Override
    public void refreshStep() {
        super.refreshStep();
        
        // The callback may run after refreshStep returns, so the title can be set later than the
        // rest of the page.
        BpDataProvider.getInstance().waitForManagerInitialization(
                (BpDataProvider.ProfileManagerInitializationListener) profileManager -> {
            String name = profileManager.getProfileFieldAsString(getContext(), "name");
            if (name == null || name.length() <= 0) {
                titleTextView.setText(String.format(bpStartTaskStep.getTitle(), ""));
            } else {
                // Takes the text before the first space, so "Ana Lima" formats as "Ana". A name
                // made of a single space splits to an empty array, and the title then gets an
                // empty string.
                String[] names = name.split(" ");
                if (names.length > 0) {
                    String firstName = names[0];
                    titleTextView.setText(String.format(bpStartTaskStep.getTitle(), firstName));
                } else {
                    titleTextView.setText(String.format(bpStartTaskStep.getTitle(), ""));
                }
            }
        });
        // Each refresh sets a new listener, which replaces the previous one.
        whatToExpectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // callbacks must be the hosting Activity, because the walkthrough is started with
                // startActivity from it.
                Activity parentActivity = (Activity) callbacks;
                Task task;
                // Watch-only devices get a different walkthrough task id; BpTaskFactory builds
                // both kinds from the current context.
                if (!BpBaselineManager.isWatchOnlyDevice()) {
                    BpTaskFactory taskFactory = new BpTaskFactory();
                    task = taskFactory.createTask(getContext(), "what_to_expect");
                } else {
                    BpTaskFactory taskFactory = new BpTaskFactory();
                    task = taskFactory.createTask(getContext(), "what_to_expect_note_10");
                }
                Intent intent = IntentFactory.INSTANCE.newTaskIntent(
                        getContext(), BpActiveTaskActivity.class, task);
                if (callbacks instanceof Activity) {
                    parentActivity.startActivity(intent);
                } else {
                    throw new IllegalStateException(
                            "Callbacks class must be an activity so we can start another activity from this step layout");
                }
            }
        });
        // textColorRes names a colour resource that ResUtils turns into an id. The colour applies
        // to both the title and the body text, and when the field is null the layout's own colours
        // stay.
        if (bpStartTaskStep.textColorRes != null) {
            int textColorResId = ResUtils.getColorResourceId(getContext(), bpStartTaskStep.textColorRes);
            int color = ResourcesCompat.getColor(getResources(), textColorResId, null);
            titleTextView.setTextColor(color);
            textTextView.setTextColor(color);
        }
    }

    @Override
    public int getContentResourceId() {
        return R.layout.bp_step_layout_start_task;
    }
}
