/*
 * Extends the Bridge onboarding manager to build the app's onboarding and reconsent tasks and
 * start them in BpOnboardingTaskActivity. Each launch records its task type in a shared field, and
 * createOnboardingTask reads that field to wrap reconsent tasks with an intro and an outro step,
 * so the field must be set before the task is built. Reconsent launches store a ReconsentResult
 * inside a TaskResult kept in BpPrefs. They then rebuild the steps from the loaded sections and
 * resume at the furthest consent step that the saved answers show. Nested section, factory and
 * adapter classes make parsed onboarding JSON produce the app's own step layouts and survey
 * factory.
 */
package org.callatra.bridge.researchstack;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.StringRes;

import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import org.researchstack.backbone.ResearchStack;
import org.researchstack.backbone.factory.IntentFactory;
import org.researchstack.backbone.model.ConsentDocument;
import org.researchstack.backbone.model.survey.SurveyItem;
import org.researchstack.backbone.model.survey.factory.ConsentDocumentFactory;
import org.researchstack.backbone.model.survey.factory.SurveyFactory;
import org.researchstack.backbone.onboarding.ConsentOnboardingSection;
import org.researchstack.backbone.onboarding.OnboardingManager;
import org.researchstack.backbone.onboarding.OnboardingManagerTask;
import org.researchstack.backbone.onboarding.OnboardingSection;
import org.researchstack.backbone.onboarding.OnboardingSectionAdapter;
import org.researchstack.backbone.onboarding.OnboardingTaskType;
import org.researchstack.backbone.result.Result;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.ConsentVisualStep;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.step.SubtaskStep;
import org.researchstack.backbone.task.NavigableOrderedTask;
import org.researchstack.backbone.utils.LogExt;
import org.researchstack.backbone.utils.StepResultHelper;
import org.callatra.bridge.researchstack.onboarding.BridgeOnboardingManager;
import org.callatra.bridge.rest.exceptions.ConsentRequiredException;
import org.callatra.bridge.rest.model.ConsentStatus;
import org.callatra.research.bp.BpOnboardingTaskActivity;
import org.callatra.research.bp.step.BpInstructionButtonType;
import org.callatra.research.bp.step.BpInstructionStep;
import org.callatra.research.bp.step.consent.BpConsentVisualStepLayout;

/**
 * Interface to provide access to onboarding, extending BridgeOnboardingManager with the app's
 * own steps, sections and reconsent flow.
 */
public class BpOnboardingManager extends BridgeOnboardingManager {
    private static final boolean DEBUG_RUN_BACKGROUND_SURVEY_ON_LOGIN = false;

    /**
     * Returns the manager registered with ResearchStack, or throws IllegalStateException if none
     * is registered or it has another type, so callers get a typed instance or an exception, never
     * null.
     */
    public static BpOnboardingManager getInstance() {
        OnboardingManager onboardingManager = ResearchStack.getInstance().getOnboardingManager();

        if (onboardingManager == null) {
            throw new IllegalStateException("OnboardingManager is null");
        }

        if (!(onboardingManager instanceof BpOnboardingManager)) {
            throw new IllegalStateException("OnboardingManager must be type BpOnboardingManager");
        }

        return (BpOnboardingManager) onboardingManager;
    }

    /**
     * Identifier of the ReconsentResult built by both reconsent launchers.
     */
    public static final String RECONSENT_SESSION_RESULT_ID = "reconsentSession";
    /**
     * Step identifier under which that step result is stored in the saved TaskResult.
     */
    public static final String RECONSENT_SESSION_STEP_RESULT_ID = "reconsentSessionStep";

    // Constants for consent overview fragment
    public static final String CONSENT_OVERVIEW_ABOUT_STEP_ID =
            "consent.overviewAbout";
    /**
     * The comprehension, signature and register ids are also read as boolean result keys whose
     * true values pick the resume step in launchOnboardingFromSavedState.
     */
    public static final String CONSENT_OVERVIEW_COMPREHENSION_STEP_ID =
            "consent.overviewComprehension";
    public static final String CONSENT_OVERVIEW_SIGNATURE_STEP_ID =
            "consent.overviewSignature";
    public static final String CONSENT_OVERVIEW_REGISTER_STEP_ID =
            "consent.overviewRegister";

    /**
     * Result key checked first when resuming: any saved string under it sends the user to the
     * email verification step.
     */
    public static final String CONSENT_EMAIL_RESULT_ID = "email";
    public static final String CONSENT_EMAIL_VERIFICATION_STEP_ID = "bpEmailVerification";

    public static final String CONSENT_FORM_EMAIL_STEP_ID = "bpFormEmail";

    /**
     * Builds the custom survey steps for createCustomStep; created once per manager in the
     * constructor.
     */
    private BpTaskFactory bpTaskFactory;

    // Save last onboarding task type launched so step creation knows to use reconsent overrides
    private OnboardingTaskType lastOnboardingTypeLaunched;

    public BpOnboardingManager(Context context) {
        super(context);

        bpTaskFactory = new BpTaskFactory();
    }

    @Override
    public void registerSurveyItemAdapter(GsonBuilder gsonBuilder) {
        // Makes SurveyItem entries in onboarding JSON deserialize through BpSurveyItemAdapter
        // instead of the default parsing.
        gsonBuilder.registerTypeAdapter(SurveyItem.class, new BpSurveyItemAdapter());
    }

    @Override
    public Step createCustomStep(Context context, SurveyItem surveyItem, boolean isSubTask,
            SurveyFactory surveyFactory) {

        // Every custom item goes to the app's task factory; the SurveyFactory argument is not
        // used.
        return bpTaskFactory.createSurveyStep(context, surveyItem, isSubTask);
    }

    @Override
    public void launchOnboarding(OnboardingTaskType type, Context context) {
        // Recorded before super builds the task, because createOnboardingTask checks this field to
        // decide whether to add the reconsent steps.
        lastOnboardingTypeLaunched = type;
        super.launchOnboarding(type, context);
    }
    /**
     * Prepares and launches the reconsent task for the current user, using the user's email
     * and the default consent subpopulation.
     *
     * @param context the context to launch the activity from
     */
    public void launchReconsentForExistingUser(Context context) {
        // Email and subpopulation come from the data provider here, whereas launchReconsent takes
        // them from the exception's session.
        String email = BpDataProvider.getInstance().getUserEmail(context);
        String subpopulationGuidString = BpDataProvider.getInstance().getDefaultConsentSubpopulationGuid();

        StepResult<ReconsentResult> stepResult = new StepResult<>(new Step(RECONSENT_SESSION_STEP_RESULT_ID));
        stepResult.setResult(new ReconsentResult(RECONSENT_SESSION_RESULT_ID, email, subpopulationGuidString));

        launchReconsentWithStepResult(context, stepResult);
    }

    /**
     * Called to invoke the reconsent flow upon receiving a {@link ConsentRequiredException}.
     *
     * @param context   {@link Context} to start the Reconsent flow from
     * @param exception exception received from a network call indicating that reconsent is necessary
     */
    public void launchReconsent(Context context, ConsentRequiredException exception) {
        // The ReconsentResult constructor accepts a null exception or missing session data and
        // leaves email and subpopulation null.
        StepResult<ReconsentResult> stepResult = new StepResult<>(new Step(RECONSENT_SESSION_STEP_RESULT_ID));
        stepResult.setResult(new ReconsentResult(RECONSENT_SESSION_RESULT_ID, exception));

        launchReconsentWithStepResult(context, stepResult);
    }

    protected void launchReconsentWithStepResult(Context context, StepResult<ReconsentResult> stepResult) {
        // Starts from an empty result named after RECONSENT, but a result already saved in BpPrefs
        // is reused so earlier onboarding answers carry over.
        TaskResult savedResult = new TaskResult(OnboardingTaskType.RECONSENT.toString());
        if (BpPrefs.getInstance().getOnboardingTaskResult() != null) {
            savedResult = BpPrefs.getInstance().getOnboardingTaskResult();
        }

        // The reconsent step result is stored under its step identifier before the whole result is
        // persisted and passed to the task.
        savedResult.setStepResultForStepIdentifier(stepResult.getIdentifier(), stepResult);

        // Save the onboarding tasks result to the preferences
        BpPrefs.getInstance().setOnboardingTaskResult(savedResult);

        // The result passed is never null, so the saved-state path runs rather than a plain
        // launch.
        launchOnboardingFromSavedState(context, OnboardingTaskType.RECONSENT, savedResult);
    }

    public void launchOnboardingFromSavedState(Context context, OnboardingTaskType onboardingType,
            TaskResult savedResult) {
        // Without a saved result this falls back to an ordinary launch, which records the task
        // type itself.
        if (savedResult == null) {
            launchOnboarding(onboardingType, context);
            return;
        }

        // Log the saved result
        String json = savedResult.getResults().toString();
        LogExt.d(BpOnboardingManager.class, "Saved onboarding result " + json);
        // Set directly because this path bypasses launchOnboarding, and createOnboardingTask below
        // reads it.
        lastOnboardingTypeLaunched = onboardingType;

        // Get each section from the json file
        if (getSections() == null) {
            // With null or empty sections nothing is launched; the problem is only logged.
            LogExt.e(BpOnboardingManager.class, "Improper Onboarding json file, sections is null");
            return;
        }

        if (getSections().isEmpty()) {
            LogExt.e(BpOnboardingManager.class, "Improper Onboarding json file, sections are empty");
            return;
        }

        List<Step> stepList = new ArrayList<>();
        // Steps are gathered section by section in section order. Null step lists are skipped, and
        // titles are applied per section before the steps are appended.
        for (OnboardingSection section : getSections()) {
            // Convert each section into a set of steps
            List<Step> steps = steps(context, section, onboardingType);
            if (steps != null) {
                setStepTitles(section, steps);
                stepList.addAll(steps);
            }
        }

        // Goes through the override below, so a reconsent launch gets its intro and outro steps
        // added to stepList.
        NavigableOrderedTask task = createOnboardingTask(onboardingType.toString(), stepList);

        // Checking consent task string result values to see what the last
        // thing they did was in task
        String email = StepResultHelper.findStringResult(savedResult, CONSENT_EMAIL_RESULT_ID);

        // These boxed booleans are null when the step was never answered, hence the null checks
        // below.
        Boolean overviewComprehensionValue = StepResultHelper.findBooleanResult(
                CONSENT_OVERVIEW_COMPREHENSION_STEP_ID, savedResult);
        Boolean overviewSignatureValue = StepResultHelper.findBooleanResult(
                CONSENT_OVERVIEW_SIGNATURE_STEP_ID, savedResult);
        Boolean overviewRegisterValue = StepResultHelper.findBooleanResult(
                CONSENT_OVERVIEW_REGISTER_STEP_ID, savedResult);

        //Base on the result decide previous step that will be resumed
        String stepIdOfResumableStep = null;

        // Checks run from the furthest step back. A saved email wins over every overview flag,
        // followed by register, then signature, then comprehension. Example: with comprehension
        // and signature both true and no email or register value, the user resumes at the
        // signature step. If none match, no resume step is passed.
        if (email != null) {
            stepIdOfResumableStep = CONSENT_EMAIL_VERIFICATION_STEP_ID;
        } else if (overviewRegisterValue != null && overviewRegisterValue) {
            stepIdOfResumableStep = CONSENT_OVERVIEW_REGISTER_STEP_ID;
        } else if (overviewSignatureValue != null && overviewSignatureValue) {
            stepIdOfResumableStep = CONSENT_OVERVIEW_SIGNATURE_STEP_ID;
        } else if (overviewComprehensionValue != null && overviewComprehensionValue) {
            stepIdOfResumableStep = CONSENT_OVERVIEW_COMPREHENSION_STEP_ID;
        }

        LogExt.d(BpOnboardingManager.class,
                "Sending user to previous step " + stepIdOfResumableStep);
        // look for the appropriate Step instance
        Step resumeStep = null;

        if (stepIdOfResumableStep != null) {
            // Walks the task in navigation order from its first step, using the saved result for
            // navigation, and stops at the first step whose identifier matches. If no step
            // matches, the walk ends after the last step and resumeStep stays null.
            for (Step step = task.getStepAfterStep(null, savedResult);
                    stepIdOfResumableStep != null && step != null && resumeStep == null;
                    step = task.getStepAfterStep(step, savedResult)) {
                if (stepIdOfResumableStep.equals(step.getIdentifier())) {
                    resumeStep = step;
                }
            }
        }

        // Starts the activity directly with the task, the saved result and the resume step, rather
        // than through createOnboardingTaskActivityIntent.
        context.startActivity(IntentFactory.INSTANCE.newTaskIntent(context, BpOnboardingTaskActivity.class, task, savedResult, resumeStep));
    }

    @Override
    protected boolean shouldInclude(Context context, OnboardingSection section,
                                    OnboardingTaskType onboardingType) {
        // LOGIN appears only in login and CONSENT, ELIGIBILITY and REGISTRATION in every type but
        // login. PROFILE and EMAIL_VERIFICATION appear only in registration, and PASSCODE,
        // PERMISSIONS and COMPLETION never. So a reconsent task keeps the consent, eligibility,
        // registration and custom sections.
        switch (section.getOnboardingSectionType()) {
            case LOGIN:
                // Only include if login task
                return onboardingType == OnboardingTaskType.LOGIN;
            case CONSENT:
                // Never include if login task
                return onboardingType != OnboardingTaskType.LOGIN;
            case PASSCODE:
                // Never in any case
                return false;
            case PROFILE:
                // Only include if registration (NOT LOGIN)
                return onboardingType == OnboardingTaskType.REGISTRATION;
            case ELIGIBILITY:
            case REGISTRATION:
                // Never in any type of login flow
                return onboardingType != OnboardingTaskType.LOGIN;
            case EMAIL_VERIFICATION:
                // Only include in registration as well
                return onboardingType == OnboardingTaskType.REGISTRATION;
            // default falls through to the false return, so any section type not listed is
            // excluded.
            default:
            case PERMISSIONS:
            case COMPLETION:
                return false;
            case CUSTOM:
                // Custom sections defer to shouldIncludeCustomSection, which here excludes them
                // only from login.
                return shouldIncludeCustomSection(context, section.getOnboardingSectionIdentifier(),
                        onboardingType);
        }
    }

    @Override
    public OnboardingManagerTask createOnboardingTask(String identifier, List<Step> steps) {
        // Relies on the type recorded by the last launch. For reconsent, an intro step is inserted
        // at index 0 and an outro step is appended; other types pass through unchanged. The list
        // is changed in place, so it must be mutable.
        if (lastOnboardingTypeLaunched == OnboardingTaskType.RECONSENT) {
            // Add reconsent step at the beginning
            BpInstructionStep reconsentStep = new BpInstructionStep("reconsentIntro", null, "Why am I being re-consented?");
            reconsentStep.setMoreDetailText("We have developed a new version, MY BP LAB 2.0, and you will have to re-consent to be part of the study. Your blood pressure and other information will be retained as part of your profile. We do have new features in the study that you will experience like participating in cognitive tasks and stress management exercises.");
            reconsentStep.backgroundColorRes = "bpBlue";
            reconsentStep.textColorRes = "white";

            reconsentStep.setImage("bp_what_to_expect_1");
            reconsentStep.behindToolbar = true;
            steps.add(0, reconsentStep);

            // Add outro step at the end of the array, to notify user we are completed
            BpInstructionStep outroStep = new BpInstructionStep("reconsentOutro", null, "Thank you for updating your consent.");
            outroStep.setMoreDetailText("You may now participate in the new features available in MY BP LAB 2.0.");
            outroStep.setImage("quiz_success");
            outroStep.backgroundDrawableRes = "bp_completion_background";
            outroStep.textColorRes = "white";
            outroStep.centerText = true;
            outroStep.behindToolbar = true;
            outroStep.buttonType = BpInstructionButtonType.DEFAULT_WHITE_DEEP_GREEN;
            steps.add(outroStep);
        }

        return super.createOnboardingTask(identifier, steps);
    }

    @Override
    public Intent createOnboardingTaskActivityIntent(Context context, NavigableOrderedTask task) {
        // Builds the launch intent with only the task, with no saved result or resume step.
        return IntentFactory.INSTANCE.newTaskIntent(context, BpOnboardingTaskActivity.class, task);
    }

    @Override
    public boolean shouldIncludeCustomSection(Context ctx, String sectionIdentifier,
                                              OnboardingTaskType onboardingType)
    {
        // Do not include anything if it is a login
        return onboardingType != OnboardingTaskType.LOGIN;
    }

    @Override
    public void registerOnboardingSectionAdapter(GsonBuilder gsonBuilder,
            OnboardingManager.AdapterContextProvider contextProvider) {
        // Parsed sections become the Bp section classes below via BpOnboardingSectionAdapter.
        gsonBuilder.registerTypeAdapter(OnboardingSection.class,
                new BpOnboardingSectionAdapter(contextProvider));
    }

    /**
     * This class represents the consent information required for an instance of reconsent
     */
    @SuppressWarnings("unused")
    public static class ReconsentResult extends Result {
        private String email;
        private String subpopulationGuid;

        public void setEmail(String email) {
            this.email = email;
        }

        public String getEmail() {
            return email;
        }

        public void setSubpopulationGuid(String subpopulationGuid) {
            this.subpopulationGuid = subpopulationGuid;
        }

        public String getSubpopulationGuid() {
            return subpopulationGuid;
        }

        public ReconsentResult(String identifier) {
            super(identifier);
        }

        /**
         * Used for an existing user, where the caller supplies the email and subpopulation.
         */
        public ReconsentResult(String identifier, String email, String subpopulationGuidString) {
            super(identifier);
            setEmail(email);
            setSubpopulationGuid(subpopulationGuidString);
        }

        /**
         * Returns early, leaving email and subpopulation null, when the exception, its session or
         * its status map is missing.
         */
        public ReconsentResult(String identifier, ConsentRequiredException ex) {
            super(identifier);
            if (ex == null || ex.getSession() == null || ex.getSession().getConsentStatuses() == null) {
                return;
            }

            setEmail(ex.getSession().getEmail());
            // Use the last required subpopulation that has not been consented to
            String guidString = null;
            // Each required, unconsented status overwrites guidString, so the last one in the
            // map's iteration order wins; if none qualify, the subpopulation is set to null.
            for (ConsentStatus status : ex.getSession().getConsentStatuses().values()) {
                if (status.isRequired() && !status.isConsented()) {
                    guidString = status.getSubpopulationGuid();
                }
            }
            setSubpopulationGuid(guidString);
        }
    }

    /**
     * This class handles creating the custom step to be used by {@link BpConsentOnboardingSection}.
     * It uses {@link BpConsentVisualStepLayout} to display information instead of {@link ConsentVisualStepLayout}.
     */
    public static class BpConsentDocumentFactory extends ConsentDocumentFactory {

        public BpConsentDocumentFactory() {
            super();
        }

        public BpConsentDocumentFactory(ConsentDocument document) {
            super(document);
        }

        public BpConsentDocumentFactory(ConsentDocument document, SurveyFactory.CustomStepCreator customStepCreator) {
            super(document, customStepCreator);
        }

        @Override
        protected ConsentVisualStep createVisualStep(String identifier, @StringRes int titleResId,
                @StringRes int detailResId) {
            // Swaps in the app's visual step type so overview steps render with
            // BpConsentVisualStepLayout.
            return new BpConsentVisualStepLayout.BpConsentVisualStep(identifier, titleResId, detailResId);
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public SubtaskStep reconsentStep() {
            // Reuses the registration consent step as the reconsent step, which must be a
            // SubtaskStep or an IllegalStateException is thrown.
            Step reconsentStep = super.registrationConsentStep();
            if (reconsentStep instanceof SubtaskStep) {
                return (SubtaskStep) reconsentStep;
            } else {
                throw new IllegalStateException("Registration step must be a SubtaskStep for re-consent");
            }
        }
    }

    /**
     * Custom onboarding section for {@link ConsentOnboardingSection}.
     * Primarily used to override {@link BpConsentDocumentFactory}.
     */
    public static class BpConsentOnboardingSection extends ConsentOnboardingSection {
        @Override
        public SurveyFactory getDefaultOnboardingSurveyFactory(Context ctx, SurveyFactory.CustomStepCreator customStepCreator) {
            // Caches the factory in the inherited surveyFactory field, so the step creator from
            // the first call is kept for later calls.
            if (surveyFactory != null) {
                return surveyFactory;
            }

            surveyFactory = new BpConsentDocumentFactory(consentDocument, customStepCreator);
            return surveyFactory;
        }
    }

    /**
     * Custom onboarding section for regular onboarding sections that have not overridden {@link OnboardingSection.DefaultOnboardingSurveyFactoryProvider}.
     * Primarily used to supply {@link BpTaskFactory} as the default survey factory.
     */
    public static class BpOnboardingSection extends OnboardingSection {
        @Override public SurveyFactory getDefaultOnboardingSurveyFactory(Context ctx,
                SurveyFactory.CustomStepCreator customStepCreator) {
            // Same lazy caching but with BpTaskFactory; the context and step creator arguments are
            // not used.
            if (surveyFactory != null) {
                return surveyFactory;
            }

            surveyFactory = new BpTaskFactory();
            return surveyFactory;
        }
    }

    /**
     * Custom onboarding section adapter. This is used to override the default onboarding adapter to use
     * our own onboarding section classes that override {@link ConsentDocumentFactory}
     * to use {@link BpConsentVisualStepLayout} for overview steps.
     */
    public static class BpOnboardingSectionAdapter extends OnboardingSectionAdapter {

        public BpOnboardingSectionAdapter(OnboardingManager.AdapterContextProvider contextProvider) {
            super(contextProvider);
        }

        /**
         * Consent sections are built as BpConsentOnboardingSection and other default sections as
         * BpOnboardingSection, so both use the app's factories.
         */
        @Override protected ConsentOnboardingSection createConsentOnboardingSection() {
            return new BpConsentOnboardingSection();
        }

        @Override protected OnboardingSection createDefaultOnboardingSection() {
            return new BpOnboardingSection();
        }
    }
}
