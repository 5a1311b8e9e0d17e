/*
 * Shows help for email sign-in: its body text carries two clickable links, one to go back and
 * change the email address and one to resend the sign-in link. initialize turns the two link
 * strings inside the step text into clickable spans and saves the step once. taskResult stores the
 * user's email, which the resend link sends to requestSignInLink. Choosing to change the email
 * saves CHANGE_EMAIL_REQUESTED_RESULT and goes back; BpEmailVerificationStepLayout reads that
 * result under STEP_ID and returns the user to email entry. The toolbar methods give this screen a
 * back icon, no right icon and a salmon tint.
 */
package org.callatra.research.bp.step.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;

import java.net.UnknownHostException;

import org.researchstack.backbone.DataProvider;
import org.researchstack.backbone.DataResponse;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.ui.ViewTaskActivity;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.utils.StepLayoutHelper;
import org.researchstack.backbone.utils.StepResultHelper;
import org.callatra.research.bp.R;
import org.callatra.research.bp.step.BpInstructionStep;
import org.callatra.research.bp.step.BpInstructionStepLayout;
import org.callatra.research.bp.toolbar.BpTaskToolbarActionManipulator;
import org.callatra.research.bp.toolbar.BpTaskToolbarIconManipulator;
import org.callatra.research.bp.toolbar.BpTaskToolbarTintManipulator;

/**
 * This class represents the screen that is shown when the user needs help signing in with their email address.
 */
public class BpVerificationHelpStepLayout extends BpInstructionStepLayout implements ViewTaskActivity.ResultListener,
        BpTaskToolbarIconManipulator, BpTaskToolbarActionManipulator, BpTaskToolbarTintManipulator {

    /** This is the step id for this step. */
    public static final String STEP_ID = "bpVerificationHelp";

    /** This is the identifier for email. */
    public static final String EMAIL_IDENTIFIER = "email";

    /** This is the result for the if the change email was requested. */
    public static final String CHANGE_EMAIL_REQUESTED_RESULT = "changeEmailRequested";

    /** This is the step for this layout. */
    protected Step verificationHelpStep;

    /** This is the email address the user entered. */
    protected String email;

    public BpVerificationHelpStepLayout(Context context) { super(context); }

    public BpVerificationHelpStepLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BpVerificationHelpStepLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BpVerificationHelpStepLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void initialize(org.researchstack.backbone.step.Step step, StepResult result) {
        validateAndSetBpVerificationHelpStep(step);

        // The step is stored before super.initialize so verificationHelpStep is set for the span
        // handlers and the save at the end.
        super.initialize(step, result);

        // The link strings must appear inside the step's body text; each span covers the first
        // occurrence of its string.
        String text = textTextView.getText().toString();
        SpannableString span = new SpannableString(text);

        String changeEmailText = getContext().getString(R.string.bp_change_email_address_link);
        ClickableSpan changeEmailSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                onChangeEmailClicked(widget);
            }
        };

        int pos = text.indexOf(changeEmailText);
        span.setSpan(changeEmailSpan, pos, pos + changeEmailText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        String resendEmailText = getContext().getString(R.string.bp_verification_email_link);
        ClickableSpan resendEmailSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                onResendVerificationEmailClicked(widget);
            }
        };

        pos = text.indexOf(resendEmailText);
        span.setSpan(resendEmailSpan, pos, pos + resendEmailText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        textTextView.setText(span);
        // Without a LinkMovementMethod the TextView would not pass taps to the ClickableSpans, and
        // neither link would respond.
        textTextView.setMovementMethod(new LinkMovementMethod());

        // Save the step result
        callbacks.onSaveStep(StepCallbacks.ACTION_NONE, verificationHelpStep, null);
    }

    protected void validateAndSetBpVerificationHelpStep(org.researchstack.backbone.step.Step step) {
        if (!(step instanceof BpVerificationHelpStepLayout.Step)) {
            throw new IllegalStateException(
                    "BpVerificationHelpStepLayout only works with BpVerificationHelpStepLayout.Step");
        }

        verificationHelpStep = (BpVerificationHelpStepLayout.Step) step;
    }

    protected void onChangeEmailClicked(@NonNull View view) {
        StepResult result = new StepResult(verificationHelpStep);
        // BpEmailVerificationStepLayout.taskResult looks this string up under STEP_ID. It only
        // sees the string when this step's identifier is STEP_ID.
        result.setResult(CHANGE_EMAIL_REQUESTED_RESULT);
        callbacks.onSaveStep(StepCallbacks.ACTION_PREV, verificationHelpStep, result);
    }

    protected void onResendVerificationEmailClicked(@NonNull View view) {
        // Uses the email stored by taskResult; the loading dialog is hidden in both callbacks.
        showLoadingDialog();

        StepLayoutHelper.safePerform(DataProvider.getInstance().requestSignInLink(email), this,
                new StepLayoutHelper.WebCallback() {
            @Override
            public void onSuccess(DataResponse data) {
                hideLoadingDialog();

                // On success only a confirmation dialog is shown; the user stays on this screen.
                new AlertDialog.Builder(getContext()).setMessage(R.string.bp_email_verification_sent)
                    .setPositiveButton(R.string.rsb_BUTTON_OK, null).create().show();
            }

            @Override
            public void onFail(Throwable e) {
                hideLoadingDialog();

                // An UnknownHostException gets the no-internet message; any other failure shows
                // the exception's message.
                if (e instanceof UnknownHostException) {
                    showOkAlertDialog(getContext().getString(R.string.rsb_error_no_internet));
                } else {
                    showOkAlertDialog(e.getMessage());
                }
            }
        });
    }

    @Override
    public int getContentResourceId() {
        return R.layout.bp_step_layout_verification_help;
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
        // Kept in a field because the resend link needs it later.
        email = StepResultHelper.findStringResult(taskResult, EMAIL_IDENTIFIER);
        if (email == null) {
            // With no email the resend link has nothing to send, so the dialog cannot be dismissed
            // and its only button ends the task.
            new AlertDialog.Builder(getContext()).setMessage("We're sorry, we cannot find your email address, please try again.")
                    .setCancelable(false).setPositiveButton("Okay", (d, i) -> {
                        callbacks.onSaveStep(StepCallbacks.ACTION_END, verificationHelpStep, null);
                    }).create().show();

            return;
        }
    }

    @Override
    public boolean bpToolbarLeftIconClicked() {
        // The toolbar back icon goes to the previous step without a result. Returning true marks
        // the click as handled.
        callbacks.onSaveStep(StepCallbacks.ACTION_PREV, verificationHelpStep, null);

        return true;
    }

    @Override
    public int bpToolbarLeftIcon() {
        return R.drawable.bp_ic_back;
    }

    @Override
    public int bpToolbarRightIcon() {
        // -1 means no right icon; accordingly, right-icon clicks return false and are not handled.
        return -1;
    }

    @Override
    public boolean bpToolbarRightIconClicked() {
        return false;
    }

    @Override
    @ColorRes
    public int bpToolbarTintColor() {
        return R.color.salmon;
    }

    /**
     * Step type this layout requires; validateAndSetBpVerificationHelpStep rejects any other step.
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
            return BpVerificationHelpStepLayout.class;
        }
    }
}
