/*
 * Keeps the participant's background-survey answers as step results inside one TaskResult, keyed
 * by the profile field identifiers below, and turns them into display strings or sends them
 * upstream. setActivity binds the scheduled activity these results belong to, and setProfileField
 * records edits and marks the profile dirty. save then completes that activity with the whole
 * TaskResult. setInitialOnboardingResult reduces an onboarding result to the profile fields,
 * completes the bound activity with it, and then pushes a participant built from stored prefs
 * through BpDataProvider.updateStudyParticipant. A failed push is recorded in prefs so the next
 * setActivity retries it, and static helpers convert between inches, centimetres, feet, pounds and
 * kilograms.
 */
package org.callatra.bridge.researchstack;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.support.annotation.StringDef;
import android.text.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.researchstack.backbone.onboarding.OnboardingTaskType;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.utils.LogExt;
import org.researchstack.backbone.utils.StepResultHelper;
import org.callatra.bridge.rest.model.ScheduledActivity;
import org.callatra.bridge.rest.model.StudyParticipant;

import rx.android.schedulers.AndroidSchedulers;

/**
 * Common data structure for profile elements to be used
 * during the various activity/fragment creation in the app
 */
public class BpProfileManager
{
    /**
     * Source retention makes this an annotation-time check on which identifiers callers may pass;
     * it has no effect at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({GENDER, AGE, HEIGHT, HEIGHT_INPUT_TYPE, WEIGHT, WEIGHT_INPUT_TYPE, LATINO, ETHNICITY,
            SEX_ORIENTATION, EDUCATION, INCOME,TOBACCO, EXERCISE, CONDITIONS, LOCATION, HEALTH,
            SLEEP_STUDY_OPT_IN, SLEEP_STUDY_GROUP, INTERVENTION_OPT_IN, INTERVENTION_OPT_IN_TRUE,
            INTERVENTION_OPT_IN_FALSE, INTERVENTION_GROUP, COUNTRY})
    public @interface ProfileField {}

    /**
     * Limits weight unit strings to the two constants stored as the WEIGHT_INPUT_TYPE result.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({POUNDS, KILOGRAMS})
    public @interface WeightInputType {}

    /**
     * Limits height unit strings to the two constants stored as the HEIGHT_INPUT_TYPE result.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({INCHES, CENTIMETERS})
    public @interface HeightInputType {}

    /**
     * These values are used as step identifiers in profileTaskResult, and the opt-in and group
     * keys are also used as participant attribute keys.
     */
    public static final String GENDER    = "sex";
    public static final String AGE       = "age";
    public static final String HEIGHT    = "height";
    public static final String WEIGHT    = "weight";
    public static final String LATINO    = "latino";
    public static final String ETHNICITY = "ethnicity";
    public static final String SEX_ORIENTATION = "sexOrientation";
    public static final String EDUCATION = "education";
    public static final String INCOME    = "income";
    public static final String TOBACCO   = "tobacco";
    public static final String EXERCISE  = "exercise";
    public static final String CONDITIONS = "conditions";
    public static final String LOCATION  = "location";
    public static final String HEALTH    = "health";
    public static final String SLEEP_STUDY_OPT_IN = "sleepStudyOptIn";
    public static final String SLEEP_STUDY_GROUP = "sleepStudyGroup";
    public static final String INTERVENTION_OPT_IN = "interventionOptIn";
    /**
     * String forms written as attribute values when a stored opt-in Boolean is sent with the
     * participant.
     */
    public static final String INTERVENTION_OPT_IN_TRUE = "true";
    public static final String INTERVENTION_OPT_IN_FALSE = "false";
    public static final String INTERVENTION_GROUP = "interventionGroup";

    // This attribute is not set from the onboarding survey
    public static final String USER_ATTR_INTERVENTION_CONSENT_TIME = "signedConsentTimeIntervention";

    public static final String COUNTRY = "country";

    /**
     * NAME and EMAIL are never looked up in the task result; getProfileFieldAsString reads them
     * from prefs and the data provider instead.
     */
    public static final String NAME = "name";
    public static final String EMAIL = "email";

    // Identifiers and values for the unit of the weight and height results
    public static final String WEIGHT_INPUT_TYPE = "weightInputType";
    /**
     * The string result under these identifiers is one of the unit constants below, and it decides
     * how the numeric HEIGHT or WEIGHT result is formatted.
     */
    public static final String HEIGHT_INPUT_TYPE = "heightInputType";
    public static final String POUNDS = "Pounds";
    public static final String KILOGRAMS = "Kilograms";
    public static final String INCHES = "Inches";
    public static final String CENTIMETERS = "Centimeters";

    /**
     * One inch is exactly 2.54 cm; one pound is 0.453592 kg, so lbs times LBS_TO_KG gives kg.
     */
    public static final double IN_TO_CM = 2.54;
    public static final double LBS_TO_KG = 0.453592;

    /**
     * Holds every profile answer as a step result; setActivity replaces it only while it is null
     * or has no results.
     */
    private TaskResult profileTaskResult;

    private ScheduledActivity profileActivity;

    /**
     * Set by setProfileField and cleared by save, so save does nothing when no field changed since
     * the last save.
     */
    private boolean profileNeedsSaved = false;

    /**
     * Passed to createSubtaskResult to pick out only these step identifiers from an onboarding
     * result.
     */
    private static final List<String> ONBOARDING_FIELDS = Arrays.asList(
            GENDER, AGE, HEIGHT, HEIGHT_INPUT_TYPE, WEIGHT, WEIGHT_INPUT_TYPE, LATINO, ETHNICITY,
            SEX_ORIENTATION, EDUCATION, INCOME, TOBACCO, EXERCISE, CONDITIONS, LOCATION, HEALTH,
            SLEEP_STUDY_OPT_IN, SLEEP_STUDY_GROUP, INTERVENTION_OPT_IN, INTERVENTION_GROUP,
            COUNTRY
    );

    /**
     * Unlike initializeProfileTaskResultIfNull, this initial result gets no start or end date.
     */
    public BpProfileManager() {
        profileTaskResult = new TaskResult("Background Survey");
    }

    public TaskResult getProfileTaskResult() {
        return profileTaskResult;
    }

    public void setActivity(ScheduledActivity scheduledActivity, TaskResult taskResult) {
        LogExt.d(BpProfileManager.class, "setActivity()");

        // Adopting the given result only when nothing is stored keeps answers set through
        // setProfileField before the activity loaded. If taskResult is null here, the field
        // becomes null until initializeProfileTaskResultIfNull recreates it.
        if(this.profileTaskResult == null || this.profileTaskResult.getResults().isEmpty()) {
            this.profileTaskResult = taskResult;
        }
        this.profileActivity = scheduledActivity;

        // The flag is set by the error callback in attemptToSaveParticipantOnBridge, so each later
        // setActivity call retries a sync that failed.
        boolean failedToSync = BpPrefs.getInstance().getFailedToSyncParticipant();
        if (failedToSync) {
            attemptToSaveParticipantOnBridge();
        }
    }

    /**
     * True once setActivity has been called with a non-null activity, which getTaskId and save
     * rely on.
     */
    public boolean isInitialized() {
        return this.profileActivity != null;
    }

    public void setInitialOnboardingResult(Activity activity, TaskResult task) {
        LogExt.d(BpProfileManager.class, "setInitialOnboardingResult");

        // A login result carries no profile answers, so the stored onboarding result is cleared
        // and no activity is completed or participant synced.
        if(OnboardingTaskType.LOGIN.toString().equals(task.getIdentifier())) {
            LogExt.d(BpProfileManager.class, "Ignoring login type task result");
            // Clear the onboarding task result as we shouldn't need it anymore
            BpPrefs.getInstance().setOnboardingTaskResult(null);
            return;
        }

        // getTaskId reads profileActivity, so setActivity must have run before this call.
        TaskResult onboardingTaskResult = BpDataProvider.createSubtaskResult(task,
                BpDataProvider.getTaskId(profileActivity), ONBOARDING_FIELDS);

        BpDataProvider.getInstance().completeActivity(activity,
                onboardingTaskResult, profileActivity);

        // The participant is sent only after the activity has been completed with the onboarding
        // answers.
        attemptToSaveParticipantOnBridge();
    }

    private void attemptToSaveParticipantOnBridge() {
        StudyParticipant participant = createBlankStudyParticipant();

        String usersName = BpPrefs.getInstance().getUsersName();
        if (usersName == null) {
            LogExt.e(BpProfileManager.class, "Users name is null in initial onboarding result");
        } else {
            // Splitting on single spaces and then cutting the first token off the full name keeps
            // inner spacing in the last name. For example, "Ana Maria Lopez" gives the first name
            // "Ana"; substring(3) is " Maria Lopez", which trims to "Maria Lopez". A single word
            // such as "Ana" goes to the else branch and sets only the first name.
            String[] arr = usersName.split(" ");

            // If there's more than 2 items, they probably have a middle name
            // or two last names, either way we're naive in this assumption
            if (arr.length >= 2) {
                String firstName = arr[0];
                participant.setFirstName(firstName);

                // Remove the leading first name from the name to get the last name
                String lastName = usersName.substring(firstName.length());

                lastName = lastName.trim(); // Remove unnecessary whitespace

                participant.setLastName(lastName);
            } else {
                LogExt.e(BpProfileManager.class,
                        "We could not find a first and last name for " + usersName);
                participant.setFirstName(usersName);
            }
        }

        // The consent time is looked up for the intervention consent version and sent as an
        // epoch-milliseconds string.
        DateTime signedConsentTime = BpPrefs.getInstance().getSignedConsentTime(BpDataProvider.INTERVENTION_CONSENT_VERSION_CODE);
        Map<String, String> attributes = new HashMap<>();
        if (signedConsentTime == null) {
            LogExt.e(BpProfileManager.class,
                    "Intervention consent time is null in initial onboarding result");
        } else {
            attributes.put(
                    USER_ATTR_INTERVENTION_CONSENT_TIME, String.valueOf(signedConsentTime.getMillis()));
            participant.setAttributes(attributes);
        }

        // Each optional pref is added only when non-null, and Booleans become "true" or "false".
        // If nothing is added, the attributes are sent as null instead of as an empty map.
        Boolean usersSleepStudyOptInStatus = BpPrefs.getInstance().getUsersSleepStudyOptInStatus();
        if (usersSleepStudyOptInStatus != null) {
            attributes.put(SLEEP_STUDY_OPT_IN, usersSleepStudyOptInStatus ? INTERVENTION_OPT_IN_TRUE : INTERVENTION_OPT_IN_FALSE);
        }
        String usersSleepStudyGroup = BpPrefs.getInstance().getUsersSleepStudyGroup();
        if (usersSleepStudyGroup != null) {
            attributes.put(SLEEP_STUDY_GROUP, usersSleepStudyGroup);
        }
        Boolean usersInterventionOptInStatus = BpPrefs.getInstance().getUsersInterventionOptInStatus();
        if (usersInterventionOptInStatus != null) {
            attributes.put(INTERVENTION_OPT_IN, usersInterventionOptInStatus ? INTERVENTION_OPT_IN_TRUE : INTERVENTION_OPT_IN_FALSE);
        }
        String usersInterventionGroup = BpPrefs.getInstance().getUsersInterventionGroup();
        if (usersInterventionGroup != null) {
            attributes.put(INTERVENTION_GROUP, usersInterventionGroup);
        }
        // Set participant's attributes. If attributes is empty, explicitly set attribute to null
        participant.setAttributes(attributes.isEmpty() ? null : attributes);

        // The result is observed on the main thread. Success clears the failed-sync flag, and any
        // error sets it, which makes setActivity call this method again later.
        BpDataProvider.getInstance().updateStudyParticipant(participant)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(participant2 -> {
                            BpPrefs.getInstance().setFailedToSyncParticipant(false);
                            LogExt.d(BpProfileManager.class, "Participant successfully synced to bridge");
                        },
                        throwable -> {
                            BpPrefs.getInstance().setFailedToSyncParticipant(true);
                            String errorMessage = throwable.getMessage();
                            LogExt.e(BpProfileManager.class,
                                    "Participant failed to sync to bridge, we will try again later. " + errorMessage);
                        }
                );
    }

    /**
     * Leaves data groups, languages, notify-by-email and roles null, so only the name and
     * attributes are filled in by attemptToSaveParticipantOnBridge.
     */
    private StudyParticipant createBlankStudyParticipant() {
        StudyParticipant participant = new StudyParticipant();

        participant.setDataGroups(null);
        participant.setLanguages(null);
        participant.setNotifyByEmail(null);
        participant.setRoles(null);

        return participant;
    }

    public void setProfileField(@ProfileField String identifier, Object result) {
        // Wraps the value in a StepResult whose step identifier equals the field identifier and
        // stores it under that identifier, creating the task result first if it is null.
        StepResult stepResult = new StepResult(new Step(identifier));
        stepResult.setResult(result);
        initializeProfileTaskResultIfNull();
        profileTaskResult.setStepResultForStepIdentifier(identifier, stepResult);

        profileNeedsSaved = true;
    }

    /**
     * Lookup order is NAME and EMAIL from outside the task result, then WEIGHT and HEIGHT with
     * their units, then generic formatting. If a weight or height has no stored unit, it falls
     * through to the generic number branch.
     */
    public String getProfileFieldAsString(Context context, String id) {

        if (NAME.equals(id)) {
            return BpPrefs.getInstance().getUsersName();
        } else if (EMAIL.equals(id)) {
            return BpDataProvider.getInstance().getUserEmail(context);
        }

        if (WEIGHT.equals(id)) {
            Number result = StepResultHelper.findNumberResult(WEIGHT, profileTaskResult);
            String resultType = StepResultHelper.findStringResult(profileTaskResult, WEIGHT_INPUT_TYPE);
            if (result != null && resultType != null) {
                // Perform conversion as necessary so that result is consistent
                if (resultType.equals(POUNDS)) {
                    // Pounds are rounded to the nearest whole pound, so 150.6 becomes "151 lbs".
                    return String.valueOf(Math.round(result.doubleValue())) + " lbs";
                } else {
                    // Load in kilograms and then convert to account for loading in converted stepResults from pounds
                    double kilos = convertLbsToKg(result.intValue());
                    return String.valueOf(Math.round(Double.valueOf(kilos))) + " kg";
                }
            }

        } else if (HEIGHT.equals(id)) {
            Number result = StepResultHelper.findNumberResult(HEIGHT, profileTaskResult);
            String resultType = StepResultHelper.findStringResult(profileTaskResult, HEIGHT_INPUT_TYPE);
            if (result != null && resultType != null) {
                // Perform conversion as necessary so that result is consistent
                if (resultType.equals(INCHES)) {
                    // Perform conversion back into feet and inches
                    PointF ftIn = convertInchesToFeetAndInches(result.intValue());

                    int ft = Math.round(ftIn.x);
                    int in = Math.round(ftIn.y);
                    return String.format(Locale.US,"%d' %d\"", ft, in);
                } else {
                    // Convert to account for loading in converted stepResults from inches
                    double cm = convertInToCm(result.doubleValue());
                    return String.valueOf(Math.round(cm)) + " cm";
                }
            }
        }
        StepResult<Object> result = StepResultHelper.findStepResult(profileTaskResult, id);

        if (result != null && result.getResult() != null) {
            Object resultObject = result.getResult();

            // Arrays and lists are joined with ", ", and non-String items are dropped. For
            // example, ["Asian", 3, "White"] gives "Asian, White", and an empty collection gives
            // "".
            if (resultObject instanceof Object[] || resultObject instanceof List) {
                Object[] resultArray;
                if (resultObject instanceof Object[]) {
                    resultArray = (Object[]) resultObject;
                } else {
                    List list = (List) resultObject;
                    resultArray = list.toArray(new Object[list.size()]);
                }

                {
                    List<String> stringArray = new ArrayList<>();

                    // Join the array into a simple comma separated string
                    for (int i = 0; i < resultArray.length; i++) {
                        Object item = resultArray[i];
                        if (item instanceof String) {
                            stringArray.add((String) item);
                        }
                    }
                    return TextUtils.join(", ", stringArray);
                }
            }

            // Numbers are truncated toward zero, so 42.9 is shown as "42".
            if (resultObject instanceof Number) {
                Number resultNumber = (Number) result.getResult();
                return String.valueOf(resultNumber.intValue());
            } else {
                return resultObject.toString();
            }
        }

        // Reached when no step result exists for id or its value is null.
        return null;
    }

    /**
     * Returns the raw typed result without the unit or list formatting done by
     * getProfileFieldAsString.
     */
    public Boolean getBooleanStepResultProfileField(@ProfileField String id) {
        return StepResultHelper.findBooleanResult(id, profileTaskResult);
    }

    public String getStringStepResultProfileField(@ProfileField String id) {
        return StepResultHelper.findStringResult(profileTaskResult, id);
    }

    public static double convertCmToIn(double centimeters) {
        return centimeters / IN_TO_CM;
    }

    /**
     * 5 feet and 10 inches gives 5 × 12 + 10 = 70 inches.
     */
    public static double convertFeetAndInchesToInches(double feet, double inches) {
        return (feet * 12) + inches;
    }

    /**
     * x is whole feet, truncated toward zero, and y is the remainder keeping the sign of the
     * input. For example, 70.5 gives 5 and 10.5, and -14 gives -1 and -2.
     */
    public static PointF convertInchesToFeetAndInches(double inches) {
        PointF feetAndInches = new PointF();
        feetAndInches.x = (int) (inches / 12);
        feetAndInches.y = (float) (inches % 12);
        return feetAndInches;
    }

    public static double convertInToCm(double inches) {
        return inches * IN_TO_CM;
    }

    /**
     * Dividing by the kg-per-pound factor reverses convertLbsToKg, so 1 kg is about 2.2046 lbs.
     */
    public static double convertKgToLbs(double kilograms) {
        return kilograms / LBS_TO_KG;
    }

    public static double convertLbsToKg(double pounds) {
        return pounds * LBS_TO_KG;
    }

    /**
     * Does nothing without edits since the last save or when no task result exists. The current
     * activity must be set before completeActivity, which uses it, and the dirty flag is cleared
     * once that call returns.
     */
    public void save(Activity context) {
        if (!profileNeedsSaved || profileTaskResult == null) {
            return;
        }

        BpDataProvider.getInstance().setCurrentActivity(profileActivity);
        BpDataProvider.getInstance().completeActivity(context, profileTaskResult);

        profileNeedsSaved = false;
    }

    /**
     * Called by setProfileField, so edits still have a result to go into after setActivity stored
     * a null one; start and end are both stamped with the current time.
     */
    protected void initializeProfileTaskResultIfNull() {
        if (profileTaskResult == null) {
            profileTaskResult = new TaskResult("Background Survey");
            profileTaskResult.setStartDate(new Date());
            profileTaskResult.setEndDate(new Date());
        }
    }
}
