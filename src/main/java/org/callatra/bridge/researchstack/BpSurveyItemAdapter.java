/*
 * Maps custom survey item type strings to the SurveyItem subclasses that each item's JSON should
 * be read into, on top of the lookup inherited from BridgeSurveyItemAdapter. The string constants
 * name each custom type. TYPE_TO_CLASS pairs them with classes once, at class load. getCustomClass
 * checks that table first and passes any other type to the parent. The table is static and
 * immutable, so every adapter instance shares it and no call order is required.
 */
package org.callatra.bridge.researchstack;

import android.support.annotation.VisibleForTesting;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonElement;

import java.util.Map;

import org.researchstack.backbone.model.survey.BaseSurveyItem;
import org.researchstack.backbone.model.survey.BooleanQuestionSurveyItem;
import org.researchstack.backbone.model.survey.ChoiceQuestionSurveyItem;
import org.researchstack.backbone.model.survey.DateRangeSurveyItem;
import org.researchstack.backbone.model.survey.IntegerRangeSurveyItem;
import org.researchstack.backbone.model.survey.SurveyItem;
import org.researchstack.backbone.model.survey.TextfieldSurveyItem;
import org.callatra.bridge.researchstack.task.creation.BridgeSurveyItemAdapter;
import org.callatra.research.bp.step.BpBloodPressureSyncSurveyItem;
import org.callatra.research.bp.step.BpBodyMapStepLayout;
import org.callatra.research.bp.step.BpCameraBloodPressureSurveyItem;
import org.callatra.research.bp.step.BpCuffMeasurementFormStepLayout;
import org.callatra.research.bp.step.BpFeelingGridFollowUpStepLayout;
import org.callatra.research.bp.step.BpFeelingGridStepLayout;
import org.callatra.research.bp.step.BpFormSurveyItem;
import org.callatra.research.bp.step.BpGenderSpecificInstructionStepLayout;
import org.callatra.research.bp.step.BpInstructionSurveyItem;
import org.callatra.research.bp.step.BpInterventionOptInStepLayout;
import org.callatra.research.bp.step.BpReminderSurveyItem;
import org.callatra.research.bp.step.BpSkipableFollowupStep;
import org.callatra.research.bp.step.BpSleepStudyOptInStepLayout;
import org.callatra.research.bp.step.BpSubstepListSurveyItem;
import org.callatra.research.bp.step.BpSuccessTaskSurveyItem;
import org.callatra.research.bp.step.BpTopLinkFormStepLayout;
import org.callatra.research.bp.step.BpViewMeasurementStepLayout;
import org.callatra.research.bp.step.consent.BpConsentDocumentStepLayout;
import org.callatra.research.bp.step.consent.BpConsentOverviewStepLayout;
import org.callatra.research.bp.step.consent.BpEmailLoginStepLayout;
import org.callatra.research.bp.wearable.BpWatchMeasurementStepLayout;
import org.callatra.research.bp.wearable.BpWatchMeasurementTypeStepLayout;
import org.callatra.research.cognition.CognitiveTaskSurveyItem;
import org.callatra.research.cognition.InterventionTaskSurveyItem;

/**
 * Only getCustomClass is overridden here, so supporting a new custom type in this class takes a
 * type constant and a matching table entry.
 */
public class BpSurveyItemAdapter extends BridgeSurveyItemAdapter {
    /**
     * Type strings are compared with the survey's type value by exact, case-sensitive string
     * equality, so each constant must match the survey data character for character. The mix of
     * camelCase, snake_case and unprefixed names below is part of that contract.
     */
    public static final String BP_EMAIL_LOGIN_SURVEY_ITEM_TYPE = "bpEmailLogin";
    public static final String BP_EMAIL_LOGIN_TEXT_SURVEY_ITEM_TYPE = "bpEmailLoginText";
    public static final String BP_ELIGIBILITY_SURVEY_ITEM_TYPE = "bpConsentEligibility";
    public static final String BP_CONSENT_DOCUMENT_SURVEY_ITEM_TYPE =
            "bpConsentDocument";
    public static final String BP_CONSENT_OVERVIEW_SURVEY_ITEM_TYPE =
            "bpConsentOverview";
    public static final String BP_EMAIL_VERIFICATION_SURVEY_ITEM_TYPE =
            "bpEmailVerification";
    public static final String BP_VERIFICATION_HELP_SURVEY_ITEM_TYPE =
            "bpVerificationHelp";
    public static final String BP_CONSENT_QUIZ_FAILED_SURVEY_ITEM_TYPE =
            "bpConsentQuizFailed";
    public static final String BP_WATCH_MEASUREMENT_TYPE_ITEM_TYPE =
            "bpWatchMeasurementType";
    public static final String BP_WATCH_MEASUREMENT_TIPS_ITEM_TYPE =
            "bpWatchMeasurementTips";
    /**
     * From here the question types mostly map to stock ResearchStack question item classes rather
     * than custom ones, so several distinct type strings resolve to the same class.
     */
    public static final String BP_TEXT_SURVEY_ITEM_TYPE = "bpText";
    public static final String BP_YEAR_MONTH_SURVEY_ITEM_TYPE = "bpYearMonth";
    public static final String BP_INTEGER_SURVEY_ITEM_TYPE = "bpInteger";
    public static final String BP_SINGLE_CHOICE_SURVEY_ITEM_TYPE = "bpSingleChoice";
    public static final String BP_MULTIPLE_CHOICE_SURVEY_ITEM_TYPE = "bpMultipleChoice";
    public static final String BP_SLIDER_CHOICE_SURVEY_ITEM_TYPE = "bpSliderChoice";
    public static final String BP_SPINNER_CHOICE_SURVEY_ITEM_TYPE = "bpSpinnerChoice";
    /**
     * Venn diagram, circles and ladder types are read as ChoiceQuestionSurveyItem, the same class
     * as the plain single, multiple, slider and spinner choice types.
     */
    public static final String BP_VENN_DIAGRAM_SURVEY_ITEM_TYPE =
            "bpVennDiagram";
    public static final String BP_CIRCLES_SURVEY_ITEM_TYPE =
            "bpCircles";
    public static final String BP_LADDER_SURVEY_ITEM_TYPE =
            "bpLadder";
    /**
     * bpCheckbox is read as a BooleanQuestionSurveyItem but bpMultiCheckbox as a
     * ChoiceQuestionSurveyItem, so despite the shared prefix they produce different item classes.
     */
    public static final String BP_CHECKBOX_SURVEY_ITEM_TYPE = "bpCheckbox";
    public static final String BP_MULTI_CHECKBOX_SURVEY_ITEM_TYPE = "bpMultiCheckbox";
    public static final String BP_BOOLEAN_SURVEY_ITEM_TYPE = "bpBoolean";
    /**
     * Time, date and bottom-date types all map to DateRangeSurveyItem, so the resolved class alone
     * does not tell them apart.
     */
    public static final String BP_TIME_SURVEY_ITEM_TYPE = "bpTime";
    public static final String BP_DATE_SURVEY_ITEM_TYPE = "bpDate";
    public static final String BP_BOTTOM_DATE_SURVEY_ITEM_TYPE = "bpDateBottom";
    public static final String BP_INTEGER_SLIDER_SURVEY_ITEM_TYPE = "bpIntSlider";
    public static final String BP_CUFF_QUESTION_SURVEY_ITEM_TYPE = "bpCuff";
    /**
     * Weight, height, integer, integer slider and year-month types all resolve to
     * IntegerRangeSurveyItem.
     */
    public static final String BP_WEIGHT_SURVEY_ITEM_TYPE = "bpWeight";
    public static final String BP_HEIGHT_SURVEY_ITEM_TYPE = "bpHeight";
    public static final String BP_INSTRUCTION_SURVEY_ITEM_TYPE = "bpInstruction";
    /**
     * bpForm, bpFormAlwaysPrevious, bpFormEmail, bpCuff, bpCuffWatch, bpCuffWatchNote10 and
     * bpConsentEligibility all map to BpFormSurveyItem.
     */
    public static final String BP_FORM_SURVEY_ITEM_TYPE = "bpForm";
    public static final String BP_ALWAYS_PREVIOUS_FORM_SURVEY_ITEM_TYPE = "bpFormAlwaysPrevious";
    public static final String BP_FORM_ENTER_EMAIL_SURVEY_ITEM_TYPE = "bpFormEmail";
    public static final String BP_EMAIL_SURVEY_ITEM_TYPE = "bpEmail";
    public static final String BP_CUFF_WATCH_QUESTION_SURVEY_ITEM_TYPE = "bpCuffWatch";
    public static final String BP_CUFF_WATCH_NOTE_10_QUESTION_SURVEY_ITEM_TYPE = "bpCuffWatchNote10";
    public static final String BP_CUFF_WATCH_NOTE_10_INSTRUCTION_SURVEY_ITEM_TYPE =
            "bpCuffWatchNote10Instruction";
    public static final String BP_CONSENT_INELIGIBLE_SURVEY_ITEM_TYPE = "bpIneligibleInstruction";
    /**
     * These types use snake_case. bp_start_task resolves to the instruction item class, while
     * bp_start_journey resolves to the substep list class, the same one as bp_substep_list.
     */
    public static final String BP_START_TASK_SURVEY_ITEM_TYPE = "bp_start_task";
    public static final String BP_START_JOURNEY_SURVEY_ITEM_TYPE = "bp_start_journey";
    public static final String BP_BLOOD_PRESSURE_SURVEY_ITEM_TYPE = "bp_blood_pressure";
    public static final String BP_CAMERA_CAPTURE_SURVEY_ITEM_TYPE =
            "bp_blood_pressure_camera_step";
    public static final String BP_SUBSTEP_LIST_SURVEY_ITEM_TYPE = "bp_substep_list";
    public static final String BP_SUCCESS_TASK_SURVEY_ITEM_TYPE = "bp_success_task";
    public static final String BP_TOP_LINK_FORM_SURVEY_ITEM_TYPE = "bpFormTopLink";
    /**
     * feelingGridFollowUp, feelingGrid, skipableFollowUp and bodyMap have no bp prefix. Lookups
     * compare the whole string, so renaming them here would stop survey entries that use the bare
     * names from resolving to these classes.
     */
    public static final String BP_FEELING_GRID_FOLLOW_UP_ITEM_TYPE = "feelingGridFollowUp";
    /**
     * onDemandBp maps to the library's BaseSurveyItem. The string is therefore claimed by this
     * table, keeping it away from the parent's lookup, while its data is read into the plain base
     * class.
     */
    public static final String BP_ON_DEMAND_SURVEY_ITEM_TYPE = "onDemandBp";
    public static final String BP_GENDER_SPECIFIC_SURVEY_ITEM_TYPE = "bpGenderSpecificInstruction";
    public static final String BP_VIEW_MEASUREMENT_SURVEY_ITEM_TYPE = "bpViewMeasurement";
    public static final String BP_CUFF_MEASUREMENT_FORM_SURVEY_ITEM_TYPE = "bpCuffMeasurement";
    /**
     * bpBodyInstruction shares the gender-specific instruction item class with
     * bpGenderSpecificInstruction.
     */
    public static final String BP_BODY_INSTRUCTION_SURVEY_ITEM_TYPE = "bpBodyInstruction";
    public static final String BP_BLOOD_PRESSURE_ERROR_ITEM_TYPE = "bpBloodPressureError";
    public static final String BP_QUICK_INSTRUCTIONS_ITEM_TYPE = "bpQuickInstructions";
    public static final String BP_ENHANCE_COMPLETION_ITEM_TYPE = "bpEnhanceCompletion";
    public static final String BP_COGNITIVE_TASK_ITEM_TYPE = "bpCognitiveTask";
    public static final String BP_INTERVENTION_TASK_ITEM_TYPE = "bpInterventionTask";
    public static final String BP_INTERVENTION_OPT_IN_SURVEY_ITEM_TYPE = "bpInterventionOptInForm";
    public static final String BP_WATCH_MEASUREMENT_ITEM_TYPE = "bpWatchMeasurement";
    public static final String BP_SKIP_WITH_WATCH_BP_ITEM_TYPE = "bpInstructionSkipWithWatchBp";
    public static final String BP_SLEEP_STUDY_OPT_IN_SURVEY_ITEM_TYPE = "bpSleepStudyOptInForm";
    public static final String BP_FEELING_GRID_ITEM_TYPE = "feelingGrid";
    public static final String BP_SKIPABLE_FOLLOW_UP_ITEM_TYPE = "skipableFollowUp";
    public static final String BP_BODY_MAP_ITEM_TYPE = "bodyMap";
    public static final String BP_REMINDER_SURVEY_ITEM_TYPE = "bpReminder";

    /**
     * Built once during class initialization and readable from any thread, since ImmutableMap
     * cannot change after build(). Guava's builder rejects null keys and values and throws at
     * build() when the same key is put twice. A repeated put, or two constants with equal strings,
     * therefore makes the class fail to load instead of silently overwriting an entry. Many keys
     * share one class; for example, eight choice-style types map to ChoiceQuestionSurveyItem. A
     * type missing from this table is not an error, because the lookup falls through to the
     * parent. The map is package-private so tests in this package can inspect its entries.
     */
    @VisibleForTesting
    static final Map<String, Class<? extends SurveyItem>> TYPE_TO_CLASS = ImmutableMap
            .<String, Class<? extends SurveyItem>>builder()
            .put(BP_CONSENT_OVERVIEW_SURVEY_ITEM_TYPE, BpConsentOverviewStepLayout.SurveyItem.class)
            .put(BP_EMAIL_LOGIN_SURVEY_ITEM_TYPE, BpEmailLoginStepLayout.SurveyItem.class)
            .put(BP_FORM_ENTER_EMAIL_SURVEY_ITEM_TYPE, BpFormSurveyItem.class)
            .put(BP_EMAIL_VERIFICATION_SURVEY_ITEM_TYPE, BpInstructionSurveyItem.class)
            .put(BP_VERIFICATION_HELP_SURVEY_ITEM_TYPE, BpInstructionSurveyItem.class)
            .put(BP_CONSENT_QUIZ_FAILED_SURVEY_ITEM_TYPE, BpInstructionSurveyItem.class)
            .put(BP_FORM_SURVEY_ITEM_TYPE, BpFormSurveyItem.class)
            .put(BP_TEXT_SURVEY_ITEM_TYPE, TextfieldSurveyItem.class)
            .put(BP_INTEGER_SURVEY_ITEM_TYPE, IntegerRangeSurveyItem.class)
            .put(BP_SINGLE_CHOICE_SURVEY_ITEM_TYPE, ChoiceQuestionSurveyItem.class)
            .put(BP_MULTIPLE_CHOICE_SURVEY_ITEM_TYPE, ChoiceQuestionSurveyItem.class)
            .put(BP_SLIDER_CHOICE_SURVEY_ITEM_TYPE, ChoiceQuestionSurveyItem.class)
            .put(BP_SPINNER_CHOICE_SURVEY_ITEM_TYPE, ChoiceQuestionSurveyItem.class)
            .put(BP_VENN_DIAGRAM_SURVEY_ITEM_TYPE, ChoiceQuestionSurveyItem.class)
            .put(BP_CIRCLES_SURVEY_ITEM_TYPE, ChoiceQuestionSurveyItem.class)
            .put(BP_LADDER_SURVEY_ITEM_TYPE, ChoiceQuestionSurveyItem.class)
            .put(BP_CHECKBOX_SURVEY_ITEM_TYPE, BooleanQuestionSurveyItem.class)
            .put(BP_MULTI_CHECKBOX_SURVEY_ITEM_TYPE, ChoiceQuestionSurveyItem.class)
            .put(BP_BOOLEAN_SURVEY_ITEM_TYPE, BooleanQuestionSurveyItem.class)
            .put(BP_TIME_SURVEY_ITEM_TYPE, DateRangeSurveyItem.class)
            .put(BP_DATE_SURVEY_ITEM_TYPE, DateRangeSurveyItem.class)
            .put(BP_BOTTOM_DATE_SURVEY_ITEM_TYPE, DateRangeSurveyItem.class)
            .put(BP_INTEGER_SLIDER_SURVEY_ITEM_TYPE, IntegerRangeSurveyItem.class)
            .put(BP_CUFF_QUESTION_SURVEY_ITEM_TYPE, BpFormSurveyItem.class)
            .put(BP_WEIGHT_SURVEY_ITEM_TYPE, IntegerRangeSurveyItem.class)
            .put(BP_HEIGHT_SURVEY_ITEM_TYPE, IntegerRangeSurveyItem.class)
            .put(BP_YEAR_MONTH_SURVEY_ITEM_TYPE, IntegerRangeSurveyItem.class)
            .put(BP_EMAIL_LOGIN_TEXT_SURVEY_ITEM_TYPE, TextfieldSurveyItem.class)
            .put(BP_EMAIL_SURVEY_ITEM_TYPE, TextfieldSurveyItem.class)
            .put(BP_CONSENT_INELIGIBLE_SURVEY_ITEM_TYPE, BpInstructionSurveyItem.class)
            .put(BP_CUFF_WATCH_QUESTION_SURVEY_ITEM_TYPE, BpFormSurveyItem.class)
            .put(BP_CUFF_WATCH_NOTE_10_QUESTION_SURVEY_ITEM_TYPE, BpFormSurveyItem.class)
            .put(BP_CUFF_WATCH_NOTE_10_INSTRUCTION_SURVEY_ITEM_TYPE, BpInstructionSurveyItem.class)
            .put(BP_INSTRUCTION_SURVEY_ITEM_TYPE, BpInstructionSurveyItem.class)
            .put(BP_START_TASK_SURVEY_ITEM_TYPE, BpInstructionSurveyItem.class)
            .put(BP_START_JOURNEY_SURVEY_ITEM_TYPE, BpSubstepListSurveyItem.class)
            .put(BP_BLOOD_PRESSURE_SURVEY_ITEM_TYPE, BpBloodPressureSyncSurveyItem.class)
            .put(BP_SUBSTEP_LIST_SURVEY_ITEM_TYPE, BpSubstepListSurveyItem.class)
            .put(BP_SUCCESS_TASK_SURVEY_ITEM_TYPE, BpSuccessTaskSurveyItem.class)
            .put(BP_TOP_LINK_FORM_SURVEY_ITEM_TYPE, BpTopLinkFormStepLayout.SurveyItem.class)
            .put(BP_ALWAYS_PREVIOUS_FORM_SURVEY_ITEM_TYPE, BpFormSurveyItem.class)
            .put(BP_FEELING_GRID_ITEM_TYPE, BpFeelingGridStepLayout.SurveyItem.class)
            .put(BP_FEELING_GRID_FOLLOW_UP_ITEM_TYPE, BpFeelingGridFollowUpStepLayout.SurveyItem.class)
            .put(BP_SKIPABLE_FOLLOW_UP_ITEM_TYPE, BpSkipableFollowupStep.SurveyItem.class)
            .put(BP_BODY_MAP_ITEM_TYPE, BpBodyMapStepLayout.SurveyItem.class)
            .put(BP_CAMERA_CAPTURE_SURVEY_ITEM_TYPE, BpCameraBloodPressureSurveyItem.class)
            .put(BP_REMINDER_SURVEY_ITEM_TYPE, BpReminderSurveyItem.class)
            .put(BP_ON_DEMAND_SURVEY_ITEM_TYPE, BaseSurveyItem.class)
            .put(BP_GENDER_SPECIFIC_SURVEY_ITEM_TYPE, BpGenderSpecificInstructionStepLayout.SurveyItem.class)
            .put(BP_VIEW_MEASUREMENT_SURVEY_ITEM_TYPE, BpViewMeasurementStepLayout.SurveyItem.class)
            .put(BP_CUFF_MEASUREMENT_FORM_SURVEY_ITEM_TYPE, BpCuffMeasurementFormStepLayout.SurveyItem.class)
            .put(BP_BODY_INSTRUCTION_SURVEY_ITEM_TYPE, BpGenderSpecificInstructionStepLayout.SurveyItem.class)
            .put(BP_BLOOD_PRESSURE_ERROR_ITEM_TYPE, BpInstructionSurveyItem.class)
            .put(BP_QUICK_INSTRUCTIONS_ITEM_TYPE, BpInstructionSurveyItem.class)
            .put(BP_ENHANCE_COMPLETION_ITEM_TYPE, BpInstructionSurveyItem.class)
            .put(BP_COGNITIVE_TASK_ITEM_TYPE, CognitiveTaskSurveyItem.class)
            .put(BP_INTERVENTION_TASK_ITEM_TYPE, InterventionTaskSurveyItem.class)
            .put(BP_SKIP_WITH_WATCH_BP_ITEM_TYPE, BpInstructionSurveyItem.class)
            .put(BP_WATCH_MEASUREMENT_ITEM_TYPE, BpWatchMeasurementStepLayout.SurveyItem.class)
            .put(BP_WATCH_MEASUREMENT_TYPE_ITEM_TYPE, BpWatchMeasurementTypeStepLayout.SurveyItem.class)
            .put(BP_SLEEP_STUDY_OPT_IN_SURVEY_ITEM_TYPE, BpSleepStudyOptInStepLayout.SurveyItem.class)
            .put(BP_INTERVENTION_OPT_IN_SURVEY_ITEM_TYPE, BpInterventionOptInStepLayout.SurveyItem.class)
            .put(BP_CONSENT_DOCUMENT_SURVEY_ITEM_TYPE, BpConsentDocumentStepLayout.SurveyItem.class)
            .put(BP_ELIGIBILITY_SURVEY_ITEM_TYPE, BpFormSurveyItem.class)
            .put(BP_WATCH_MEASUREMENT_TIPS_ITEM_TYPE, BpInstructionSurveyItem.class)
            .build();

    /**
     * Resolves the class a survey item of the given type is read into. For example, "bpWeight" is
     * a key, so IntegerRangeSurveyItem is returned and json is never examined. "unknownKind" is
     * not a key, so both arguments go to BridgeSurveyItemAdapter.getCustomClass and its result is
     * returned unchanged. A null type skips the table and likewise goes to the parent.
     */
    @Override
    public Class<? extends SurveyItem> getCustomClass(String type, JsonElement json) {
        // The table is checked before the parent, so an entry here wins over any mapping the
        // parent may have for the same string. Because ImmutableMap holds no null values, a key
        // that passes containsKey always yields a non-null class from get.
        return type != null && TYPE_TO_CLASS.containsKey(type)
                ? TYPE_TO_CLASS.get(type)  // Custom Step
                : super.getCustomClass(type, json); // Default Step
    }
}
