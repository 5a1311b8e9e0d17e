/*
 * Runs an email sign-in form step that shows either an email entry screen or a verify-email
 * screen. initialize casts the step and runs the BpFormStepLayout setup. It then takes the email
 * from BpDataProvider, or failing that from the prior result, and refreshUiState switches screens
 * on whether that email is null. Submitting reads the answer of the "email" form question,
 * requests a sign-in link, and on success switches to the verify screen showing that address.
 * Change email signs the user out, rebuilds the form and returns to the entry screen. AnswerFormat
 * and QuestionBody give the email question a white-styled text field.
 */
package org.callatra.research.bp.step.consent;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;

import java.net.UnknownHostException;
import java.util.List;

import org.researchstack.backbone.DataProvider;
import org.researchstack.backbone.DataResponse;
import org.researchstack.backbone.answerformat.EmailAnswerFormat;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.QuestionStep;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.utils.StepLayoutHelper;
import org.researchstack.backbone.utils.StepResultHelper;
import org.callatra.bridge.researchstack.BpDataProvider;
import org.callatra.research.bp.R;
import org.callatra.research.bp.step.BpFormStep;
import org.callatra.research.bp.step.BpFormStepLayout;
import org.callatra.research.bp.step.BpFormSurveyItem;
import org.callatra.research.bp.step.body.BpTextQuestionBody;
import org.callatra.research.bp.toolbar.BpTaskToolbarIconManipulator;
import org.callatra.research.bp.toolbar.BpTaskToolbarTintManipulator;

/**
 * This is a custom formstep layout built out to support email login
 *
 * The email is read from the form step with identifier "email".
 *
 * This class will check a BpDataProvider for the user's email, if there is none it will prompt for email, if there is
 * one it won't prompt for email and shows the verify email screen instead.
 *
 * Below is an example of passing this a JSON.
 *
 * the email here is a bp text question body.
 *
 * verifyEmail* are the texts displayed on the verify email screen.
 *
 *     {
 *           "type": "bpemaillogin",
 *           "identifier": "emaillogin",
 *           "title": "Consent to Join",
 *           "text": "By joining, you agree to:",
 *           "verifyEmailTitle": "Verif Consent to Join",
 *           "verifyEmailText": "By joining, you agree to: \n 1. help us achieve our mission and \n 2. not rain on our parade",
 *           "verifyEmailDetail":"an email was just sent to you please check it out",
 *           "formSteps": [
 *         {
 *           "type": "formquestion",
 *           "identifier": "email",
 *           "title": "Email",
 *           "text": "this study requires emails please put it in."
 *     "answerType": {
 *             "type": "email"
 *        }
 *        }
 *  ]
 *     },
 */
public class BpEmailLoginStepLayout extends BpFormStepLayout implements BpTaskToolbarIconManipulator, BpTaskToolbarTintManipulator {

    /**
     * Identifier of the form question that holds the email; used both to read the prior result and
     * to find the question body on submit.
     */
    public static final String EMAIL_IDENTIFIER = "email";
    protected View emailEditTextContainer;
    protected View emailInstructionsContainer;
    protected TextView emailDetailTextView;
    protected Button changeEmailButton;
    protected TextView emailTextView;
    protected View submitBarContainer;

    /**
     * Set by validateAndSetBpEmailLoginStep before super.initialize runs; refreshUiState reads its
     * verifyEmail texts.
     */
    protected Step emailLoginStep;

    public BpEmailLoginStepLayout(Context context) {
        super(context);
    }

    public BpEmailLoginStepLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BpEmailLoginStepLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BpEmailLoginStepLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void initialize(org.researchstack.backbone.step.Step step, StepResult result) {
        // Must come first: super.initialize is passed emailLoginStep, which is null until this
        // cast succeeds.
        validateAndSetBpEmailLoginStep(step);
        super.initialize(emailLoginStep, result);

        emailInstructionsContainer = findViewById(R.id.bp_email_instructions_layout);
        // the form step body layout holds the email edit text
        emailEditTextContainer = findViewById(R.id.rsb_form_step_body_layout);
        changeEmailButton = (Button) findViewById(R.id.bp_email_login_change_email);
        changeEmailButton.setOnClickListener(this::onChangeEmailClicked);

        emailTextView = (TextView) findViewById(R.id.bp_email_text);
        emailDetailTextView = (TextView) findViewById(R.id.bp_text_container_detail);

        // A stored email wins over the prior result. When both are null, the entry screen is
        // shown.
        String email = BpDataProvider.getInstance().getUserEmail(getContext());
        if (email == null) {
            email = StepResultHelper.findStringResult(EMAIL_IDENTIFIER, result);
        }
        refreshUiState(email);

        // Back on this step is handled only by isBackEventConsumed; the parent's back button is
        // always hidden.
        backButton.setVisibility(View.GONE);

        submitBarContainer = findViewById(org.callatra.research.bp.R.id.bp_submit_bar_container);
        submitBarContainer.setBackgroundResource(R.color.bpBlue);
    }

    /**
     * Null shows the entry screen with the edit field and next button. Any other value replaces
     * the form title and summary with the verifyEmail texts, shows the email, and hides the edit
     * field and next button. The null branch does not restore the title or summary text.
     */
    protected void refreshUiState(@Nullable String email) {
        if (email == null) {
            emailInstructionsContainer.setVisibility(View.GONE);
            emailDetailTextView.setVisibility(View.GONE);
            emailEditTextContainer.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
        } else {
            emailTextView.setText(email);
            formTitleTextview.setText(emailLoginStep.verifyEmailTitle);
            formSummaryTextview.setText(emailLoginStep.verifyEmailText);
            emailDetailTextView.setText(emailLoginStep.verifyEmailDetail);
            emailEditTextContainer.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            emailInstructionsContainer.setVisibility(View.VISIBLE);
            emailDetailTextView.setVisibility(View.VISIBLE);
        }
    }

    protected void validateAndSetBpEmailLoginStep(org.researchstack.backbone.step.Step step) {
        if (!(step instanceof Step)) {
            throw new IllegalStateException("BpFormStepLayout only works with BpFormStepLayout.Step");
        }
        this.emailLoginStep = (Step)step;
    }

    /**
     * Order matters: sign out first, then rebuild the form from bpFormStep, then force the entry
     * screen regardless of any stored email.
     */
    protected void onChangeEmailClicked(View view) {
        BpDataProvider.getInstance().signOut(getContext());
        initStepLayout(bpFormStep);
        refreshUiState(null);
    }

    @Override
    protected void onComplete() {
        // Reads the email from the email question's current step result, not from a saved task
        // result.
        final String email = StepResultHelper.findStringResult(EMAIL_IDENTIFIER,
                getFormStepData(EMAIL_IDENTIFIER).getStepBody().getStepResult(false));
        // Next stays disabled and a loading dialog stays up until one of the callbacks below runs,
        // so the request cannot be sent again while it is pending.
        setNextButtonEnabled(false);
        showLoadingDialog();
        //request an email sign-in link
        StepLayoutHelper.safePerform(DataProvider.getInstance().requestSignInLink(email), this, new StepLayoutHelper.WebCallback() {
            @Override
            public void onSuccess(DataResponse response) {
                hideLoadingDialog();
                setNextButtonEnabled(true);
                // Only a successful request switches to the verify screen, showing the email that
                // was submitted.
                refreshUiState(email);
            }

            @Override
            public void onFail(Throwable error) {
                hideLoadingDialog();
                setNextButtonEnabled(true);

                // An UnknownHostException shows the no-internet string; any other error shows its
                // own message, and the entry screen stays.
                if (error instanceof UnknownHostException) {
                    showOkAlertDialog(getString(R.string.rsb_error_no_internet));
                } else {
                    showOkAlertDialog(error.getMessage());
                }
            }
        });
    }

    @Override
    public boolean isBackEventConsumed() {
        // Hides the keyboard, goes back with a null result, and always returns false.
        hideKeyboard();
        callbacks.onSaveStep(StepCallbacks.ACTION_PREV, emailLoginStep, null);
        return false;
    }

    @Override
    public int bpToolbarLeftIcon() {
        return R.drawable.bp_ic_back;
    }

    @Override
    public int bpToolbarRightIcon() {
        return -1;
    }

    @Override
    public boolean bpToolbarStepLayoutBehind() {
        return true;
    }

    @Override
    public int bpToolbarTintColor() {
        return R.color.salmon;
    }

    @Override
    public int getContentResourceId() {
        return R.layout.bp_step_layout_email_login;
    }

    @Override
    public int getContentContainerLayoutId() {
        return R.id.bp_step_layout_container;
    }

    @Override
    @IdRes
    protected int getBackgroundContainerRes() {
        return R.id.bp_step_layout_container;
    }

    @Override
    public int getFixedSubmitBarLayoutId() {
        return R.layout.bp_step_layout_container;
    }

    /**
     * The constructor leaves the verifyEmail fields null; unless they are assigned, the verify
     * screen gets null texts.
     */
    public static class Step extends BpFormStep {

        public String verifyEmailTitle;
        public String verifyEmailText;
        public String verifyEmailDetail;

        protected Step() {
        }

        public Step(String identifier, String title, String text, List<QuestionStep> formSteps) {
            super(identifier, title, text, formSteps);
        }


        @Override
        public Class getStepLayoutClass() {
            return BpEmailLoginStepLayout.class;
        }

        @Override
        public int getStepTitle() {
            // Title string resource for the step.
            return R.string.rsb_email;
        }
    }

    public static class SurveyItem extends BpFormSurveyItem {
        public SurveyItem() {
        }

        @SerializedName("verifyEmailTitle")
        public String verifyEmailTitle;

        @SerializedName("verifyEmailText")
        public String verifyEmailText;

        @SerializedName("verifyEmailDetail")
        public String verifyEmailDetail;
    }

    /**
     * Points the email question's type at QuestionBody, so the field is built with the white
     * styling.
     */
    public static class AnswerFormat extends EmailAnswerFormat {
        @Override
        public QuestionType getQuestionType() {
            return () -> BpEmailLoginStepLayout.QuestionBody.class;
        }
    }

    /**
     * Restyles only the EditText from BpTextQuestionBody; input handling and results come from the
     * parent.
     */
    public static class QuestionBody extends BpTextQuestionBody {
        public QuestionBody(org.researchstack.backbone.step.Step step, StepResult result) {
            super(step, result);
        }

        @Override
        public View getBodyView(int stepLayoutTheme, LayoutInflater inflater, ViewGroup parent) {
            View view = super.getBodyView(stepLayoutTheme, inflater, parent);
            //color styling
            getEditText().getBackground().setColorFilter(parent.getContext().getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            getEditText().setTextColor(ResourcesCompat.getColor(parent.getResources(), R.color.white, null));
            getEditText().setTextSize(18f);
            getEditText().setTypeface(ResourcesCompat.getFont(parent.getContext(), R.font.lato_regular));
            // Centers the typed text and hint both across and up and down within the field.
            getEditText().setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            getEditText().setHintTextColor(ResourcesCompat.getColor(parent.getResources(), R.color.white, null));
            return view;
        }
    }
}
