/*
 * Collects the user's email on a form step and then either signs the user up or finishes a
 * re-consent. onComplete picks the path. For sign-up it rewrites the locally saved consent with a
 * birthdate derived from usersAge, reads the "email" form answer and calls signUp. For re-consent
 * it builds a ConsentSignature from the same consent body and uploads it. taskResult supplies the
 * shared state both paths use: usersAge from an "age" number result, and reconsentResult when the
 * task is a re-consent task, in which case the upload starts at once. Each network path disables
 * Next and shows a loading dialog until its callback restores them. Only on success does it
 * advance through the superclass onComplete.
 */
package org.callatra.research.bp.step.consent;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.net.UnknownHostException;
import java.util.List;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.researchstack.backbone.DataProvider;
import org.researchstack.backbone.DataResponse;
import org.researchstack.backbone.model.ConsentSignatureBody;
import org.researchstack.backbone.onboarding.OnboardingTaskType;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.QuestionStep;
import org.researchstack.backbone.ui.ViewTaskActivity;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.ui.step.layout.FormStepLayout;
import org.researchstack.backbone.utils.StepLayoutHelper;
import org.researchstack.backbone.utils.StepResultHelper;
import org.callatra.bridge.researchstack.BpDataProvider;
import org.callatra.bridge.researchstack.BpOnboardingManager;
import org.callatra.bridge.rest.model.ConsentSignature;
import org.callatra.bridge.rest.model.SharingScope;
import org.callatra.research.bp.R;
import org.callatra.research.bp.step.BpFormStep;
import org.callatra.research.bp.step.BpFormStepLayout;

public class BpFormEmailStepLayout extends BpFormStepLayout implements ViewTaskActivity.ResultListener {
    private static final String LOG_TAG = BpFormEmailStepLayout.class.getCanonicalName();

    /**
     * Set by validateAndSetBpEmailStep during initialize; used as the step passed to onSaveStep.
     */
    protected BpFormEmailStepLayout.Step emailStep;

    /**
     * Non-null only after taskResult has seen a re-consent task with a ReconsentResult; its
     * presence switches onComplete from sign-up to re-consent.
     */
    @Nullable protected BpOnboardingManager.ReconsentResult reconsentResult;

    /**
     * Age in years used to derive the consent birthdate; it stays 18 unless taskResult finds an
     * "age" number result.
     */
    protected int usersAge = 18;

    public BpFormEmailStepLayout(Context context) {
        super(context);
    }

    public BpFormEmailStepLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BpFormEmailStepLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BpFormEmailStepLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void initialize(org.researchstack.backbone.step.Step step, StepResult result) {
        validateAndSetBpEmailStep(step);
        super.initialize(step, result);
        // Run after super.initialize, because the form's question views must already be in
        // stepBodyContainer for the loop to find their titles.
        leftAlignTitles();
    }

    @Override
    public boolean isBackEventConsumed() {
        boolean superConsumed = super.isBackEventConsumed();
        // Saves this step with no navigation on every back press, whatever the superclass decides,
        // and returns the superclass's answer unchanged.
        callbacks.onSaveStep(StepCallbacks.ACTION_NONE, emailStep, null);
        return superConsumed;
    }

    protected void validateAndSetBpEmailStep(org.researchstack.backbone.step.Step step) {
        if (!(step instanceof BpFormEmailStepLayout.Step)) {
            throw new IllegalStateException("BpFormStepLayout only works with BpFormStepLayout.Step");
        }

        emailStep = (BpFormEmailStepLayout.Step)step;
    }

    protected void leftAlignTitles() {
        // For each question view that has a TextView titled rsb_survey_title, sets left gravity
        // and bp_margin_large padding on both sides. The top and bottom padding become zero.
        for (int i = 0; i < stepBodyContainer.getChildCount(); i++) {
            View child = stepBodyContainer.getChildAt(i);
            View titleView = child.findViewById(R.id.rsb_survey_title);
            if (titleView != null && titleView instanceof TextView) {
                TextView textView = (TextView)titleView;
                textView.setGravity(Gravity.LEFT);
                int padding = getContext().getResources().getDimensionPixelOffset(R.dimen.bp_margin_large);
                textView.setPadding(padding, 0, padding, 0);
            }
        }
    }

    @Override
    protected void onComplete() {
        if (reconsentResult != null) {
            // If a reconsent result is present, finish the re-consent flow instead of signing up
            completeReconsent();
        } else {
            // Get consent information
            ConsentSignatureBody consentBody = createConsentBody();

            // The birthdate is written back to local storage only when a consent body was saved
            // earlier; with none, sign-up still goes ahead.
            if (consentBody != null) {
                DataProvider.getInstance().saveLocalConsent(getContext(), consentBody);
            }

            FormStepLayout.FormStepData emailFormStepData = getFormStepData("email");
            // Reads the current answer of the "email" question without a forced validation pass,
            // then pulls the string stored under "email" from that result.
            StepResult result = emailFormStepData.getStepBody().getStepResult(false);
            String email = StepResultHelper.findStringResult("email", result);

            // Next stays disabled while the request runs, so a second tap cannot start a second
            // sign-up; both callbacks enable it again.
            setNextButtonEnabled(false);
            showLoadingDialog();

            // The typed email is passed as both of the first two string arguments of signUp.
            StepLayoutHelper.safePerform(DataProvider.getInstance().signUp(getContext(), email, email, null), this,
                    new StepLayoutHelper.WebCallback() {
                @Override
                public void onSuccess(DataResponse data) {
                    hideLoadingDialog();
                    setNextButtonEnabled(true);
                    // Calling the superclass onComplete only after success is what advances the
                    // flow; on failure the user stays on this step.
                    BpFormEmailStepLayout.super.onComplete();
                }

                @Override
                public void onFail(Throwable e) {
                    hideLoadingDialog();
                    setNextButtonEnabled(true);

                    // An UnknownHostException gets the app's no-internet message; any other
                    // failure shows the exception's own message.
                    if (e instanceof UnknownHostException) {
                        showOkAlertDialog(getString(R.string.rsb_error_no_internet));
                    } else {
                        showOkAlertDialog(e.getMessage());
                    }
                }
            });
        }
    }

    protected void completeReconsent() {
        if (reconsentResult == null) {
            Log.e(LOG_TAG, "Session info must nut be null to finish re-consent");
            return;
        }

        // Fails when there is no locally saved consent, because createConsentBody then returns
        // null and createConsentSignature passes null through.
        ConsentSignature consentSignature = createConsentSignature(createConsentBody());
        if (consentSignature == null) {
            Log.e(LOG_TAG, "Error creating consent signature");
            return;
        }

        FormStepLayout.FormStepData emailFormStepData = getFormStepData("email");
        // The form view is held by a reference that may already be cleared, so both the data and
        // the view are checked before the email field is touched.
        if (emailFormStepData != null && emailFormStepData.view.get() != null) {
            EditText editText = (EditText)emailFormStepData.view.get().findViewById(R.id.value);
            if (editText != null) {
                // Fills the field with the re-consent session's email and locks it, so the user
                // cannot edit the address during re-consent.
                editText.setText(reconsentResult.getEmail());
                editText.setEnabled(false);
            }
        }

        // A null subpopulation GUID means there is no consent left to sign, so nothing is
        // uploaded. The locked email field is left in place.
        if (reconsentResult.getSubpopulationGuid() == null) {
            Log.e(LOG_TAG, "All required consents have been signed, error in UX flow.");
            return;
        }

        setNextButtonEnabled(false);
        showLoadingDialog();

        StepLayoutHelper.safePerform(BpDataProvider.getInstance()
                .uploadConsentOnBridge(reconsentResult.getSubpopulationGuid(), consentSignature), this,
                new StepLayoutHelper.WebCallback() {
            @Override
            public void onSuccess(DataResponse response) {
                hideLoadingDialog();
                hideKeyboard();
                setNextButtonEnabled(true);

                // Records locally that the latest required consent is signed before the flow
                // advances.
                BpDataProvider.getInstance().setHasSignedMostRecentRequiredConsent();

                BpFormEmailStepLayout.super.onComplete();
            }

            @Override
            public void onFail(Throwable t) {
                hideLoadingDialog();
                hideKeyboard();
                setNextButtonEnabled(true);

                if (t instanceof UnknownHostException) {
                    showOkAlertDialog(getString(R.string.rsb_error_no_internet));
                } else {
                    showOkAlertDialog(t.getMessage());
                }
            }
        });
    }

    @Nullable
    protected ConsentSignatureBody createConsentBody() {
        // Starts from the consent saved locally on the device; null when none has been saved.
        ConsentSignatureBody consentBody = DataProvider.getInstance().loadLocalConsent(getContext());

        if (consentBody != null) {
            // Set the client side calculated birthdate
            consentBody.birthdate = DateTime.now()
                    .withTimeAtStartOfDay()
                    .withMonthOfYear(1)
                    .withDayOfYear(1)
                    .minusYears(usersAge)
                    .minusDays(1)
                    .toDate();
        }

        return consentBody;
    }

    @Nullable
    protected ConsentSignature createConsentSignature(@Nullable ConsentSignatureBody consentBody) {
        // Returns null for a missing body, so completeReconsent stops.
        if (consentBody == null) {
            return null;
        }

        ConsentSignature consentSignature = new ConsentSignature();
        consentSignature.setName(consentBody.name);

        if (consentBody.birthdate != null) {
            // The stored java.util.Date is converted to a Joda LocalDate, which drops the time of
            // day; with no birthdate the signature's birthdate stays unset.
            consentSignature.setBirthdate(LocalDate.fromDateFields(consentBody.birthdate));
        }

        SharingScope scope = toSharingScope(consentBody.scope);
        consentSignature.setImageData(consentBody.imageData);
        consentSignature.setImageMimeType(consentBody.imageMimeType);
        consentSignature.setScope(scope);

        return consentSignature;
    }

    /**
     * Finds the SharingScope whose toString equals the given string, checking every value. A null
     * or unknown string yields NO_SHARING.
     */
    protected SharingScope toSharingScope(String scope) {
        SharingScope result = SharingScope.NO_SHARING;
        for (SharingScope loopScope : SharingScope.values()) {
            if (loopScope.toString().equals(scope)) {
                result = loopScope;
            }
        }

        return result;
    }

    @Override
    public void taskResult(@NonNull ViewTaskActivity activity, @NonNull TaskResult taskResult) {
        // Any numeric "age" result replaces the default of 18 and is truncated to an int, so 42.9
        // becomes 42.
        Number age = StepResultHelper.findNumberResult("age", taskResult);
        if (age != null) {
            usersAge = age.intValue();
        }

        // Only a task whose identifier is the RECONSENT onboarding type triggers re-consent; for
        // any other task reconsentResult stays null and onComplete signs up.
        if (OnboardingTaskType.RECONSENT.toString().equals(taskResult.getIdentifier())) {
            StepResult stepResult = StepResultHelper.findStepResult(taskResult, "reconsentSessionStep");
            // The result must actually be a ReconsentResult; a missing step result or any other
            // type leaves re-consent off.
            if (stepResult != null && stepResult.getResult() instanceof BpOnboardingManager.ReconsentResult) {
                reconsentResult = (BpOnboardingManager.ReconsentResult) stepResult.getResult();

                // Immediately call completeReconsent, rather than waiting for user to click Next
                completeReconsent();
            }
        }
    }

    /**
     * Step type this layout requires; any other step makes validateAndSetBpEmailStep throw.
     */
    public static class Step extends BpFormStep {
        protected Step() { super(); }

        public Step(String identifier, String title, String text, List<QuestionStep> questionSteps) {
            super(identifier, title, text, questionSteps);
        }

        @Override
        public Class getStepLayoutClass() {
            return BpFormEmailStepLayout.class;
        }
    }
}
