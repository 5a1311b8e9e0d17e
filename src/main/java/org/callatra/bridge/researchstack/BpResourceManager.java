/*
 * Maps resource names to file locations and model classes for ResearchStack's resource loading.
 * The constructor registers every named task, survey and schedule through three helpers, and each
 * helper stores the name as both lookup key and file name. The getters return fixed Resource
 * descriptors for study-wide content such as the overview, consent and eligibility files.
 * generatePath and getFileExtension turn a numeric resource type and a file name into a relative
 * path, choosing the folder by type and adding an extension. generatePath calls the overridden
 * getFileExtension, so the two switches must agree on the PEM and SURVEY numbers.
 */
package org.callatra.bridge.researchstack;

import android.text.TextUtils;

import org.researchstack.backbone.ResourceManager;
import org.researchstack.backbone.ResourcePathManager;
import org.researchstack.backbone.model.ConsentDocument;
import org.researchstack.backbone.model.ConsentSectionModel;
import org.researchstack.backbone.model.InclusionCriteriaModel;
import org.researchstack.backbone.model.SchedulesAndTasksModel;
import org.researchstack.backbone.model.SectionModel;
import org.researchstack.backbone.model.StudyOverviewModel;
import org.researchstack.backbone.model.TaskModel;
import org.researchstack.backbone.onboarding.OnboardingManager;

// Used by the ResourcePathManager to generate paths and pick the correct object model to deserialize
public class BpResourceManager extends ResourceManager
{
    // Path folder types
    public static final String BASE_PATH_HTML  = "html";
    /**
     * Type number for PEM files, above the 0 to 3 types that generatePath names. It reaches
     * generatePath's default branch, so it gets no folder, and getFileExtension gives it "pem".
     */
    public static final int PEM = 4;
    /**
     * Type number for survey JSON. This class sets both its folder (json/survey) and its extension
     * (json), so the base class never sees it.
     */
    public static final int SURVEY = 5;

    private static final String BASE_PATH_JSON = "json";
    /**
     * Surveys sit in a subfolder of the json folder, not beside the task files.
     */
    private static final String BASE_PATH_JSON_SURVEY = "json/survey";

    /**
     * Holds the same text as BASE_PATH_JSON, so schedules and tasks end up in one folder. Because
     * it is a separate constant, changing it moves only the Resources built by
     * addScheduleResource.
     */
    private static final String BASE_PATH_JSON_SCHEDULE = "json";
    /**
     * The pdf and mp4 folders are read only in generatePath, for types 2 and 3.
     */
    private static final String BASE_PATH_PDF  = "pdf";
    private static final String BASE_PATH_VIDEO = "mp4";

    // Path resource names and type resourceNames
    public static final String CONSENT_RESOURCE = "consent";
    /**
     * The only consent name registered as a survey, so it resolves under json/survey, not json.
     */
    public static final String CONSENT_BACKGROUND_SURVEY_RESOURCE = "background_survey";
    public static final String CONSENT_OVERVIEW_SECTIONS_RESOURCE = "consent_overview_sections";

    public static final String BLOOD_PRESSURE_RESOURCE = "blood_pressure";
    public static final String BLOOD_PRESSURE_MORNING = "blood_pressure_morning";
    public static final String BLOOD_PRESSURE_BODY_AND_MIND = "blood_pressure_body_and_mind";
    public static final String BLOOD_PRESSURE_NIGHT = "blood_pressure_night";

    public static final String BASELINE_TASK_RESOURCE = "baseline";
    public static final String WATCH_BASELINE = "watch_baseline";

    public static final String MORNING_RESOURCE = "morning";
    public static final String MORNING_SLEEP_RESOURCE = "morning_sleep";
    public static final String MORNING_BODY_MAP = "morning_body_maps";
    public static final String MORNING_DAY_RESOURCE = "morning_day";
    public static final String BODY_AND_MIND_RESOURCE = "body_and_mind";
    public static final String BODY_AND_MIND_RESOURCE_1 = "mind_and_body_1";
    public static final String BODY_AND_MIND_RESOURCE_2 = "mind_and_body_2";
    public static final String BODY_AND_MIND_RESOURCE_3 = "mind_and_body_3";
    public static final String NIGHT_RESOURCE = "night";
    public static final String NIGHT_RESOURCE_1 = "night_1";
    public static final String NIGHT_RESOURCE_2 = "night_2";
    public static final String NIGHT_RESOURCE_3 = "night_3";

    public static final String ABOUT_THE_STUDY = "about_the_study";
    public static final String WHAT_TO_EXPECT = "what_to_expect";
    public static final String START_YOUR_JOURNEY = "start_your_journey";
    public static final String START_YOUR_JOURNEY_ABOUT = "start_your_journey_about";
    public static final String WHO_WITH_AND_EXERCISE = "who_with_and_exercise_content";
    public static final String HOW_TO_MEASURE_BP_INSTRUCTIONS = "how_to_measure_bp_instruction_content";

    public static final String A_AND_D_INTRO_STEPS = "aanddintroductionsteps";
    public static final String OTHER_CUFF_INTRO_STEPS = "othercuffintroductionsteps";

    public static final String MEASUREMENT_TIPS = "measurement_tips";
    public static final String WATCH_CALIBRATION_TIPS = "watch_calibration_tips";

    public static final String BLOOD_PRESSURE_ERROR = "blood_pressure_error";
    public static final String BLOOD_PRESSURE_ERROR_TIPS = "error_measurement_tips";

    public static final String LEARN_HOW_TO_GET_ACTUAL_BP_VALUES = "learn_how_to_get_actual_bp_values";

    public static final String WATCH_REQUIRED_PREV_ACCOUNT = "watch_required_prev_account";

    public static final String WHAT_TO_EXPECT_NOTE_10 = "what_to_expect_note_10";

    public static final String SETTINGS_DOWNLOAD_DATA = "settings_download_data";
    public static final String SETTINGS_FEEDBACK = "feedback";

    public static final String PHYSICAL_HEALTH = "enhance_profile_physical_health";
    public static final String FINANCIAL_STRAIN = "enhance_profile_financial_strain";
    public static final String INTERPERSONAL_STRESS = "enhance_profile_interpersonal_stress";
    public static final String WORK_STRESS = "enhance_profile_work_stress";
    public static final String SOCIAL_LIFE = "enhance_profile_social_life";
    public static final String PAST_NEGATIVE_EXPERIENCES = "enhance_profile_past_negative_experiences";
    public static final String EARLY_LIFE = "enhance_profile_early_life";
    public static final String CURRENT_STRESS_SCALE = "enhance_profile_current_stress_scale";
    public static final String WELL_BEING = "enhance_profile_well_being";
    public static final String FEELINGS_ABOUT_FUTURE = "enhance_profile_the_future";
    public static final String FEELINGS_ABOUT_OTHERS = "enhance_profile_feelings_about_others";
    public static final String PERSONALITY = "enhance_profile_personality";
    public static final String MEDIA_EXPOSURE = "enhance_profile_media_exposure";
    public static final String MANAGE_YOUR_FEELINGS = "enhance_profile_manage_your_feelings";
    public static final String SOCIAL_PERCEPTIONS = "enhance_profile_social_perceptions";
    public static final String INTERNET_GAMING = "enhance_profile_internet_gaming";
    public static final String PARENTING_EXPERIENCES = "enhance_profile_parenting_experiences";
    public static final String CONNECTIONS_WITH_OTHERS = "enhance_profile_connections_with_others";

    public static final String WELL_BEING_2 = "enhance_profile_well_being_2";

    public static final String REMINDER_MORNING = "reminder_morning";
    public static final String REMINDER_BODY_AND_MIND = "reminder_body_and_mind";
    public static final String REMINDER_EVENING = "reminder_evening";
    public static final String REMINDER_ON_GLOBAL = "reminder_on_global";

    public static final String ENHANCE_COMPLETION_DAY_3 = "completion_enhance_day_3";
    public static final String ENHANCE_COMPLETION_DAY_5 = "completion_enhance_day_5";
    public static final String ENHANCE_COMPLETION_DAY_7 = "completion_enhance_day_7";

    public static final String COGNITIVE_TASKS_MAIN = "cognitive_tasks_schedule";
    public static final String INTERVENTION_TASKS_BREATHING_A_B = "intervention_breathing_a_b_schedule";
    public static final String INTERVENTION_TASKS_BREATHING_B_A = "intervention_breathing_b_a_schedule";
    public static final String INTERVENTION_TASKS_MENTAL_A_B = "intervention_mental_a_b_schedule";
    public static final String INTERVENTION_TASKS_MENTAL_B_A = "intervention_mental_b_a_schedule";
    public static final String INTERVENTION_TASKS_HYBRID_A_B = "intervention_hybrid_a_b_schedule";
    public static final String INTERVENTION_TASKS_HYBRID_B_A = "intervention_hybrid_b_a_schedule";
    public static final String SLEEP_INTERVENTION_TASKS_A_B = "sleep_intervention_a_b_schedule";
    public static final String SLEEP_INTERVENTION_TASKS_B_A = "sleep_intervention_b_a_schedule";

    /**
     * Each constant passed here becomes both the registry key and the file name, so renaming a
     * constant's value also renames the file the app expects.
     */
    public BpResourceManager()
    {
        // Register the task, survey and schedule resources by name
        addTaskResource(CONSENT_RESOURCE);
        // Registered with addSurveyResource, unlike the consent entries around it.
        addSurveyResource(CONSENT_BACKGROUND_SURVEY_RESOURCE);
        addTaskResource(CONSENT_OVERVIEW_SECTIONS_RESOURCE);
        addTaskResource(BLOOD_PRESSURE_RESOURCE);
        addTaskResource(BLOOD_PRESSURE_MORNING);
        addTaskResource(BLOOD_PRESSURE_BODY_AND_MIND);
        addTaskResource(BLOOD_PRESSURE_NIGHT);
        addTaskResource(BASELINE_TASK_RESOURCE);
        addTaskResource(WATCH_BASELINE);

        addTaskResource(WHAT_TO_EXPECT);
        addTaskResource(ABOUT_THE_STUDY);
        addTaskResource(START_YOUR_JOURNEY);
        addTaskResource(START_YOUR_JOURNEY_ABOUT);

        addTaskResource(WHO_WITH_AND_EXERCISE);
        addTaskResource(HOW_TO_MEASURE_BP_INSTRUCTIONS);

        addTaskResource(A_AND_D_INTRO_STEPS);
        addTaskResource(OTHER_CUFF_INTRO_STEPS);

        addTaskResource(MEASUREMENT_TIPS);
        addTaskResource(WATCH_CALIBRATION_TIPS);
        addTaskResource(BLOOD_PRESSURE_ERROR);
        addTaskResource(BLOOD_PRESSURE_ERROR_TIPS);
        addTaskResource(LEARN_HOW_TO_GET_ACTUAL_BP_VALUES);
        addTaskResource(WATCH_REQUIRED_PREV_ACCOUNT);
        addTaskResource(WHAT_TO_EXPECT_NOTE_10);
        addTaskResource(SETTINGS_DOWNLOAD_DATA);
        addTaskResource(SETTINGS_FEEDBACK);
        // The morning, body-and-mind and night questionnaires, with their numbered variants, all
        // go through the survey helper and share the json/survey folder.
        addSurveyResource(MORNING_RESOURCE);
        addSurveyResource(MORNING_SLEEP_RESOURCE);
        addSurveyResource(MORNING_BODY_MAP);
        addSurveyResource(MORNING_DAY_RESOURCE);
        addSurveyResource(BODY_AND_MIND_RESOURCE);
        addSurveyResource(BODY_AND_MIND_RESOURCE_1);
        addSurveyResource(BODY_AND_MIND_RESOURCE_2);
        addSurveyResource(BODY_AND_MIND_RESOURCE_3);
        addSurveyResource(NIGHT_RESOURCE);
        addSurveyResource(NIGHT_RESOURCE_1);
        addSurveyResource(NIGHT_RESOURCE_2);
        addSurveyResource(NIGHT_RESOURCE_3);

        // The enhance-profile questionnaires are surveys as well. WELL_BEING_2 is listed beside
        // WELL_BEING here, though it is declared apart from the rest.
        addSurveyResource(PHYSICAL_HEALTH);
        addSurveyResource(FINANCIAL_STRAIN);
        addSurveyResource(INTERPERSONAL_STRESS);
        addSurveyResource(WORK_STRESS);
        addSurveyResource(SOCIAL_LIFE);
        addSurveyResource(PAST_NEGATIVE_EXPERIENCES);
        addSurveyResource(EARLY_LIFE);
        addSurveyResource(CURRENT_STRESS_SCALE);
        addSurveyResource(WELL_BEING);
        addSurveyResource(WELL_BEING_2);
        addSurveyResource(FEELINGS_ABOUT_FUTURE);
        addSurveyResource(FEELINGS_ABOUT_OTHERS);
        addSurveyResource(PERSONALITY);
        addSurveyResource(MEDIA_EXPOSURE);
        addSurveyResource(MANAGE_YOUR_FEELINGS);
        addSurveyResource(SOCIAL_PERCEPTIONS);
        addSurveyResource(INTERNET_GAMING);
        addSurveyResource(PARENTING_EXPERIENCES);
        addSurveyResource(CONNECTIONS_WITH_OTHERS);

        // Reminders and completion messages for days 3, 5 and 7 are registered as plain task
        // resources in the json folder.
        addTaskResource(REMINDER_MORNING);
        addTaskResource(REMINDER_BODY_AND_MIND);
        addTaskResource(REMINDER_EVENING);
        addTaskResource(REMINDER_ON_GLOBAL);

        addTaskResource(ENHANCE_COMPLETION_DAY_3);
        addTaskResource(ENHANCE_COMPLETION_DAY_5);
        addTaskResource(ENHANCE_COMPLETION_DAY_7);

        // Schedule names get type 1 and the schedule folder constant, which currently resolves to
        // the same json folder as tasks.
        addScheduleResource(COGNITIVE_TASKS_MAIN);
        addScheduleResource(INTERVENTION_TASKS_BREATHING_A_B);
        addScheduleResource(INTERVENTION_TASKS_BREATHING_B_A);
        addScheduleResource(INTERVENTION_TASKS_MENTAL_A_B);
        addScheduleResource(INTERVENTION_TASKS_MENTAL_B_A);
        addScheduleResource(INTERVENTION_TASKS_HYBRID_A_B);
        addScheduleResource(INTERVENTION_TASKS_HYBRID_B_A);
        addScheduleResource(SLEEP_INTERVENTION_TASKS_A_B);
        addScheduleResource(SLEEP_INTERVENTION_TASKS_B_A);
    }

    /**
     * Builds a SURVEY-typed Resource with no model class. For the key "morning",
     * generatePath(SURVEY, "morning") gives "json/survey/morning.json".
     */
    protected void addSurveyResource(String resourceKey) {
        addResource(resourceKey, new Resource(SURVEY, BASE_PATH_JSON_SURVEY, resourceKey));
    }

    /**
     * Task resources use type 1 (json) with no model class attached.
     */
    protected void addTaskResource(String resourceKey) {
        addResource(resourceKey, new Resource(1, BASE_PATH_JSON, resourceKey));
    }

    /**
     * Same type as a task resource; only the folder constant differs.
     */
    protected void addScheduleResource(String resourceKey) {
        addResource(resourceKey, new Resource(1, BASE_PATH_JSON_SCHEDULE, resourceKey));
    }

    @Override
    public Resource getStudyOverview()
    {
        // Passing StudyOverviewModel.class tells the loader which model to deserialize the JSON
        // into.
        return new Resource(1, BASE_PATH_JSON, "study_overview", StudyOverviewModel.class);
    }

    @Override
    public Resource getConsentHtml()
    {
        // Type 0 is HTML; the file name differs from the "consent" name used by the JSON consent
        // getters.
        return new Resource(0, BASE_PATH_HTML, "bp_consent");
    }

    @Override
    public ResourcePathManager.Resource getConsentPDF()
    {
        // Type 2 is PDF, with the file name study_overview_consent_form.
        return new Resource(2, BASE_PATH_HTML, "study_overview_consent_form");
    }

    @Override
    public Resource getConsentSections()
    {
        // Reads the same "consent" file name that CONSENT_RESOURCE registers and getConsent uses,
        // here deserialized as ConsentSectionModel.
        return new Resource(1, BASE_PATH_JSON, "consent", ConsentSectionModel.class);
    }

    @Override
    public Resource getLearnSections()
    {
        // The learn screen's sections come from json/learn, read as SectionModel.
        return new Resource(1, BASE_PATH_JSON, "learn", SectionModel.class);
    }

    @Override
    public ResourcePathManager.Resource getPrivacyPolicy() {
        return new Resource(0, BASE_PATH_HTML, "app_privacy_policy");
    }

    public ResourcePathManager.Resource getLicenseInfo() {
        return new Resource(0, BASE_PATH_HTML, "license");
    }

    @Override
    public Resource getSoftwareNotices() {
        return new Resource(0, BASE_PATH_HTML, "software_notices");
    }

    @Override
    public Resource getTasksAndSchedules()
    {
        return new Resource(1, BASE_PATH_JSON, "tasks_and_schedules", SchedulesAndTasksModel.class);
    }

    @Override
    public Resource getTask(String taskId)
    {
        // Does not look up the registered resources. Any taskId yields a SURVEY resource read as
        // TaskModel, so a task id must match a file under json/survey. For example, "night_2" maps
        // to "json/survey/night_2.json".
        return new Resource(SURVEY, BASE_PATH_JSON_SURVEY, taskId, TaskModel.class);
    }

    @Override
    public Resource getInclusionCriteria()
    {
        // Eligibility rules are read from eligibility_requirements as InclusionCriteriaModel.
        return new Resource(1, BASE_PATH_JSON, "eligibility_requirements", InclusionCriteriaModel.class);
    }

    @Override
    public Resource getOnboardingManager()
    {
        // The onboarding JSON is deserialized directly into OnboardingManager.
        return new Resource(1, BASE_PATH_JSON, "onboarding", OnboardingManager.class);
    }

    /**
     * A descriptor for a .pem file, given only its name.
     */
    public static class PemResource extends ResourcePathManager.Resource
    {
        public PemResource(String name)
        {
            // The null folder plus type PEM means generatePath produces just "<name>.pem" with no
            // leading directory.
            super(PEM, null, name);
        }
    }

    /**
     * Not annotated as an override. It shares the "consent" JSON file with getConsentSections but
     * deserializes it as ConsentDocument.
     */
    public Resource getConsent()
    {
        return new Resource(1, BASE_PATH_JSON, "consent", ConsentDocument.class);
    }

    /**
     * The folder depends only on resourceType. Type 1 with "learn" gives "json/learn." followed by
     * the base class's extension for type 1.
     */
    @Override
    public String generatePath(int resourceType, String fileName) {

        // Resource types: 0 html, 1 json, 2 pdf, 3 video
        String basePath;
        // Cases 0 to 3 and SURVEY set a folder. Any other number, PEM included, falls to default.
        switch (resourceType) {
            case 0:
                basePath = BASE_PATH_HTML;
                break;

            case 1:
                basePath = BASE_PATH_JSON;
                break;

            case 3:
                basePath = BASE_PATH_VIDEO;
                break;

            case 2:
                basePath = BASE_PATH_PDF;
                break;

            // SURVEY uses the nested folder, so its files never land directly in json.
            case SURVEY:
                basePath = BASE_PATH_JSON_SURVEY;
                break;

            // A null base path skips the folder step below rather than failing. An unknown type
            // such as 9 gives "<fileName>." followed by whatever the base class returns for 9.
            default:
                basePath = null;
                break;

        }
        StringBuilder pathBuilder = new StringBuilder();


        // TextUtils.isEmpty is true for both null and "", so no folder and no stray leading slash
        // are added in either case.
        if (!TextUtils.isEmpty(basePath)) {
            pathBuilder.append(basePath);
            pathBuilder.append("/");
        }

        // The file name is appended unchanged. A null name becomes the text "null", since
        // StringBuilder.append(String) writes "null" for a null argument.
        pathBuilder.append(fileName);
        pathBuilder.append(".");
        // Calls the overridden getFileExtension, so the PEM and SURVEY extensions from this class
        // apply here as well.
        pathBuilder.append(getFileExtension(resourceType));

        return pathBuilder.toString();
    }

    @Override
    public String getFileExtension(int resourceType) {
        // Only PEM and SURVEY are answered locally. Every other type, including 0 to 3, takes the
        // base class's extension.
        switch (resourceType) {
            case PEM:
                return "pem";

            // Survey files share the json extension even though they have their own type number.
            case SURVEY:
                return "json";

            default:
                return super.getFileExtension(resourceType);
        }
    }

    @Override
    public Resource getLicense() {
        // Returns no descriptor at all, so any caller of getLicense receives null and must handle
        // it. getLicenseInfo supplies the license HTML instead.
        return null;
    }
}
