/*
 * Turns JSON task files, looked up through the resource manager, into NavigableOrderedTasks.
 * readTaskFile loads a file as a JsonObject, steps parses its "steps" array into SurveyItems with
 * BpSurveyItemAdapter and hands them to the inherited createSurveySteps, and the createSurveyStep
 * override maps each item's type to a step class, with small helpers copying fields many step
 * kinds share. The composite tasks concatenate the steps of several files, and the check-in
 * filters schedule files, read with the plain Gson field, by the study day from BpDataProvider and
 * the group and opt-in choices in BpPrefs. A file that cannot be found contributes no steps
 * instead of failing the task.
 */
package org.callatra.bridge.researchstack;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.researchstack.backbone.answerformat.AnswerFormat;
import org.researchstack.backbone.model.Choice;
import org.researchstack.backbone.model.survey.BooleanQuestionSurveyItem;
import org.researchstack.backbone.model.survey.ChoiceQuestionSurveyItem;
import org.researchstack.backbone.model.survey.TextfieldSurveyItem;
import org.researchstack.backbone.ResourceManager;
import org.researchstack.backbone.ResourcePathManager;
import org.researchstack.backbone.model.survey.IntegerRangeSurveyItem;
import org.researchstack.backbone.model.survey.SurveyItem;
import org.researchstack.backbone.model.survey.factory.SurveyFactory;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.FormStep;
import org.researchstack.backbone.step.QuestionStep;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.task.NavigableOrderedTask;
import org.researchstack.backbone.task.Task;
import org.callatra.research.bp.step.BpAlwaysMovePreviousFormStepLayout;
import org.callatra.research.bp.step.BpBodyMapStepLayout;
import org.callatra.research.bp.step.BpFeelingGridFollowUpStepLayout;
import org.callatra.research.bp.step.BpFeelingGridStepLayout;
import org.callatra.research.bp.step.BpSkipableFollowupStep;
import org.callatra.research.bp.step.BpTopLinkFormStepLayout;
import org.callatra.research.bp.step.body.BpBooleanAnswerFormat;
import org.callatra.research.bp.step.body.BpBottomDateQuestionBody;
import org.callatra.research.bp.step.body.BpCheckboxAnswerFormat;
import org.callatra.research.bp.step.body.BpChoiceAnswerFormat;
import org.callatra.research.bp.step.body.BpCirclesAnswerFormat;
import org.callatra.research.bp.step.body.BpDateQuestionBody;
import org.callatra.research.bp.step.body.BpEmailAnswerFormat;
import org.callatra.research.bp.step.body.BpIntegerAnswerFormat;
import org.callatra.research.bp.step.body.BpSliderAnswerFormat;
import org.callatra.research.bp.step.body.BpSpinnerQuestionBody;
import org.callatra.research.bp.step.body.BpTextQuestionBody;
import org.callatra.research.bp.step.body.BpTimeQuestionBody;
import org.callatra.research.bp.step.body.BpVennDiagramAnswerFormat;
import org.callatra.research.bp.step.body.BpWeightQuestionBody;
import org.callatra.research.bp.step.body.BpYearMonthQuestionBody;
import org.callatra.research.bp.step.BpBloodPressureSyncStep;
import org.callatra.research.bp.step.BpBloodPressureSyncSurveyItem;
import org.callatra.research.bp.step.BpBodyInstructionStepLayout;
import org.callatra.research.bp.step.BpCameraBloodPressureStep;
import org.callatra.research.bp.step.BpCameraBloodPressureSurveyItem;
import org.callatra.research.bp.step.BpConsentQuizFailedStepLayout;
import org.callatra.research.bp.step.BpCuffMeasurementFormStepLayout;
import org.callatra.research.bp.step.BpCuffQuestionStep;
import org.callatra.research.bp.step.BpFormStep;
import org.callatra.research.bp.step.BpFormSurveyItem;
import org.callatra.research.bp.step.BpGenderSpecificInstructionStepLayout;
import org.callatra.research.bp.step.BpInstructionButtonType;
import org.callatra.research.bp.step.BpInstructionStep;
import org.callatra.research.bp.step.BpInstructionSurveyItem;
import org.callatra.research.bp.step.BpQuickInstructionsStep;
import org.callatra.research.bp.step.BpReminderStepLayout;
import org.callatra.research.bp.step.BpReminderSurveyItem;
import org.callatra.research.bp.step.BpStartTaskStep;
import org.callatra.research.bp.step.BpSuccessTaskStep;
import org.callatra.research.bp.step.BpSubstepListStep;
import org.callatra.research.bp.step.BpSubstepListSurveyItem;
import org.callatra.research.bp.step.BpSuccessTaskSurveyItem;
import org.callatra.research.bp.step.BpSleepStudyOptInStepLayout;
import org.callatra.research.bp.step.BpStartJourneyStep;
import org.callatra.research.bp.step.BpEnhanceCompletionStepLayout;
import org.callatra.research.bp.step.BpInterventionOptInStepLayout;
import org.callatra.research.bp.step.BpViewMeasurementStepLayout;
import org.callatra.research.bp.step.consent.BpConsentDocumentStepLayout;
import org.callatra.research.bp.step.consent.BpConsentEligibilityStepLayout;
import org.callatra.research.bp.step.consent.BpConsentIneligibleStep;
import org.callatra.research.bp.step.consent.BpConsentOverviewStepLayout;
import org.callatra.research.bp.step.body.BpIntegerSliderQuestionBody;
import org.callatra.research.bp.step.consent.BpEmailLoginStepLayout;
import org.callatra.research.bp.step.consent.BpEmailVerificationStepLayout;
import org.callatra.research.bp.step.consent.BpFormEmailStepLayout;
import org.callatra.research.bp.step.consent.BpVerificationHelpStepLayout;
import org.callatra.research.bp.wearable.BpCuffWatchNote10InstructionStep;
import org.callatra.research.bp.wearable.BpCuffWatchNote10QuestionStep;
import org.callatra.research.bp.wearable.BpCuffWatchQuestionStep;
import org.callatra.research.bp.wearable.BpSkipWithWatchBpInstructionStep;
import org.callatra.research.bp.wearable.BpWatchMeasurementStepLayout;
import org.callatra.research.bp.wearable.BpWatchMeasurementTipsStepLayout;
import org.callatra.research.bp.wearable.BpWatchMeasurementTypeStepLayout;
import org.callatra.research.cognition.CognitiveScheduleItem;
import org.callatra.research.cognition.CognitiveTaskStep;
import org.callatra.research.cognition.CognitiveTaskSurveyItem;
import org.callatra.research.cognition.InterventionScheduleItem;
import org.callatra.research.cognition.InterventionTaskStep;
import org.callatra.research.cognition.InterventionTaskSurveyItem;

/**
 * Builds the app's tasks from the task files in the assets (json/&lt;name&gt;.json, or
 * json/survey/&lt;name&gt;.json for surveys: an "identifier" and the "steps" as survey items), and
 * the app's own step types from their survey items. The check-ins, the baseline, the
 * recalibration and the on-demand measurement are put together from those files.
 */
public class BpTaskFactory extends SurveyFactory {

    /**
     * Shared instance; the public constructor still allows others, each holding its own Gson.
     */
    public static final BpTaskFactory INSTANCE = new BpTaskFactory();

    /**
     * Identifier of both the first baseline and every recalibration task, so their results carry
     * the same task id.
     */
    public static final String BASELINE_TASK_ID = "Baseline";

    /**
     * Identifier given to the task that createOnDemandBpTask builds.
     */
    public static final String ON_DEMAND_TASK_ID = "Blood Pressure";

    /**
     * Used by readSchedule to map schedule files onto their classes; it has no survey-item
     * adapter, so it is not used for step lists.
     */
    private final Gson gson = new Gson();

    public BpTaskFactory() {
    }

    /**
     * Plain Gson, reading JSON numbers as Double.
     */
    public Gson getGson() {
        // The same instance on every call, not the adapter-equipped Gson that steps builds for
        // each task file.
        return gson;
    }

    /**
     * The task of the named task file; null when the app has no such file.
     */
    @Nullable
    public Task createTask(Context context, String resourceName) {
        // Null when the resource manager knows no resource by that name or its text comes back
        // null.
        JsonObject definition = readTaskFile(context, resourceName);
        if (definition == null) {
            return null;
        }
        // A file without an "identifier" key takes its resource name as task id; e.g. a file asked
        // for as "intro" with no such key gives a task named "intro".
        String identifier = definition.has("identifier")
                ? definition.get("identifier").getAsString() : resourceName;
        // A file with no "steps" array still yields a task, just with no steps.
        return new NavigableOrderedTask(identifier, steps(context, definition));
    }

    /**
     * A check-in ("Morning", "Body and Mind" or "Night"): its blood-pressure measurement, who the
     * user is with and whether they exercised, then the survey of the study day, recorded by a
     * DaySpecificContentStep, then the items of the schedules that fall on this check-in of the
     * study day (day firstDay is the first day): the challenges for everyone, the interventions
     * and sleep modules of the user's groups.
     */
    public NavigableOrderedTask createCheckInTask(Context context, String checkInId) {
        // Only the exact ids "Morning" and "Body and Mind" pick their own measurement; "Night" and
        // any other id, including a misspelled one, get the night measurement.
        String measurement = "Morning".equals(checkInId) ? BpResourceManager.BLOOD_PRESSURE_MORNING
                : "Body and Mind".equals(checkInId) ? BpResourceManager.BLOOD_PRESSURE_BODY_AND_MIND
                : BpResourceManager.BLOOD_PRESSURE_NIGHT;
        // The same resource name labels the marker step and supplies the day's survey steps,
        // keeping the two in agreement.
        String daySpecificResource = BpCheckInManager.daySpecificTaskResource(checkInId);
        // Copied into a new list so the later add and addAll calls work whatever kind of list
        // steps hands back.
        List<Step> steps = new ArrayList<>(steps(context, readTaskFile(context, measurement)));
        // A missing file adds nothing here, since steps returns an empty list for a null
        // definition.
        steps.addAll(steps(context, readTaskFile(context, BpResourceManager.WHO_WITH_AND_EXERCISE)));
        // The marker sits directly ahead of the day's survey steps, even when that file is missing
        // and nothing follows it.
        steps.add(new BpCheckInManager.DaySpecificContentStep(daySpecificResource));
        steps.addAll(steps(context, readTaskFile(context, daySpecificResource)));
        // Added to each schedule's firstDay to pick that schedule's items for today.
        int daysIntoStudy = BpDataProvider.getInstance().getDaysIntoStudy();
        // Null when the challenge file is missing, and then no challenges are added.
        CognitiveScheduleItem challenges = readSchedule(context, BpResourceManager.COGNITIVE_TASKS_MAIN,
                CognitiveScheduleItem.class);
        if (challenges != null) {
            for (CognitiveTaskSurveyItem item : challenges.schedule) {
                // Both the day and the check-in must match exactly; e.g. firstDay 1 and
                // daysIntoStudy 2 select items with dayNumber 3 whose checkInTaskPeriod equals
                // checkInId. Calling equals on checkInId keeps an item without a period from
                // throwing.
                if (item.dayNumber == challenges.firstDay + daysIntoStudy && checkInId.equals(item.checkInTaskPeriod)) {
                    // Built through the same type dispatch as task-file items, as a top-level step
                    // rather than a subtask step.
                    steps.add(createSurveyStep(context, item, false));
                }
            }
        }
        // Either name is null when the user has not opted in; readSchedule returns null for a null
        // name, so that schedule is skipped. Intervention items are added before sleep items.
        for (String resource : new String[] {interventionSchedule(), sleepSchedule()}) {
            InterventionScheduleItem schedule = readSchedule(context, resource, InterventionScheduleItem.class);
            if (schedule != null) {
                for (InterventionTaskSurveyItem item : schedule.schedule) {
                    // Same day and check-in rule as the challenges, with each schedule counted
                    // from its own firstDay.
                    if (item.dayNumber == schedule.firstDay + daysIntoStudy && checkInId.equals(item.checkInTaskPeriod)) {
                        steps.add(createSurveyStep(context, item, false));
                    }
                }
            }
        }
        // Only the night check-in gets this offer; the day in the resource name counts from 1,
        // e.g. daysIntoStudy 4 reads completion_enhance_day_5, and a day with no such file adds no
        // steps.
        if ("Night".equals(checkInId)) {
            // The last check-in of study days 3, 5 and 7 (counted from 1) ends with the offer of a
            // profile survey (completion_enhance_day_N).
            steps.addAll(steps(context, readTaskFile(context, "completion_enhance_day_" + (daysIntoStudy + 1))));
        }
        // The check-in id itself becomes the task identifier.
        return new NavigableOrderedTask(checkInId, steps);
    }

    /**
     * The schedule of the user's intervention group (intervention_&lt;group&gt;_schedule); null unless
     * the user opted into the interventions.
     */
    @Nullable
    private static String interventionSchedule() {
        // A group without opt-in, or opt-in without a group, yields no schedule.
        String group = BpPrefs.getInstance().getUsersInterventionGroup();
        // Boolean.TRUE.equals treats a null opt-in status as not opted in. Lower-casing with
        // Locale.US keeps the resource name the same whatever the device language; e.g. group "A"
        // gives intervention_a_schedule.
        return Boolean.TRUE.equals(BpPrefs.getInstance().getUsersInterventionOptInStatus()) && group != null
                ? "intervention_" + group.toLowerCase(Locale.US) + "_schedule" : null;
    }

    /**
     * The schedule of the user's sleep-study group (SLEEP_A_B: sleep_intervention_a_b_schedule);
     * null unless the user opted into the sleep study.
     */
    @Nullable
    private static String sleepSchedule() {
        // As with the intervention group, both a group and a TRUE opt-in are needed.
        String group = BpPrefs.getInstance().getUsersSleepStudyGroup();
        // The first six characters, the length of "SLEEP_", are cut off before lower-casing, so
        // the stored group is expected to carry that prefix.
        return Boolean.TRUE.equals(BpPrefs.getInstance().getUsersSleepStudyOptInStatus()) && group != null
                ? "sleep_intervention_" + group.substring("SLEEP_".length()).toLowerCase(Locale.US) + "_schedule"
                : null;
    }

    /**
     * The study day of the second sleep intro in the user's sleep schedule (intro 1 when counted
     * from 0, as BpPrefs.hasUserSeenSleepIntro counts them): a sleep module from that day on needs
     * both intros seen, one before it the first. -1 without a sleep schedule.
     */
    private int sleepIntroductionDay(Context context) {
        // Reads the sleep schedule file afresh on every call; a null schedule name makes
        // readSchedule return null.
        InterventionScheduleItem schedule = readSchedule(context, sleepSchedule(), InterventionScheduleItem.class);
        if (schedule != null) {
            for (InterventionTaskSurveyItem item : schedule.schedule) {
                // Items without a sleep task id are passed over; the first item in schedule order
                // whose id name starts with INTRO_MODULE_2 decides.
                if (item.sleepInterventionTaskId != null
                        && item.sleepInterventionTaskId.name().startsWith("INTRO_MODULE_2")) {
                    // The item's own dayNumber, in the schedule's numbering, not offset by
                    // firstDay.
                    return item.dayNumber;
                }
            }
        }
        // Also returned when the schedule holds no such intro item.
        return -1;
    }

    /**
     * Reads a schedule file into the given class with the plain Gson; null for a null name or a
     * file that cannot be found.
     */
    @Nullable
    private <T> T readSchedule(Context context, @Nullable String resourceName, Class<T> type) {
        JsonObject definition = resourceName == null ? null : readTaskFile(context, resourceName);
        // Gson ignores keys with no matching field and leaves fields whose keys are absent at
        // their Java defaults.
        return definition == null ? null : gson.fromJson(definition, type);
    }

    /**
     * The first baseline: the start of the journey (start_your_journey), then the measurement.
     */
    public NavigableOrderedTask createBaselineBpTask(Activity activity) {
        // The activity serves as the Context for reading the files; a missing journey file leaves
        // only the baseline steps.
        List<Step> steps = steps(activity, readTaskFile(activity, BpResourceManager.START_YOUR_JOURNEY));
        // The measurement steps follow the journey steps.
        steps.addAll(baselineSteps(activity));
        return new NavigableOrderedTask(BASELINE_TASK_ID, steps);
    }

    /**
     * A new calibration: the baseline task again, so that its result replaces the baseline.
     */
    public NavigableOrderedTask createRecalibrateTask(Context context, BpBaselineManager baselineManager) {
        // Same identifier and steps as the first baseline, without the journey start.
        return new NavigableOrderedTask(BASELINE_TASK_ID, baselineSteps(context));
    }

    /**
     * The steps of baseline.json with the steps of the cuffs' introductions and of the cuff's
     * error page before its cuff reading form, where only the cuff question's answer and the
     * Bluetooth step lead into them, and the measurement tips before its quick instructions.
     */
    private List<Step> baselineSteps(Context context) {
        // Read fresh each time, so every baseline or recalibration task gets its own step objects.
        List<Step> steps = steps(context, readTaskFile(context, BpResourceManager.BASELINE_TASK_RESOURCE));
        // The three files' steps go in as one block, in argument order, ahead of the first step
        // identified "cuff_reading"; if no step has that id nothing is inserted.
        insertBefore(context, steps, "cuff_reading", BpResourceManager.A_AND_D_INTRO_STEPS,
                BpResourceManager.BLOOD_PRESSURE_ERROR, BpResourceManager.OTHER_CUFF_INTRO_STEPS);
        // Runs after the cuff insertion and finds "quickInstructions" by identifier, so positions
        // shifted by the earlier insert do not matter.
        insertBefore(context, steps, "quickInstructions", BpResourceManager.MEASUREMENT_TIPS);
        return steps;
    }

    /**
     * Inserts the steps of the named files, in the order given, ahead of the first step with the
     * identifier, changing the list in place.
     */
    private void insertBefore(Context context, List<Step> steps, String identifier, String... resourceNames) {
        List<Step> inserted = new ArrayList<>();
        // Every file is read even when no step matches the identifier.
        for (String resourceName : resourceNames) {
            inserted.addAll(steps(context, readTaskFile(context, resourceName)));
        }
        for (int i = 0; i < steps.size(); i++) {
            if (identifier.equals(steps.get(i).getIdentifier())) {
                // The target moves by the inserted count; e.g. a target at index 4 with 3 inserted
                // steps puts the new steps at 4 to 6 and the target at 7.
                steps.addAll(i, inserted);
                // Returning here is needed: the loop would otherwise reach the moved target again
                // and keep inserting while the list grows.
                return;
            }
        }
    }

    /**
     * Only the steps of the blood-pressure file, with none of the check-in or baseline additions.
     */
    public NavigableOrderedTask createOnDemandBpTask(Context context) {
        return new NavigableOrderedTask(ON_DEMAND_TASK_ID,
                steps(context, readTaskFile(context, BpResourceManager.BLOOD_PRESSURE_RESOURCE)));
    }

    /**
     * The enhance-profile activity that a completion step chose to run next: the identifier of
     * the step answered yes whose identifier names such an activity; null when none.
     */
    @Nullable
    public String enhanceCompletionActivityToRunNext(TaskResult taskResult) {
        // Returns the first match in the results map's iteration order; with several matches,
        // which one wins depends on that order.
        for (StepResult stepResult : taskResult.getResults().values()) {
            // The result must be Boolean TRUE; a string or any other value counts as no.
            if (stepResult.getIdentifier().startsWith("Enhance Profile")
                    && Boolean.TRUE.equals(stepResult.getResult())) {
                return stepResult.getIdentifier();
            }
        }
        return null;
    }

    /**
     * The app's own step types; the task framework's types are left to SurveyFactory.
     */
    @Override
    public Step createSurveyStep(Context context, SurveyItem item, boolean isSubtaskStep) {
        // Switching on a null String throws NullPointerException, so an item without a type is
        // switched as an empty string instead.
        String type = item.type == null ? "" : item.type;
        // The casts in the cases below depend on BpSurveyItemAdapter having built the SurveyItem
        // subclass matching each type; a mismatch throws ClassCastException.
        switch (type) {
            case BpSurveyItemAdapter.BP_INSTRUCTION_SURVEY_ITEM_TYPE:
                // instruction copies the extra display fields only when the item is a
                // BpInstructionSurveyItem; otherwise the step keeps its constructor values.
                return instruction(new BpInstructionStep(item.identifier, item.title, item.text), item);
            case BpSurveyItemAdapter.BP_START_TASK_SURVEY_ITEM_TYPE:
                return instruction(new BpStartTaskStep(item.identifier, item.title, item.text), item);
            case BpSurveyItemAdapter.BP_SUCCESS_TASK_SURVEY_ITEM_TYPE: {
                BpSuccessTaskStep step = instruction(new BpSuccessTaskStep(item.identifier, item.title, item.text), item);
                // The success step's skip target comes from the item.
                step.skipIdentifier = ((BpSuccessTaskSurveyItem) item).skipIdentifier;
                return step;
            }
            case BpSurveyItemAdapter.BP_EMAIL_VERIFICATION_SURVEY_ITEM_TYPE:
                return instruction(new BpEmailVerificationStepLayout.Step(item.identifier, item.title, item.text), item);
            case BpSurveyItemAdapter.BP_VERIFICATION_HELP_SURVEY_ITEM_TYPE:
                return instruction(new BpVerificationHelpStepLayout.Step(item.identifier, item.title, item.text), item);
            case BpSurveyItemAdapter.BP_FORM_SURVEY_ITEM_TYPE:
                // Its questions are the child items that turn into QuestionSteps; other children
                // are dropped.
                return form(new BpFormStep(item.identifier, item.title, item.text, questions(context, item)), item);
            case BpSurveyItemAdapter.BP_TOP_LINK_FORM_SURVEY_ITEM_TYPE: {
                BpTopLinkFormStepLayout.SurveyItem linkItem = (BpTopLinkFormStepLayout.SurveyItem) item;
                BpTopLinkFormStepLayout.Step step = form(new BpTopLinkFormStepLayout.Step(
                        item.identifier, item.title, item.text, questions(context, item)), item);
                // The four top-link fields are copied as they are, with no defaults filled in.
                step.topLinkStepId = linkItem.topLinkStepId;
                step.topLinkIcon = linkItem.topLinkIcon;
                step.topLinkResultId = linkItem.topLinkResultId;
                step.topLinkDefaultValue = linkItem.topLinkDefaultValue;
                return step;
            }
            case BpSurveyItemAdapter.BP_ALWAYS_PREVIOUS_FORM_SURVEY_ITEM_TYPE:
                return form(new BpAlwaysMovePreviousFormStepLayout.Step(
                        item.identifier, item.title, item.text, questions(context, item)), item);
            case BpSurveyItemAdapter.BP_BODY_MAP_ITEM_TYPE:
                // Takes everything from its item, so the shared instruction and form fields are
                // not applied here.
                return new BpBodyMapStepLayout.Step((BpBodyMapStepLayout.SurveyItem) item);
            case BpSurveyItemAdapter.BP_FEELING_GRID_ITEM_TYPE:
                return new BpFeelingGridStepLayout.Step((BpFeelingGridStepLayout.SurveyItem) item);
            case BpSurveyItemAdapter.BP_FEELING_GRID_FOLLOW_UP_ITEM_TYPE: {
                BpFeelingGridFollowUpStepLayout.SurveyItem followUpItem = (BpFeelingGridFollowUpStepLayout.SurveyItem) item;
                BpFeelingGridFollowUpStepLayout.Step step = form(new BpFeelingGridFollowUpStepLayout.Step(
                        item.identifier, item.title, item.text, questions(context, item)), item);
                step.feelingGridResultId = followUpItem.feelingGridResultId;
                step.feelingGridQuadrant = followUpItem.feelingGridQuadrant;
                return step;
            }
            case BpSurveyItemAdapter.BP_SKIPABLE_FOLLOW_UP_ITEM_TYPE: {
                BpSkipableFollowupStep.SurveyItem followUpItem = (BpSkipableFollowupStep.SurveyItem) item;
                BpSkipableFollowupStep step = form(new BpSkipableFollowupStep(
                        item.identifier, item.title, item.text, questions(context, item)), item);
                step.previousStepResultId = followUpItem.previousStepResultId;
                step.previousStepExpectedValue = followUpItem.previousStepExpectedValue;
                step.skipIfPassed = followUpItem.skipIfPassed;
                return step;
            }
            case BpSurveyItemAdapter.BP_TEXT_SURVEY_ITEM_TYPE:
                // The text limit comes from the item's maxLength.
                return question(item, new BpTextQuestionBody.AnswerFormat(((TextfieldSurveyItem) item).maxLength));
            case BpSurveyItemAdapter.BP_EMAIL_SURVEY_ITEM_TYPE:
                return question(item, new BpEmailAnswerFormat());
            case BpSurveyItemAdapter.BP_INTEGER_SURVEY_ITEM_TYPE:
            // Height questions share the plain integer format with the item's min and max.
            case BpSurveyItemAdapter.BP_HEIGHT_SURVEY_ITEM_TYPE:
                return question(item, new BpIntegerAnswerFormat(((IntegerRangeSurveyItem) item).min,
                        ((IntegerRangeSurveyItem) item).max));
            case BpSurveyItemAdapter.BP_WEIGHT_SURVEY_ITEM_TYPE:
                return question(item, new BpWeightQuestionBody.AnswerFormat());
            case BpSurveyItemAdapter.BP_YEAR_MONTH_SURVEY_ITEM_TYPE:
                return question(item, new BpYearMonthQuestionBody.AnswerFormat());
            case BpSurveyItemAdapter.BP_SINGLE_CHOICE_SURVEY_ITEM_TYPE:
            // A ladder is answered as a single choice.
            case BpSurveyItemAdapter.BP_LADDER_SURVEY_ITEM_TYPE:
                return question(item, new BpChoiceAnswerFormat(AnswerFormat.ChoiceAnswerStyle.SingleChoice, choices(item)));
            case BpSurveyItemAdapter.BP_MULTIPLE_CHOICE_SURVEY_ITEM_TYPE:
            // Checkbox lists are answered as multiple choice.
            case BpSurveyItemAdapter.BP_MULTI_CHECKBOX_SURVEY_ITEM_TYPE:
                return question(item, new BpChoiceAnswerFormat(AnswerFormat.ChoiceAnswerStyle.MultipleChoice, choices(item)));
            case BpSurveyItemAdapter.BP_SLIDER_CHOICE_SURVEY_ITEM_TYPE:
                return question(item, new BpSliderAnswerFormat(AnswerFormat.ChoiceAnswerStyle.SingleChoice, choices(item)));
            case BpSurveyItemAdapter.BP_SPINNER_CHOICE_SURVEY_ITEM_TYPE:
                return question(item, new BpSpinnerQuestionBody.AnswerFormat(choices(item)));
            case BpSurveyItemAdapter.BP_VENN_DIAGRAM_SURVEY_ITEM_TYPE:
                return question(item, new BpVennDiagramAnswerFormat(AnswerFormat.ChoiceAnswerStyle.SingleChoice, choices(item)));
            case BpSurveyItemAdapter.BP_CIRCLES_SURVEY_ITEM_TYPE:
                return question(item, new BpCirclesAnswerFormat(AnswerFormat.ChoiceAnswerStyle.SingleChoice, choices(item)));
            case BpSurveyItemAdapter.BP_BOOLEAN_SURVEY_ITEM_TYPE: {
                BooleanQuestionSurveyItem bool = (BooleanQuestionSurveyItem) item;
                // Without yesText the format's default labels are used; with it, noText is taken
                // along as it is, even when null.
                return question(item, bool.yesText == null ? new BpBooleanAnswerFormat()
                        : new BpBooleanAnswerFormat(bool.yesText, bool.noText));
            }
            case BpSurveyItemAdapter.BP_CHECKBOX_SURVEY_ITEM_TYPE: {
                BooleanQuestionSurveyItem bool = (BooleanQuestionSurveyItem) item;
                // Same label rule as the boolean question.
                return question(item, bool.yesText == null ? new BpCheckboxAnswerFormat()
                        : new BpCheckboxAnswerFormat(bool.yesText, bool.noText));
            }
            case BpSurveyItemAdapter.BP_TIME_SURVEY_ITEM_TYPE:
                return question(item, new BpTimeQuestionBody.AnswerFormat());
            case BpSurveyItemAdapter.BP_DATE_SURVEY_ITEM_TYPE:
                return question(item, new BpDateQuestionBody.AnswerFormat());
            case BpSurveyItemAdapter.BP_BOTTOM_DATE_SURVEY_ITEM_TYPE:
                return question(item, new BpBottomDateQuestionBody.AnswerFormat());
            case BpSurveyItemAdapter.BP_FORM_ENTER_EMAIL_SURVEY_ITEM_TYPE:
                return form(new BpFormEmailStepLayout.Step(item.identifier, item.title, item.text, questions(context, item)), item);
            case BpSurveyItemAdapter.BP_EMAIL_LOGIN_SURVEY_ITEM_TYPE: {
                BpEmailLoginStepLayout.SurveyItem loginItem = (BpEmailLoginStepLayout.SurveyItem) item;
                BpEmailLoginStepLayout.Step step = form(new BpEmailLoginStepLayout.Step(
                        item.identifier, item.title, item.text, questions(context, item)), item);
                step.verifyEmailTitle = loginItem.verifyEmailTitle;
                step.verifyEmailText = loginItem.verifyEmailText;
                step.verifyEmailDetail = loginItem.verifyEmailDetail;
                return step;
            }
            case BpSurveyItemAdapter.BP_EMAIL_LOGIN_TEXT_SURVEY_ITEM_TYPE:
                return question(item, new BpEmailLoginStepLayout.AnswerFormat());
            case BpSurveyItemAdapter.BP_CONSENT_OVERVIEW_SURVEY_ITEM_TYPE:
                // The overview step receives the Context along with the item.
                return new BpConsentOverviewStepLayout.Step(context, (BpConsentOverviewStepLayout.SurveyItem) item);
            case BpSurveyItemAdapter.BP_ELIGIBILITY_SURVEY_ITEM_TYPE:
                // Passed through form for the optional flag and form fields, but built without
                // question steps.
                return form(new BpConsentEligibilityStepLayout.Step(item.identifier, item.title, item.text), item);
            case BpSurveyItemAdapter.BP_CONSENT_INELIGIBLE_SURVEY_ITEM_TYPE:
                return instruction(new BpConsentIneligibleStep(item.identifier, item.title, item.text), item);
            case BpSurveyItemAdapter.BP_CONSENT_QUIZ_FAILED_SURVEY_ITEM_TYPE:
                return instruction(new BpConsentQuizFailedStepLayout.Step(item.identifier, item.title, item.text), item);
            case BpSurveyItemAdapter.BP_CONSENT_DOCUMENT_SURVEY_ITEM_TYPE: {
                BpConsentDocumentStepLayout.SurveyItem documentItem = (BpConsentDocumentStepLayout.SurveyItem) item;
                // signNow is set after construction from the item.
                BpConsentDocumentStepLayout.Step step = new BpConsentDocumentStepLayout.Step(context, documentItem);
                step.signNow = documentItem.signNow;
                return step;
            }
            case BpSurveyItemAdapter.BP_SLEEP_STUDY_OPT_IN_SURVEY_ITEM_TYPE: {
                BpSleepStudyOptInStepLayout.Step step = instruction(
                        new BpSleepStudyOptInStepLayout.Step(item.identifier, item.title, item.text), item);
                step.buttonText2 = ((BpSleepStudyOptInStepLayout.SurveyItem) item).buttonText2;
                return step;
            }
            case BpSurveyItemAdapter.BP_INTERVENTION_OPT_IN_SURVEY_ITEM_TYPE: {
                BpInterventionOptInStepLayout.Step step = instruction(
                        new BpInterventionOptInStepLayout.Step(item.identifier, item.title, item.text), item);
                step.buttonText2 = ((BpInterventionOptInStepLayout.SurveyItem) item).buttonText2;
                return step;
            }
            case BpSurveyItemAdapter.BP_START_JOURNEY_SURVEY_ITEM_TYPE:
                // Nested items become steps through the inherited createSurveySteps before the
                // title, text and list fields are applied.
                return substepList(new BpStartJourneyStep(item.identifier, createSurveySteps(context, item.items)), item);
            case BpSurveyItemAdapter.BP_SUBSTEP_LIST_SURVEY_ITEM_TYPE:
                return substepList(new BpSubstepListStep(item.identifier, createSurveySteps(context, item.items)), item);
            case BpSurveyItemAdapter.BP_ENHANCE_COMPLETION_ITEM_TYPE:
                return instruction(new BpEnhanceCompletionStepLayout.Step(item.identifier, item.title, item.text), item);
            case BpSurveyItemAdapter.BP_CAMERA_CAPTURE_SURVEY_ITEM_TYPE:
                // The camera mode comes from the item.
                return new BpCameraBloodPressureStep(((BpCameraBloodPressureSurveyItem) item).bloodPressureMode,
                        item.identifier, item.title, item.text);
            case BpSurveyItemAdapter.BP_BLOOD_PRESSURE_SURVEY_ITEM_TYPE: {
                BpBloodPressureSyncStep step = new BpBloodPressureSyncStep(item.identifier, item.title, item.text);
                // Next and skip targets are set straight from the item, null or not.
                step.setNextStepIdentifier(((BpBloodPressureSyncSurveyItem) item).nextIdentifier);
                step.setSkipStepIdentifier(((BpBloodPressureSyncSurveyItem) item).skipIdentifier);
                return step;
            }
            case BpSurveyItemAdapter.BP_QUICK_INSTRUCTIONS_ITEM_TYPE:
                return instruction(new BpQuickInstructionsStep(item.identifier, item.title, item.text), item);
            case BpSurveyItemAdapter.BP_BLOOD_PRESSURE_ERROR_ITEM_TYPE:
                // The error page is a plain instruction step, built the same way as the
                // instruction type.
                return instruction(new BpInstructionStep(item.identifier, item.title, item.text), item);
            case BpSurveyItemAdapter.BP_ON_DEMAND_SURVEY_ITEM_TYPE:
                // This type always uses the default camera mode, whatever the item holds.
                return new BpCameraBloodPressureStep(BpCameraBloodPressureStep.BLOOD_PRESSURE_MODE_DEFAULT,
                        item.identifier, item.title, item.text);
            case BpSurveyItemAdapter.BP_VIEW_MEASUREMENT_SURVEY_ITEM_TYPE:
                return new BpViewMeasurementStepLayout.Step((BpViewMeasurementStepLayout.SurveyItem) item);
            case BpSurveyItemAdapter.BP_GENDER_SPECIFIC_SURVEY_ITEM_TYPE:
                // Gets the instruction fields first, then the male image.
                return genderSpecific(new BpGenderSpecificInstructionStepLayout.Step(
                        item.identifier, item.title, item.text), item);
            case BpSurveyItemAdapter.BP_BODY_INSTRUCTION_SURVEY_ITEM_TYPE:
                return genderSpecific(new BpBodyInstructionStepLayout.Step(item.identifier, item.title, item.text), item);
            case BpSurveyItemAdapter.BP_REMINDER_SURVEY_ITEM_TYPE: {
                BpReminderSurveyItem reminder = (BpReminderSurveyItem) item;
                BpReminderStepLayout.Step step = form(new BpReminderStepLayout.Step(
                        item.identifier, item.title, item.text, questions(context, item)), item);
                step.setImage(reminder.image);
                // A null flag counts as false, as it does for neverSkip below.
                step.setHideToolbar(Boolean.TRUE.equals(reminder.hideToolbar));
                step.setReminderType(reminder.reminderType);
                step.setNeverSkip(Boolean.TRUE.equals(reminder.neverSkip));
                return step;
            }
            case BpSurveyItemAdapter.BP_CUFF_QUESTION_SURVEY_ITEM_TYPE:
                return form(new BpCuffQuestionStep(item.identifier, item.title, item.text, questions(context, item)), item);
            case BpSurveyItemAdapter.BP_CUFF_MEASUREMENT_FORM_SURVEY_ITEM_TYPE: {
                BpCuffMeasurementFormStepLayout.Step step = form(new BpCuffMeasurementFormStepLayout.Step(
                        item.identifier, item.title, item.text, questions(context, item)), item);
                step.differenceMin = ((BpCuffMeasurementFormStepLayout.SurveyItem) item).differenceMin;
                return step;
            }
            case BpSurveyItemAdapter.BP_INTEGER_SLIDER_SURVEY_ITEM_TYPE: {
                IntegerRangeSurveyItem range = (IntegerRangeSurveyItem) item;
                // A bare QuestionStep: unlike question(), it sets neither the item's text nor its
                // optional flag.
                return new QuestionStep(item.identifier, item.title,
                        new BpIntegerSliderQuestionBody.AnswerFormat(range.min, range.max));
            }
            case BpSurveyItemAdapter.BP_COGNITIVE_TASK_ITEM_TYPE: {
                CognitiveTaskSurveyItem cognitive = (CognitiveTaskSurveyItem) item;
                // The cognitive task id, practice mode and required previous task are passed on
                // unchanged.
                return new CognitiveTaskStep(item.identifier, cognitive.cognitiveTaskId, cognitive.practiceMode,
                        cognitive.requiredPreviousTaskId);
            }
            case BpSurveyItemAdapter.BP_INTERVENTION_TASK_ITEM_TYPE: {
                InterventionTaskSurveyItem intervention = (InterventionTaskSurveyItem) item;
                // A sleep task id takes precedence over the intervention id; sleep steps also get
                // the day of the second sleep intro, which re-reads the sleep schedule for each
                // such step.
                return intervention.sleepInterventionTaskId != null
                        ? new InterventionTaskStep(item.identifier, intervention.sleepInterventionTaskId,
                                intervention.dayNumber, sleepIntroductionDay(context))
                        : new InterventionTaskStep(item.identifier, intervention.interventionTaskId,
                                intervention.dayNumber);
            }
            case BpSurveyItemAdapter.BP_WATCH_MEASUREMENT_ITEM_TYPE: {
                BpWatchMeasurementStepLayout.Step step = instruction(
                        new BpWatchMeasurementStepLayout.Step(item.identifier, item.title, item.text), item);
                // A null flag counts as false.
                step.showMoreInfoButton = Boolean.TRUE.equals(((BpWatchMeasurementStepLayout.SurveyItem) item).showMoreInfoButton);
                return step;
            }
            case BpSurveyItemAdapter.BP_WATCH_MEASUREMENT_TYPE_ITEM_TYPE: {
                BpWatchMeasurementTypeStepLayout.Step step = instruction(
                        new BpWatchMeasurementTypeStepLayout.Step(item.identifier, item.title, item.text), item);
                step.buttonText2 = ((BpWatchMeasurementTypeStepLayout.SurveyItem) item).buttonText2;
                return step;
            }
            case BpSurveyItemAdapter.BP_WATCH_MEASUREMENT_TIPS_ITEM_TYPE:
                return instruction(new BpWatchMeasurementTipsStepLayout.Step(item.identifier, item.title, item.text), item);
            case BpSurveyItemAdapter.BP_SKIP_WITH_WATCH_BP_ITEM_TYPE:
                return instruction(new BpSkipWithWatchBpInstructionStep(item.identifier, item.title, item.text), item);
            case BpSurveyItemAdapter.BP_CUFF_WATCH_QUESTION_SURVEY_ITEM_TYPE:
                return form(new BpCuffWatchQuestionStep(item.identifier, item.title, item.text, questions(context, item)), item);
            case BpSurveyItemAdapter.BP_CUFF_WATCH_NOTE_10_QUESTION_SURVEY_ITEM_TYPE:
                return form(new BpCuffWatchNote10QuestionStep(item.identifier, item.title, item.text, questions(context, item)), item);
            case BpSurveyItemAdapter.BP_CUFF_WATCH_NOTE_10_INSTRUCTION_SURVEY_ITEM_TYPE:
                return instruction(new BpCuffWatchNote10InstructionStep(item.identifier, item.title, item.text), item);
            default:
                // Any type not listed here goes to the framework's factory with the same subtask
                // flag.
                return super.createSurveyStep(context, item, isSubtaskStep);
        }
    }

    /**
     * Builds each child as a subtask step and keeps only the QuestionSteps; a null child list
     * gives an empty list.
     */
    private List<QuestionStep> questions(Context context, SurveyItem item) {
        List<QuestionStep> questions = new ArrayList<>();
        if (item.items != null) {
            for (Object child : item.items) {
                // Children that are not SurveyItems, and steps that are not QuestionSteps, are
                // left out without notice.
                Step step = child instanceof SurveyItem ? createSurveyStep(context, (SurveyItem) child, true) : null;
                if (step instanceof QuestionStep) {
                    questions.add((QuestionStep) step);
                }
            }
        }
        return questions;
    }

    /**
     * Shared setup for single-question steps: identifier, title and format, then the item's text
     * and optional flag.
     */
    private static QuestionStep question(SurveyItem item, AnswerFormat format) {
        QuestionStep question = new QuestionStep(item.identifier, item.title, format);
        question.setText(item.text);
        question.setOptional(item.optional);
        return question;
    }

    private static Choice[] choices(SurveyItem item) {
        // Any item reaching here must be a ChoiceQuestionSurveyItem; a missing choice list becomes
        // an empty array rather than null.
        List<Choice> choices = ((ChoiceQuestionSurveyItem) item).items;
        return choices == null ? new Choice[0] : choices.toArray(new Choice[0]);
    }

    /**
     * Copies the shared instruction fields onto the step and returns that same step, so callers
     * can chain further setters.
     */
    private static <T extends BpInstructionStep> T instruction(T step, SurveyItem item) {
        if (item instanceof BpInstructionSurveyItem) {
            BpInstructionSurveyItem instruction = (BpInstructionSurveyItem) item;
            step.buttonText = instruction.buttonText;
            step.bottomLinkText = instruction.bottomLinkText;
            step.setMoreDetailText(instruction.moreDetailText);
            step.setImage(instruction.image);
            step.textColorRes = instruction.textColorRes;
            step.backgroundColorRes = instruction.backgroundColorRes;
            step.backgroundDrawableRes = instruction.backgroundDrawableRes;
            step.centerText = instruction.centerText;
            step.behindToolbar = instruction.behindToolbar;
            // A null buttonType leaves the step's type null; a name that is not a
            // BpInstructionButtonType constant makes valueOf throw IllegalArgumentException.
            step.buttonType = instruction.buttonType == null ? null
                    : BpInstructionButtonType.valueOf(instruction.buttonType);
            // The item's next identifier is set even when null.
            step.setNextStepIdentifier(instruction.nextIdentifier);
        }
        return step;
    }

    private static <T extends BpSubstepListStep> T substepList(T step, SurveyItem item) {
        // Cast without a check, so every substep-list type must come from a
        // BpSubstepListSurveyItem.
        BpSubstepListSurveyItem list = (BpSubstepListSurveyItem) item;
        step.setTitle(item.title);
        step.setText(item.text);
        step.statusBarColorRes = list.statusBarColorRes;
        step.textColorRes = list.textColorRes;
        step.remindMeLater = list.remindMeLater;
        return step;
    }

    private static <T extends BpGenderSpecificInstructionStepLayout.Step> T genderSpecific(T step, SurveyItem item) {
        // instruction returns the step it was given, so the male image lands on that same step.
        instruction(step, item).maleImage = ((BpGenderSpecificInstructionStepLayout.SurveyItem) item).maleImage;
        return step;
    }

    private static <T extends BpFormStep> T form(T step, SurveyItem item) {
        // The optional flag is set on every form step; the remaining fields only when the item is
        // a BpFormSurveyItem.
        step.setOptional(item.optional);
        if (item instanceof BpFormSurveyItem) {
            BpFormSurveyItem form = (BpFormSurveyItem) item;
            step.statusBarColorRes = form.statusBarColorRes;
            step.backgroundColorRes = form.backgroundColorRes;
            step.imageBackgroundColorRes = form.imageBackgroundColorRes;
            step.textContainerBottomPaddingRes = form.textContainerBottomPaddingRes;
            step.buttonTitle = form.buttonTitle;
            step.bottomLinkTaskId = form.bottomLinkTaskId;
            step.hideBackButton = form.hideBackButton;
            // The skip target is set even when null.
            step.setSkipToStepIdentifier(form.skipToStepIdentifier);
        }
        return step;
    }

    private List<Step> steps(Context context, @Nullable JsonObject definition) {
        // A missing file or a definition without "steps" gives a new empty list, which callers may
        // add to.
        if (definition == null || !definition.has("steps")) {
            return new ArrayList<>();
        }
        // A new Gson per call with BpSurveyItemAdapter registered, so each array entry becomes the
        // SurveyItem subclass the adapter picks for it.
        Gson surveyGson = new GsonBuilder()
                .registerTypeAdapter(SurveyItem.class, new BpSurveyItemAdapter()).create();
        List<SurveyItem> items = surveyGson.fromJson(definition.get("steps"),
                new TypeToken<List<SurveyItem>>() { }.getType());
        // The inherited factory turns the parsed items into steps.
        return createSurveySteps(context, items);
    }

    @Nullable
    private static JsonObject readTaskFile(Context context, String resourceName) {
        // Looks the name up in the framework's ResourceManager singleton; an unknown name gives
        // null.
        ResourcePathManager.Resource resource = ResourceManager.getInstance().getResource(resourceName);
        String json = resource == null ? null
                : ResourcePathManager.getResourceAsString(context, resource.getRelativePath());
        // Parsed with a plain Gson as a generic JsonObject; the survey-item adapter is applied
        // later, in steps.
        return json == null ? null : new Gson().fromJson(json, JsonObject.class);
    }
}
