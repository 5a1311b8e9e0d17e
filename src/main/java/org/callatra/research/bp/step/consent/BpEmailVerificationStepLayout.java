/*
 * Shows the screen that follows email entry: it displays the address the user typed and offers
 * buttons to change that address or to get help. initialize checks the step type, stores it and
 * wires the buttons and the email text view. taskResult, the ViewTaskActivity.ResultListener
 * callback, reads the email from the task's results, so it relies on those fields having been set
 * by initialize first. Every way out of this screen is a call to callbacks.onSaveStep with a
 * navigation action. When the help step has recorded a change-email request, taskResult sends the
 * user back to the email capture screen without a click.
 */
package org.callatra.research.bp.step.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.ui.ViewTaskActivity;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.utils.StepResultHelper;
import org.callatra.research.bp.R;
import org.callatra.research.bp.step.BpInstructionStep;
import org.callatra.research.bp.step.BpInstructionStepLayout;

/**
 * This class represents the screen that is shown after the user has entered their email to receive an email
 * verification link.
 */
public class BpEmailVerificationStepLayout extends BpInstructionStepLayout implements ViewTaskActivity.ResultListener {

    /** This is the step for this layout. */
    protected Step emailVerificationStep;

    /** This is the button to change the email address to sign in with. */
    protected Button changeEmailButton;

    /** This is the button to show help instructions using the email verification flow. */
    protected Button needHelpButton;

    /** This is the container for the email instructions. */
    protected View emailInstructionsContainer;

    /** This is the text view to show the user's email address. */
    protected TextView emailTextView;

    /**
     * Key used to find the email string in the task result; it is the same key the help step uses.
     */
    public static final String EMAIL_IDENTIFIER = "email";

    public BpEmailVerificationStepLayout(Context context) {
        super(context);
    }

    public BpEmailVerificationStepLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BpEmailVerificationStepLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BpEmailVerificationStepLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public int getContentResourceId() {
        return R.layout.bp_step_layout_email_verification;
    }

    @Override
    public void initialize(org.researchstack.backbone.step.Step step, StepResult result) {
        // The step is checked and stored before super.initialize runs, so a wrong step type fails
        // before any view setup and emailVerificationStep is set for every later callback.
        validateAndSetBpEmailLoginStep(step);

        super.initialize(step, result);

        emailInstructionsContainer = findViewById(R.id.bp_email_instructions_layout);

        changeEmailButton = (Button)findViewById(R.id.bp_email_login_change_email);
        changeEmailButton.setOnClickListener(this::onChangeEmailClicked);

        needHelpButton = (Button)findViewById(R.id.bp_email_verification_help_button);
        needHelpButton.setOnClickListener(this::onNeedHelpClicked);

        emailTextView = (TextView)findViewById(R.id.bp_email_text);
    }

    protected void validateAndSetBpEmailLoginStep(org.researchstack.backbone.step.Step step) {
        if (!(step instanceof BpEmailVerificationStepLayout.Step)) {
            throw new IllegalStateException("BpFormStepLayout only works with BpEmailVerificationStepLayout.Step");
        }

        emailVerificationStep = (BpEmailVerificationStepLayout.Step) step;
    }

    protected void onChangeEmailClicked(View view) {
        // Going back with a null result returns the user to the previous step, the email entry
        // screen, without recording anything for this step.
        callbacks.onSaveStep(StepCallbacks.ACTION_PREV, emailVerificationStep, null);
    }

    /**
     * ACTION_NEXT with a null result moves forward to the next step in the task, which the help
     * button uses to reach the help screen.
     */
    protected void onNeedHelpClicked(View view) { callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, emailVerificationStep, null); }

    @Override
    public boolean bpToolbarStepLayoutBehind() {
        return true;
    }

    @Override
    public int getContentContainerLayoutId() {
        return R.id.bp_step_layout_container;
    }

    @Override
    public int getFixedSubmitBarLayoutId() {
        return R.layout.bp_step_layout_container;
    }

    @Override
    public void taskResult(@NonNull ViewTaskActivity activity, @NonNull TaskResult taskResult) {
        // A missing email leaves this screen nothing to show or act on, so the dialog below cannot
        // be dismissed and its only button ends the task.
        String email = StepResultHelper.findStringResult(taskResult, EMAIL_IDENTIFIER);
        if (email == null) {
            new AlertDialog.Builder(getContext()).setMessage("We're sorry, we cannot find your email address, please try again.")
                    .setCancelable(false).setPositiveButton("Okay", (d, i) -> {
                        callbacks.onSaveStep(StepCallbacks.ACTION_END, emailVerificationStep, null);
                    }).create().show();

            return;
        }

        emailTextView.setText(email);

        // If this is a request to change the email address, handle it here
        boolean changeEmail = false;
        // The help step records CHANGE_EMAIL_REQUESTED_RESULT under its STEP_ID when the user taps
        // its change-email link; any other value, or no value, leaves changeEmail false.
        String bpVerificationResult = StepResultHelper.findStringResult(
                taskResult, BpVerificationHelpStepLayout.STEP_ID);

        if (bpVerificationResult != null) {
            changeEmail = BpVerificationHelpStepLayout.CHANGE_EMAIL_REQUESTED_RESULT
                    .equals(bpVerificationResult);
        }

        // This step's own boolean result; null or false means the change-email redirect below has
        // not yet been recorded for this step.
        Boolean emailFound = StepResultHelper.findBooleanResult(emailVerificationStep.getIdentifier(), taskResult);

        // Redirect only when a change was requested and this step has not already stored true, so
        // a later taskResult call carrying the same help result does not bounce the user back
        // again.
        if (changeEmail && (emailFound == null || !emailFound)) {
            // The user has requested to change their email, navigate back to email capture screen
            StepResult result = new StepResult(emailVerificationStep);
            // Storing true here is what the emailFound check above reads on later calls.
            result.setResult(true);

            // Posting with a 10 ms delay runs the navigation as a separate message on this
            // thread's looper instead of from inside the taskResult callback.
            new Handler().postDelayed(() -> {
                callbacks.onSaveStep(StepCallbacks.ACTION_PREV, emailVerificationStep, result);
            }, 10);
        }
    }

    /**
     * Step type this layout requires; getStepLayoutClass ties the step to this layout, and
     * validateAndSetBpEmailLoginStep rejects any other step.
     */
    public static class Step extends BpInstructionStep {
        protected Step() {
            super();
        }

        public Step(String identifier, String title, String text) {
            super(identifier, title, text);
        }

        @Override
        public Class getStepLayoutClass() {
            return BpEmailVerificationStepLayout.class;
        }
    }
}
