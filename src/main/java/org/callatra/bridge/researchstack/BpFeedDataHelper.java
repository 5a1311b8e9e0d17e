/*
 * Builds the history-feed summaries of one day's check-ins from stored survey answers and blood
 * pressure readings. createCheckInResults makes one CheckInResult for each of three task ids:
 * Night, Body and Mind, and Morning. For each one it finds the scheduled activity and its most
 * recent client data. It first attaches matching blood pressure strings and then runs the
 * task-specific fill method followed by fillOtherCheckInResults. Each fill method reads step
 * answers by identifier, turns them into localized phrases, joins them, and puts the text into
 * resultGroupMap under a localized heading. The schema revision stored in client data decides
 * which sections older or newer answers produce.
 */
package org.callatra.bridge.researchstack;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.utils.FormatHelper;
import org.researchstack.backbone.utils.StepResultHelper;
import org.callatra.bridge.rest.model.ScheduledActivity;
import org.callatra.research.bp.step.BpFeelingGridStepLayout;
import org.callatra.research.bp.utils.BpStepResultHelper;

/**
 * Holds only static constants and static methods, so all state comes in through parameters. Output
 * is written into the CheckInResult that the caller passes in.
 */
public class BpFeedDataHelper {

    /**
     * Tag for the warnings and debug messages logged when a time fails to parse or a measurement
     * cannot be built.
     */
    private static final String LOG_TAG = BpFeedDataHelper.class.getCanonicalName();

    /**
     * Step identifiers read from Morning task results. The three LEGACY emotion ids are read only
     * when the schema revision is below 8. The stressNo ids are read by fillOtherCheckInResults
     * for every task.
     */
    public static final String SLEEP_TIME_RESULT_ID = "morningSleepTime";
    public static final String SLEEP_MINUTES_RESULT_ID = "morningSleepMinutes";
    public static final String SLEEP_QUALITY_RESULT_ID = "morningSleepQuality";
    public static final String WAKE_TIME_RESULT_ID = "morningSleepWakeTime";
    public static final String LEGACY_EMOTION_STRESS_RESULT_ID = "morningEmotionStress";
    public static final String LEGACY_EMOTION_IN_CONTROL_RESULT_ID = "morningEmotionInControl";
    public static final String LEGACY_EMOTION_JOY_RESULT_ID = "morningEmotionJoy";
    public static final String EMOTION_STRESS_RESULT_ID = "stressNo1";
    public static final String EMOTION_IN_CONTROL_RESULT_ID = "stressNo2";
    public static final String EMOTION_JOY_RESULT_ID = "stressNo3";
    public static final String DAY_LOOKING_FORWARD_RESULT_ID = "morningDayEvents";
    public static final String DAY_WORRIED_RESULT_ID = "morningDayWorried";
    public static final String DAY_PREDICTABLE_RESULT_ID = "morningDayPredictable";

    /**
     * Step identifiers read by fillBodyAndMindCheckInResult. For revision 11 and later,
     * feelingGrid holds a list of chosen cells, each with its own follow-up step. Before that it
     * held a single string paired with feelingGridFollowUp.
     */
    public static final String BODY_AND_MIND_FEELING_RESULT_ID = "feelingGrid";
    public static final String BODY_AND_MIND_FEELING_SEVERITY_RESULT_ID = "feelingGridFollowUp";
    public static final String BODY_AND_MIND_SOMEWHERE_ELSE_RESULT_ID = "somewhereElse";
    public static final String BODY_AND_MIND_CONCENTRATION_RESULT_ID = "concentration";
    public static final String BODY_AND_MIND_ENJOYING_RESULT_ID = "enjoyingNow";
    public static final String BODY_AND_MIND_OVERWHELMED_RESULT_ID = "overwhelmed";
    public static final String BODY_AND_MIND_UNPREDICTABLE_RESULT_ID = "unpredicatable";
    public static final String OTHER_EXERCISED_RESULT_ID = "exercise";
    public static final String OTHER_WITH_RESULT_ID = "whoAreYouWith";
    public static final String OTHER_WITH_ALONE_RESULT_ID = "No one";
    public static final String OTHER_WITH_STRANGERS_RESULT_ID = "Strangers";
    public static final String OTHER_WITH_CO_WORKERS_RESULT_ID = "Coworkers";
    public static final String OTHER_WITH_FRIENDS_RESULT_ID = "Friends";
    public static final String OTHER_WITH_FAMILY_RESULT_ID = "Other family";
    public static final String OTHER_WITH_PARTNER_RESULT_ID = "Significant other";
    public static final String OTHER_WITH_CHILDREN_RESULT_ID = "My children";

    /**
     * Answer strings compared with equals in fillMorningCheckInResult. Only these two exact values
     * produce a phrase.
     */
    public static final String SLEEP_HAD_SEX_RESULT_ID = "sexLastNight";
    public static final String SLEEP_HAD_SEX_YES_RESULT = "Yes";
    public static final String SLEEP_HAD_SEX_NO_RESULT = "No";

    /**
     * Numeric Night steps. An answer of 5 or more adds the matching message to the my-day section.
     */
    public static final String NIGHT_OVERWHELMING_RESULT_ID = "dayOverwhelming";
    public static final String NIGHT_UNCERTAINTY_RESULT_ID = "uncertainty";
    public static final String NIGHT_STRESSFUL_RESULT_ID = "stressfulDay";
    public static final String NIGHT_MANAGED_RESULT_ID = "poorlyManaged";
    public static final String NIGHT_EXERTED_EFFORT_RESULT_ID = "exertedEffort";
    public static final String NIGHT_ABILITY_TO_PERF_RESULT_ID = "abilitiesToPerform";
    public static final String NIGHT_IMPORT_TO_PERF_RESULT_ID = "importantToPerform";
    public static final String NIGHT_REGRETS_RESULT_ID = "regretsHowHandled";
    /**
     * String steps for the best and worst part of the day, read by fillNightCheckInResult.
     */
    public static final String NIGHT_WORST_PART_TIME_RESULT = "worstPartOfDay";
    public static final String NIGHT_WORST_PART_LOC_RESULT = "locationWorstPartOfDay";
    public static final String NIGHT_WORST_PART_WHO_WITH_RESULT = "whoWithWorstPartOfDay";
    public static final String NIGHT_WORST_PART_DISLIKE_RESULT = "enjoyWorstPart";
    public static final String NIGHT_BEST_PART_TIME_RESULT = "bestPartOfDay";
    public static final String NIGHT_BEST_PART_LOC_RESULT = "locationBestPartOfDay";
    public static final String NIGHT_BEST_PART_WHO_WITH_RESULT = "whoWithBestPartOfDay";
    public static final String NIGHT_BEST_PART_ENJOY_RESULT = "enjoyBestPart";
    /**
     * Numeric steps counted in the daily-reflections section by fillBodyAndMindCheckInResult, and
     * by fillNightCheckInResult for revisions below 12.
     */
    public static final String NIGHT_E4_PROBLEMS_RESULT = "personalTodayPart";
    public static final String NIGHT_E4_DIFFICULTY_RESULT = "difficultStopTodayPart";
    public static final String NIGHT_E4_CONCENTRATE_RESULT = "concentrateTodayPart";
    public static final String NIGHT_E4_THOUGHTS_RESULT = "jumpingTodayPart";
    public static final String NIGHT_E4_FINANCIAL_RESULT = "financialTodayPart";
    public static final String NIGHT_E4_COMPLETE_RESULT = "completeTodayPart";

    /**
     * Coping-choice steps. fillNightCheckInResult counts only the change, solutions, ask-others
     * and support ids from this group.
     */
    public static final String NIGHT_E5_CHANGE_RESULT = "changeThinkingPart";
    public static final String NIGHT_E5_SOLUTIONS_RESULT = "findSolutionPart";
    public static final String NIGHT_E5_ASK_OTHERS_RESULT = "askOthersHelpPart";
    public static final String NIGHT_E5_AVOID_RESULT = "avoidThinkingPart";
    public static final String NIGHT_E5_CANT_STOP_RESULT = "unableStopThinkingPart";
    public static final String NIGHT_E5_SUPPORT_RESULT = "othersEmotionalSupportPart";
    public static final String NIGHT_E5_HIDE_NEGATIVE_RESULT = "hideNegativePart";
    public static final String NIGHT_E5_CONFUSED_RESULT = "feelConfusedPart";

    /**
     * A boolean step followed by a numeric minutes estimate. The estimate is read only when the
     * boolean is true.
     */
    public static final String NIGHT_E6_SPEND_TIME_RESULT = "spendTimeTodayPart";
    public static final String NIGHT_E6_TIME_ESTIMATE_RESULT = "estimateTimeMinutes";

    /**
     * Numeric symptom steps. Any answer of 1 or more switches the symptom message to the negative
     * wording.
     */
    public static final String NIGHT_E7_COUGH_RESULT = "cough";
    public static final String NIGHT_E7_HEADACHES_RESULT = "headaches";
    public static final String NIGHT_E7_ANUSEA_RESULT = "nausea";
    public static final String NIGHT_E7_CHEST_PAIN_RESULT = "chestPain";

    /**
     * Reads TaskSchemaRevision from the activity's most recent client data. Only a Double value is
     * accepted, and intValue truncates it, so 12.0 gives 12. Null client data, a missing key or
     * any other value type gives 0. Revision 0 counts as "oldest" in every version check below.
     */
    public static int getSchemaVersionFromClientData(ScheduledActivity scheduledActivity, Gson gson) {
        Map<String, Object> clientData = BpDataProvider.getMostRecentClientData(scheduledActivity, gson);
        if (clientData != null && clientData.get("TaskSchemaRevision") instanceof Double) {
            return ((Double)clientData.get("TaskSchemaRevision")).intValue();
        } else {
            return 0;
        }
    }


    /**
     * Returns between zero and three results for the given date. A task appears if it has stored
     * answers or at least one blood pressure reading assigned to it. The list always keeps the
     * order Night, Body and Mind, Morning when present. The three blocks below differ only in task
     * id, header image and fill method.
     */
    public static List<BpAppDataManager.CheckInResult> createCheckInResults(
            BpBaselineManager.CuffState previousCuff,
            BpMeasurement unassignedMeasurement,
            WeakReference<Resources> languageResources,
            DateTime dateTime,
            List<ScheduledActivity> scheduledActivityList,
            Gson gson) {

        // The order in which the blocks below add to this list is the order in which the feed
        // receives them.
        List<BpAppDataManager.CheckInResult> results = new ArrayList<>();



        // Night
        BpAppDataManager.CheckInResult nightCheckInResult = new BpAppDataManager.CheckInResult();
        nightCheckInResult.date = dateTime;
        nightCheckInResult.taskId = "Night";
        nightCheckInResult.headerImageRes = org.callatra.research.bp.R.drawable.bp_history_feed_night;
        // The task id string is used both to find the scheduled activity and to match blood
        // pressure readings by time of day. Both uses must keep the same spelling.
        ScheduledActivity nightActivity = BpDataProvider.findActivity(scheduledActivityList, nightCheckInResult.taskId);
        TaskResult nightTaskResult = BpDataProvider.getMostRecentClientDataAsTaskResult(nightActivity, gson);
        // Blood pressure is attached before the branch below. This lets the else-if keep a record
        // that has readings but no survey answers.
        addBloodPressureToCheckIn(scheduledActivityList, gson, nightCheckInResult.taskId, previousCuff, unassignedMeasurement, nightCheckInResult);
        if (nightTaskResult != null) {
            // The schema revision is read again from the same activity, so the fill method uses
            // the revision under which these answers were saved.
            fillNightCheckInResult(languageResources, gson, nightCheckInResult, nightTaskResult, getSchemaVersionFromClientData(nightActivity, gson));
            // Runs after the task-specific fill. For the same heading, such as bp_emotion, its put
            // comes last.
            fillOtherCheckInResults(languageResources, nightCheckInResult, nightTaskResult);
            results.add(nightCheckInResult);
        } else if (nightCheckInResult.bloodPressureStrList != null &&
                !nightCheckInResult.bloodPressureStrList.isEmpty()) {
            results.add(nightCheckInResult);
        }

        // Body and Mind
        BpAppDataManager.CheckInResult bodyAndMindCheckInResult = new BpAppDataManager.CheckInResult();
        // The same steps as the Night block, using the Body and Mind task id and fill method.
        bodyAndMindCheckInResult.date = dateTime;
        bodyAndMindCheckInResult.taskId = "Body and Mind";
        bodyAndMindCheckInResult.headerImageRes = org.callatra.research.bp.R.drawable.bp_history_feed_body_and_mind;
        ScheduledActivity bodyAndMindActivity = BpDataProvider.findActivity(scheduledActivityList, bodyAndMindCheckInResult.taskId);
        TaskResult bodyAndMindTaskResult = BpDataProvider.getMostRecentClientDataAsTaskResult(bodyAndMindActivity, gson);
        addBloodPressureToCheckIn(scheduledActivityList, gson, bodyAndMindCheckInResult.taskId, previousCuff, unassignedMeasurement, bodyAndMindCheckInResult);
        if (bodyAndMindTaskResult != null) {
            // Body and Mind takes no Gson, because its fill method reads no JSON body-map data.
            fillBodyAndMindCheckInResult(languageResources, bodyAndMindCheckInResult, bodyAndMindTaskResult, getSchemaVersionFromClientData(bodyAndMindActivity, gson));
            fillOtherCheckInResults(languageResources, bodyAndMindCheckInResult, bodyAndMindTaskResult);
            results.add(bodyAndMindCheckInResult);
        } else if (bodyAndMindCheckInResult.bloodPressureStrList != null &&
                !bodyAndMindCheckInResult.bloodPressureStrList.isEmpty()) {
            results.add(bodyAndMindCheckInResult);
        }

        // Morning
        BpAppDataManager.CheckInResult morningCheckInResult = new BpAppDataManager.CheckInResult();
        // The same steps as the Night block, using the Morning task id and fill method.
        morningCheckInResult.date = dateTime;
        morningCheckInResult.taskId = "Morning";
        morningCheckInResult.headerImageRes = org.callatra.research.bp.R.drawable.bp_history_feed_morning;
        ScheduledActivity morningActivity = BpDataProvider.findActivity(scheduledActivityList, morningCheckInResult.taskId);
        TaskResult morningTaskResult = BpDataProvider.getMostRecentClientDataAsTaskResult(morningActivity, gson);
        addBloodPressureToCheckIn(scheduledActivityList, gson, morningCheckInResult.taskId, previousCuff, unassignedMeasurement, morningCheckInResult);
        if (morningTaskResult != null) {
            fillMorningCheckInResult(languageResources, gson, morningCheckInResult, morningTaskResult, getSchemaVersionFromClientData(morningActivity, gson));
            fillOtherCheckInResults(languageResources, morningCheckInResult, morningTaskResult);
            results.add(morningCheckInResult);
        } else if (morningCheckInResult.bloodPressureStrList != null &&
                !morningCheckInResult.bloodPressureStrList.isEmpty()) {
            results.add(morningCheckInResult);
        }

        return results;
    }

    /**
     * Fills the Night record's sections in a fixed order: body mapping and E4 reflections
     * (revisions below 12 only), then my day, best part, worst part, thinking choices, time spent,
     * and symptoms. The last four sections all use the bp_daily_reflections heading. The Resources
     * object is taken from the weak reference without a null check.
     */
    public static void fillNightCheckInResult(WeakReference<Resources> languageResources,
                                              Gson gson,
                                              BpAppDataManager.CheckInResult checkInResult,
                                              TaskResult taskResult,
                                              int taskSchemaVersion) {
        Resources resources = languageResources.get();

        // A revision of 11 or lower, including 0 when no revision is stored, produces the body-map
        // and E4 sections. Revision 12 and later skip them.
        if (taskSchemaVersion < 12) {
            // Body mapping
            List<String> bodyMappingList = new ArrayList<String>();
            BpAppDataManager.BodyMapData bodyMapData = BpAppDataManager.BodyMapData.fromJson(StepResultHelper.findStringResult(taskResult, "bodyMapFrontBodyMap"), gson);
            // Maps the whole-number cluster average to a level: 3 or more is high, 2 is medium,
            // and 1 (any value from .01 up) is low. An average of 0, from no touches or no map,
            // adds nothing.
            double average = averageBodyMapActiviation(bodyMapData);
            if (average >= 3) {
                bodyMappingList.add(String.format(resources.getString(org.callatra.research.bp.R.string.bp_body_mapping_feed_front_ACTIVATION), resources.getString(org.callatra.research.bp.R.string.bp_high)));
            }
            else  if (average >= 2) {
                bodyMappingList.add(String.format(resources.getString(org.callatra.research.bp.R.string.bp_body_mapping_feed_front_ACTIVATION), resources.getString(org.callatra.research.bp.R.string.bp_medium)));
            }
            else if (average >= .01) {
                bodyMappingList.add(String.format(resources.getString(org.callatra.research.bp.R.string.bp_body_mapping_feed_front_ACTIVATION), resources.getString(org.callatra.research.bp.R.string.bp_low)));
            }
            // The back map is scored the same way into the same list, so the front and back each
            // add at most one line.
            BpAppDataManager.BodyMapData backMapData = BpAppDataManager.BodyMapData.fromJson(StepResultHelper.findStringResult(taskResult, "bodyMapBackBodyMap"), gson);
            average = averageBodyMapActiviation(backMapData);
            if (average >= 3.0) {
                bodyMappingList.add(String.format(resources.getString(org.callatra.research.bp.R.string.bp_body_mapping_feed_back_ACTIVATION), resources.getString(org.callatra.research.bp.R.string.bp_high)));
            }
            else  if (average >= 2) {
                bodyMappingList.add(String.format(resources.getString(org.callatra.research.bp.R.string.bp_body_mapping_feed_back_ACTIVATION), resources.getString(org.callatra.research.bp.R.string.bp_medium)));
            }
            else if (average >= .01) {
                bodyMappingList.add(String.format(resources.getString(org.callatra.research.bp.R.string.bp_body_mapping_feed_back_ACTIVATION), resources.getString(org.callatra.research.bp.R.string.bp_low)));
            }
            if (!bodyMappingList.isEmpty()) {
                String key = resources.getString(org.callatra.research.bp.R.string.bp_body_mapping);
                // The ",\n" join puts the front and back lines on separate lines, unlike the ", "
                // joins elsewhere.
                String value = TextUtils.join(",\n", bodyMappingList);
                checkInResult.resultGroupMap.put(key, value);
            }

            // Daily reflections
            String dailyReflectStepIdentifiers[] = {
                    NIGHT_E4_PROBLEMS_RESULT,
                    NIGHT_E4_DIFFICULTY_RESULT,
                    NIGHT_E4_CONCENTRATE_RESULT,
                    NIGHT_E4_THOUGHTS_RESULT,
                    NIGHT_E4_FINANCIAL_RESULT,
                    NIGHT_E4_COMPLETE_RESULT
            };

            // hasDailyReflect becomes true as soon as any one step has an answer, even 0. The
            // count includes only answers of 1 or more. For example, answers 1, 0, 1 with three
            // missing give "has" true and a count of 2, so a day answered all-zero still shows a
            // count of 0.
            boolean hasDailyReflect = false;
            int dailyReflectYesCount = 0;
            for (String identifier : dailyReflectStepIdentifiers) {
                Number number = StepResultHelper.findNumberResult(identifier, taskResult);
                if (number != null) {
                    if (number.intValue() >= 1) {
                        hasDailyReflect = true;
                        dailyReflectYesCount++;
                    } else {
                        hasDailyReflect = true;
                    }
                }
            }

            if (hasDailyReflect) {
                String key = resources.getString(org.callatra.research.bp.R.string.bp_daily_reflections);
                // The localized template receives the count through String.format with the default
                // locale.
                String value = String.format(resources.getString(org.callatra.research.bp.R.string.bp_evening_4_msg_NUMBER), dailyReflectYesCount);
                checkInResult.resultGroupMap.put(key, value);
            }
        }

        // My day data
        List<String> myDayList = new ArrayList<>();
        // A HashMap gives no defined iteration order, so the joined my-day messages may not follow
        // the order in which they were put.
        Map<String, String> myDayReplyCommentMap = new HashMap<>();

        myDayReplyCommentMap.put(NIGHT_OVERWHELMING_RESULT_ID, resources.getString(org.callatra.research.bp.R.string.bp_overwhelming_msg));
        myDayReplyCommentMap.put(NIGHT_UNCERTAINTY_RESULT_ID, resources.getString(org.callatra.research.bp.R.string.bp_uncertain_msg));
        myDayReplyCommentMap.put(NIGHT_STRESSFUL_RESULT_ID, resources.getString(org.callatra.research.bp.R.string.bp_stressful_msg));
        myDayReplyCommentMap.put(NIGHT_MANAGED_RESULT_ID, resources.getString(org.callatra.research.bp.R.string.bp_poorly_managed_msg));
        myDayReplyCommentMap.put(NIGHT_EXERTED_EFFORT_RESULT_ID, resources.getString(org.callatra.research.bp.R.string.bp_exerted_msg));
        myDayReplyCommentMap.put(NIGHT_ABILITY_TO_PERF_RESULT_ID, resources.getString(org.callatra.research.bp.R.string.bp_abilities_msg));
        myDayReplyCommentMap.put(NIGHT_IMPORT_TO_PERF_RESULT_ID, resources.getString(org.callatra.research.bp.R.string.bp_important_msg));
        myDayReplyCommentMap.put(NIGHT_REGRETS_RESULT_ID, resources.getString(org.callatra.research.bp.R.string.bp_no_regrets_msg));

        for (String key : myDayReplyCommentMap.keySet()) {
            Number myDayAnswer = StepResultHelper.findNumberResult(key, taskResult);
            if (myDayAnswer != null) {
                // Only answers of 5 or more add a message. An answer of 6 adds the message for its
                // step, while 4 or a missing answer adds nothing.
                if (myDayAnswer.intValue() >= 5) {
                    myDayList.add(myDayReplyCommentMap.get(key));
                }
            }
        }

        if (!myDayList.isEmpty()) {
            // This uses its own bp_my_day key, separate from the reflection sections in this
            // method.
            String key = resources.getString(org.callatra.research.bp.R.string.bp_my_day);
            String value = TextUtils.join(", ", myDayList);
            checkInResult.resultGroupMap.put(key, value);
        }

        // Best part of the day
        List<String> bestPartList = new ArrayList<>();
        String bestPartOfDayTimeResult = StepResultHelper.findStringResult(taskResult, NIGHT_BEST_PART_TIME_RESULT);
        if (bestPartOfDayTimeResult != null) {
            // The time answer is appended lowercased after the localized prefix, separated by a
            // single space.
            String replyStr = resources.getString(org.callatra.research.bp.R.string.bp_best_time_msg) + " " + bestPartOfDayTimeResult.toLowerCase();
            bestPartList.add(replyStr);
        }

        String bestPartOfDayLocResult = StepResultHelper.findStringResult(taskResult, NIGHT_BEST_PART_LOC_RESULT);
        // The location is compared case-insensitively, so "Other" or "OTHER" is dropped and does
        // not appear in the feed.
        if (bestPartOfDayLocResult != null && !bestPartOfDayLocResult.toLowerCase().equals("other")) {
            String replyStr = resources.getString(org.callatra.research.bp.R.string.bp_best_loc_msg) + " " + bestPartOfDayLocResult.toLowerCase();
            bestPartList.add(replyStr);
        }

        String bestPartOfDayWhoWithr = StepResultHelper.findStringResult(taskResult, NIGHT_BEST_PART_WHO_WITH_RESULT);
        if (bestPartOfDayWhoWithr != null) {
            String replyStr;
            // Only the exact string "Alone" skips the "with" template and is shown lowercased. Any
            // other answer, such as "Friends", goes through bp_with_who.
            if (bestPartOfDayWhoWithr.equals("Alone")) {
                replyStr = bestPartOfDayWhoWithr.toLowerCase();
            } else {
                // Both the template and the answer are lowercased, and the result is formatted
                // with Locale.US.
                String withFormat = String.format(Locale.US, resources.getString(org.callatra.research.bp.R.string.bp_with_who).toLowerCase() ,bestPartOfDayWhoWithr.toLowerCase());
                replyStr = withFormat;
            }
            bestPartList.add(replyStr);
        }

        if (!bestPartList.isEmpty()) {
            String key = resources.getString(org.callatra.research.bp.R.string.bp_best_part_of_day);
            String value = TextUtils.join(", ", bestPartList);
            checkInResult.resultGroupMap.put(key, value);
        }

        // Worst part of the day
        List<String> worstPartList = new ArrayList<>();
        String worstPartOfDayTimeResult = StepResultHelper.findStringResult(taskResult, NIGHT_WORST_PART_TIME_RESULT);
        if (worstPartOfDayTimeResult != null) {
            String replyStr = resources.getString(org.callatra.research.bp.R.string.bp_worst_time_msg) + " " + worstPartOfDayTimeResult.toLowerCase();
            worstPartList.add(replyStr);
        }

        String worstPartOfDayLocResult = StepResultHelper.findStringResult(taskResult, NIGHT_WORST_PART_LOC_RESULT);
        if (worstPartOfDayLocResult != null && !worstPartOfDayLocResult.toLowerCase().equals("other")) {
            // Unlike the best-part section, the worst-part location is appended without
            // lowercasing.
            String replyStr = resources.getString(org.callatra.research.bp.R.string.bp_worst_loc_msg) + " " + worstPartOfDayLocResult;
            worstPartList.add(replyStr);
        }

        String worstPartOfDayWhoWithr = StepResultHelper.findStringResult(taskResult, NIGHT_WORST_PART_WHO_WITH_RESULT);
        if (worstPartOfDayWhoWithr != null) {
            String replyStr;
            if (worstPartOfDayWhoWithr.equals("Alone")) {
                // In the worst-part section, "Alone" and the "with" answer keep their original
                // case, while the template is still lowercased.
                replyStr = worstPartOfDayWhoWithr;
            } else {
                String withFormat = String.format(Locale.US, resources.getString(org.callatra.research.bp.R.string.bp_with_who).toLowerCase() , worstPartOfDayWhoWithr);
                replyStr = withFormat;
            }
            worstPartList.add(replyStr);
        }

        if (!worstPartList.isEmpty()) {
            String key = resources.getString(org.callatra.research.bp.R.string.bp_worst_part_of_day);
            String value = TextUtils.join(", ", worstPartList);
            checkInResult.resultGroupMap.put(key, value);
        }

        // Thinking choices
        String thinkingStepIdentifiers[] = {
                NIGHT_E5_CHANGE_RESULT,
                NIGHT_E5_SOLUTIONS_RESULT,
                NIGHT_E5_ASK_OTHERS_RESULT,
                NIGHT_E5_SUPPORT_RESULT
        };

        // Uses the same "answered at all" versus "1 or more" counting as the E4 loop, applied to
        // four steps.
        boolean hasThinkingChoice = false;
        int thinkingChoiceCount = 0;
        for (String identifier : thinkingStepIdentifiers) {
            Number number = StepResultHelper.findNumberResult(identifier, taskResult);
            if (number != null) {
                if (number.intValue() >= 1) {
                    hasThinkingChoice = true;
                    thinkingChoiceCount++;
                } else {
                    hasThinkingChoice = true;
                }
            }
        }

        if (hasThinkingChoice) {
            // This is the same bp_daily_reflections heading used by the E4 block above, and the
            // time-spent and symptom sections below use it again.
            String key = resources.getString(org.callatra.research.bp.R.string.bp_daily_reflections);
            String value = String.format(resources.getString(org.callatra.research.bp.R.string.bp_evening_5_msg_NUMBER), thinkingChoiceCount);
            checkInResult.resultGroupMap.put(key, value);
        }

        // Spend time on getting better
        String selectedSpendTime = null;
        // A false answer always yields the no-time text. A true answer yields a phrase only if a
        // minutes estimate exists, so true with no estimate leaves this section out.
        Boolean spendTimeForGettingBetter = StepResultHelper.findBooleanResult(NIGHT_E6_SPEND_TIME_RESULT, taskResult);
        if (spendTimeForGettingBetter != null) {
            if (spendTimeForGettingBetter == false) {
                selectedSpendTime = resources.getString(org.callatra.research.bp.R.string.bp_no_time);
            } else {
                Number estimatedMinutes = StepResultHelper.findNumberResult(NIGHT_E6_TIME_ESTIMATE_RESULT, taskResult);
                if (estimatedMinutes != null) {
                    // The estimate is truncated by intValue, so 22.7 minutes is shown as 22.
                    selectedSpendTime = String.format(resources.getString(org.callatra.research.bp.R.string.bp_minutes_NUMBER), estimatedMinutes.intValue());
                }
            }
        }

        if (selectedSpendTime != null) {
            String key = resources.getString(org.callatra.research.bp.R.string.bp_daily_reflections);
            String value = String.format(resources.getString(org.callatra.research.bp.R.string.bp_evening_6_msg_STR), selectedSpendTime);
            checkInResult.resultGroupMap.put(key, value);
        }

        // Negative symptoms
        String negSymptomsStepIdentifiers[] = {
                NIGHT_E7_HEADACHES_RESULT,
                NIGHT_E7_COUGH_RESULT,
                NIGHT_E7_ANUSEA_RESULT,
                NIGHT_E7_CHEST_PAIN_RESULT
        };

        // As in the other count loops, any answered symptom step, even 0, makes the section
        // appear.
        boolean hasSymptoms = false;
        int symptomCount = 0;
        for (String identifier : negSymptomsStepIdentifiers) {
            Number number = StepResultHelper.findNumberResult(identifier, taskResult);
            if (number != null) {
                if (number.intValue() >= 1) {
                    hasSymptoms = true;
                    symptomCount++;
                } else {
                    hasSymptoms = true;
                }
            }
        }

        if (hasSymptoms) {
            String key = resources.getString(org.callatra.research.bp.R.string.bp_daily_reflections);
            String value;
            // The count only selects between two fixed messages and is never shown. For example,
            // headaches 0 and cough 2 select the negative message.
            if (symptomCount > 0) {
                value = resources.getString(org.callatra.research.bp.R.string.bp_evening_7_neg_msg);
            }
            else {
                value = resources.getString(org.callatra.research.bp.R.string.bp_evening_7_no_neg_msg);
            }
            checkInResult.resultGroupMap.put(key, value);
        }
    }

    /**
     * Writes the E4 reflection count under bp_daily_reflections for every schema revision. It then
     * builds the my-day section from feeling-grid pairs followed by five single-answer phrases.
     */
    public static void fillBodyAndMindCheckInResult(WeakReference<Resources> languageResources,
                                              BpAppDataManager.CheckInResult checkInResult,
                                              TaskResult taskResult,
                                              int taskSchemaVersion) {
        // Daily reflections
        Resources resources = languageResources.get();

        // The same E4 identifiers and counting rule as the pre-12 Night section.
        String dailyReflectStepIdentifiers[] = {
                BpFeedDataHelper.NIGHT_E4_PROBLEMS_RESULT,
                BpFeedDataHelper.NIGHT_E4_DIFFICULTY_RESULT,
                BpFeedDataHelper.NIGHT_E4_CONCENTRATE_RESULT,
                BpFeedDataHelper.NIGHT_E4_THOUGHTS_RESULT,
                BpFeedDataHelper.NIGHT_E4_FINANCIAL_RESULT,
                BpFeedDataHelper.NIGHT_E4_COMPLETE_RESULT
        };

        boolean hasDailyReflect = false;
        int dailyReflectYesCount = 0;
        for (String identifier : dailyReflectStepIdentifiers) {
            Number number = StepResultHelper.findNumberResult(identifier, taskResult);
            if (number != null) {
                if (number.intValue() >= 1) {
                    hasDailyReflect = true;
                    dailyReflectYesCount++;
                } else {
                    hasDailyReflect = true;
                }
            }
        }

        if (hasDailyReflect) {
            String key = resources.getString(org.callatra.research.bp.R.string.bp_daily_reflections);
            String value = String.format(resources.getString(org.callatra.research.bp.R.string.bp_evening_4_msg_NUMBER), dailyReflectYesCount);
            checkInResult.resultGroupMap.put(key, value);
        }

        // My day data

        List<String> myDayList = new ArrayList<>();
        // Below revision 11, feelingGrid is a single string. A pair is shown only when both it and
        // its follow-up have an answer.
        if (taskSchemaVersion < 11) {
            String feelingReplyStr = StepResultHelper.findStringResult(taskResult, BpFeedDataHelper.BODY_AND_MIND_FEELING_RESULT_ID);
            String feelingSeverityReplyStr = StepResultHelper.findStringResult(taskResult, BpFeedDataHelper.BODY_AND_MIND_FEELING_SEVERITY_RESULT_ID);
            if (feelingReplyStr != null && feelingSeverityReplyStr != null) {
                // A feeling "X" with follow-up "Y" is shown as "X (Y)", formatted with Locale.US.
                myDayList.add(String.format(Locale.US, "%s (%s)", feelingReplyStr, feelingSeverityReplyStr));
            }
        } else {
            StepResult feelingGridStepResult = StepResultHelper.findStepResult(taskResult, BpFeedDataHelper.BODY_AND_MIND_FEELING_RESULT_ID);
            // The instanceof check guards the unchecked cast below. A result of any other type
            // adds no feeling entries.
            if (feelingGridStepResult != null && feelingGridStepResult.getResult() instanceof List) {
                List<String> answers = (List<String>) feelingGridStepResult.getResult();
                if (answers != null) {
                    // Maps each grid cell to the identifier of the step that asked about that
                    // cell. The follow-up answer is then read from that step in the same task
                    // result.
                    Map<String, String> followupMap = BpFeelingGridStepLayout.getFollowUpStepMap();
                    for (int i = 0; i < answers.size(); i++) {
                        // for each chosen cell, look up the answer of its follow-up step
                        String item = answers.get(i);
                        String followUpAnswer = StepResultHelper.findStringResult(taskResult, followupMap.get(item));

                        // A cell is listed only when its follow-up was answered, so cells without
                        // a follow-up answer are skipped silently.
                        if (item != null && followUpAnswer != null) {
                            myDayList.add(String.format(Locale.US, "%s (%s)", item, followUpAnswer));
                        }
                    }
                }
            }
        }

        String concReplyStr = StepResultHelper.findStringResult(taskResult, BpFeedDataHelper.BODY_AND_MIND_CONCENTRATION_RESULT_ID);
        if (concReplyStr != null) {
            // Each localized template takes the raw answer string unchanged, formatted with
            // Locale.US.
            myDayList.add(String.format(Locale.US, languageResources.get().getString(org.callatra.research.bp.R.string.bp_concentration), concReplyStr));
        }

        String enjoyReplyStr = StepResultHelper.findStringResult(taskResult, BpFeedDataHelper.BODY_AND_MIND_ENJOYING_RESULT_ID);
        if (enjoyReplyStr != null) {
            myDayList.add(String.format(Locale.US, languageResources.get().getString(org.callatra.research.bp.R.string.bp_enjoying), enjoyReplyStr));
        }

        String somewhereElseReplyStr = StepResultHelper.findStringResult(taskResult, BpFeedDataHelper.BODY_AND_MIND_SOMEWHERE_ELSE_RESULT_ID);
        if (somewhereElseReplyStr != null) {
            myDayList.add(String.format(Locale.US, languageResources.get().getString(org.callatra.research.bp.R.string.bp_somewhere_else), somewhereElseReplyStr));
        }

        String overwhelmedReplyStr = StepResultHelper.findStringResult(taskResult, BpFeedDataHelper.BODY_AND_MIND_OVERWHELMED_RESULT_ID);
        if (overwhelmedReplyStr != null) {
            myDayList.add(String.format(Locale.US, languageResources.get().getString(org.callatra.research.bp.R.string.bp_overwhelmed), overwhelmedReplyStr));
        }

        String unpredictableReplyStr = StepResultHelper.findStringResult(taskResult, BpFeedDataHelper.BODY_AND_MIND_UNPREDICTABLE_RESULT_ID);
        if (unpredictableReplyStr != null) {
            myDayList.add(String.format(Locale.US, languageResources.get().getString(org.callatra.research.bp.R.string.bp_unpredictable), unpredictableReplyStr));
        }


        // All feeling pairs come before the five single-answer phrases, and everything is joined
        // with ", " under bp_my_day.
        if (! myDayList.isEmpty()) {
            String key = languageResources.get().getString(org.callatra.research.bp.R.string.bp_my_day);
            String value = TextUtils.join(", ", myDayList);
            checkInResult.resultGroupMap.put(key, value);
        }
    }

    /**
     * Unlike the other fill methods, this one returns early without writing anything if the
     * Resources object has been released. After that it fills body mapping (revision 8 and later),
     * last night, legacy emotions (below 8) and the day-ahead section, in that order.
     */
    public static void fillMorningCheckInResult(WeakReference<Resources> languageResources,
                                                Gson gson,
                                                BpAppDataManager.CheckInResult checkInResult,
                                                TaskResult taskResult,
                                                int taskSchemaVersion) {
        if (languageResources.get() == null) {
            return;
        }

        Resources resources = languageResources.get();

        // The "00" is literal text, so only the hour and AM/PM marker come from the date. For
        // example, 23:45 is shown as "11:00 PM". The AM/PM text follows the default locale.
        SimpleDateFormat displayFormatter = new SimpleDateFormat("hh:00 a");

        // Body mapping
        if (taskSchemaVersion >= 8) {
            // The same body-map scoring as the Night method, but applied here to revision 8 and
            // later.
            List<String> bodyMappingList = new ArrayList<String>();
            BpAppDataManager.BodyMapData bodyMapData = BpAppDataManager.BodyMapData.fromJson(StepResultHelper.findStringResult(taskResult, "bodyMapFrontBodyMap"), gson);
            double average = averageBodyMapActiviation(bodyMapData);
            if (average >= 3) {
                bodyMappingList.add(String.format(resources.getString(org.callatra.research.bp.R.string.bp_body_mapping_feed_front_ACTIVATION), resources.getString(org.callatra.research.bp.R.string.bp_high)));
            }
            else  if (average >= 2) {
                bodyMappingList.add(String.format(resources.getString(org.callatra.research.bp.R.string.bp_body_mapping_feed_front_ACTIVATION), resources.getString(org.callatra.research.bp.R.string.bp_medium)));
            }
            else if (average >= .01) {
                bodyMappingList.add(String.format(resources.getString(org.callatra.research.bp.R.string.bp_body_mapping_feed_front_ACTIVATION), resources.getString(org.callatra.research.bp.R.string.bp_low)));
            }
            BpAppDataManager.BodyMapData backMapData = BpAppDataManager.BodyMapData.fromJson(StepResultHelper.findStringResult(taskResult, "bodyMapBackBodyMap"), gson);
            average = averageBodyMapActiviation(backMapData);
            if (average >= 3.0) {
                bodyMappingList.add(String.format(resources.getString(org.callatra.research.bp.R.string.bp_body_mapping_feed_back_ACTIVATION), resources.getString(org.callatra.research.bp.R.string.bp_high)));
            }
            else  if (average >= 2) {
                bodyMappingList.add(String.format(resources.getString(org.callatra.research.bp.R.string.bp_body_mapping_feed_back_ACTIVATION), resources.getString(org.callatra.research.bp.R.string.bp_medium)));
            }
            else if (average >= .01) {
                bodyMappingList.add(String.format(resources.getString(org.callatra.research.bp.R.string.bp_body_mapping_feed_back_ACTIVATION), resources.getString(org.callatra.research.bp.R.string.bp_low)));
            }
            if (!bodyMappingList.isEmpty()) {
                String key = resources.getString(org.callatra.research.bp.R.string.bp_body_mapping);
                String value = TextUtils.join(",\n", bodyMappingList);
                checkInResult.resultGroupMap.put(key, value);
            }
        }

        // Last night
        List<String> lastNightList = new ArrayList<>();

        Number sleepMinutes = StepResultHelper.findNumberResult(SLEEP_MINUTES_RESULT_ID, taskResult);

        if (sleepMinutes != null) {
            // Minutes are truncated to an int before being turned into a string. For example, 14.9
            // becomes "14".
            lastNightList.add(String.format(Locale.US, languageResources.get().getString(org.callatra.research.bp.R.string.bp_after_min), String.valueOf(sleepMinutes.intValue())));
        }

        String feelAsleepTimeStr = StepResultHelper.findStringResult(taskResult, SLEEP_TIME_RESULT_ID);
        if (feelAsleepTimeStr != null) {
            Date feelAsleepDate;
            try {
                // If the stored time does not match FormatHelper.DEFAULT_FORMAT, a warning is
                // logged and only that phrase is left out. The other last-night phrases are still
                // added.
                feelAsleepDate = FormatHelper.DEFAULT_FORMAT.parse(feelAsleepTimeStr);
                lastNightList.add(String.format(Locale.US, languageResources.get().getString(org.callatra.research.bp.R.string.bp_fell_asleep_at),  displayFormatter.format(feelAsleepDate)));
            } catch (ParseException e) {
                Log.w(LOG_TAG, "Error parsing feel asleep time result");
            }
        }

        String sleepQualityStr = StepResultHelper.findStringResult(taskResult, SLEEP_QUALITY_RESULT_ID);
        if (sleepQualityStr != null) {
            // Only the first letter is uppercased. For example, "good" becomes "Good".
            lastNightList.add(String.format(Locale.US, languageResources.get().getString(org.callatra.research.bp.R.string.bp_sleep_quality), capitalized(sleepQualityStr)));
        }

        String wakeUpTimeStr = StepResultHelper.findStringResult(taskResult, WAKE_TIME_RESULT_ID);
        if (wakeUpTimeStr != null) {
            Date wakeUpDate = null;
            try {
                wakeUpDate = FormatHelper.DEFAULT_FORMAT.parse(wakeUpTimeStr);
                lastNightList.add(String.format(Locale.US, languageResources.get().getString(org.callatra.research.bp.R.string.bp_woke_up_at), displayFormatter.format(wakeUpDate)));
            } catch (ParseException e) {
                Log.w(LOG_TAG, "Error parsing woke up time result");
            }

        }

        String sexLastNight = StepResultHelper.findStringResult(taskResult, SLEEP_HAD_SEX_RESULT_ID);
        if (sexLastNight != null) {
            // These are exact, case-sensitive matches. Any answer other than "Yes" or "No" adds no
            // phrase.
            if (sexLastNight.equals(SLEEP_HAD_SEX_YES_RESULT)) {
                lastNightList.add(languageResources.get().getString(org.callatra.research.bp.R.string.bp_had_sex));
            }

            if (sexLastNight.equals(SLEEP_HAD_SEX_NO_RESULT)) {
                lastNightList.add(languageResources.get().getString(org.callatra.research.bp.R.string.bp_no_sex));
            }
        }

        if (!lastNightList.isEmpty()) {
            String key = languageResources.get().getString(org.callatra.research.bp.R.string.bp_last_night);
            String value = TextUtils.join(", ", lastNightList);
            checkInResult.resultGroupMap.put(key, value);
        }

        // Emotions
        if (taskSchemaVersion < 8) {
            // Legacy emotion step ids are read only below revision 8. fillOtherCheckInResults,
            // which runs after this method, puts under the same bp_emotion heading whenever any
            // stressNo answer exists.
            List<String> emotionList = new ArrayList<>();
            String stressfulReplyStr = StepResultHelper.findStringResult(taskResult, LEGACY_EMOTION_STRESS_RESULT_ID);
            if (stressfulReplyStr != null) {
                emotionList.add(String.format(Locale.US, languageResources.get().getString(org.callatra.research.bp.R.string.bp_emotion_stressed), stressfulReplyStr));
            }

            String inControlReplyStr = StepResultHelper.findStringResult(taskResult, LEGACY_EMOTION_IN_CONTROL_RESULT_ID);
            if (inControlReplyStr != null) {
                emotionList.add(String.format(Locale.US, languageResources.get().getString(org.callatra.research.bp.R.string.bp_emotion_in_control), inControlReplyStr));
            }

            String joyReplyStr = StepResultHelper.findStringResult(taskResult, LEGACY_EMOTION_JOY_RESULT_ID);
            if (joyReplyStr != null) {
                emotionList.add(String.format(Locale.US, languageResources.get().getString(org.callatra.research.bp.R.string.bp_emotion_joy), joyReplyStr));
            }
            if (!emotionList.isEmpty()) {
                String key = languageResources.get().getString(org.callatra.research.bp.R.string.bp_emotion);
                String value = TextUtils.join(", ", emotionList);
                checkInResult.resultGroupMap.put(key, value);
            }
        }

        // Morning day looking forward
        List<String> dayList = new ArrayList<>();
        // Day-ahead answers are shown raw in their localized templates, joined under
        // bp_morning_day.
        String lookingForwardReplyStr = StepResultHelper.findStringResult(taskResult, DAY_LOOKING_FORWARD_RESULT_ID);
        if (lookingForwardReplyStr != null) {
            dayList.add(String.format(Locale.US, languageResources.get().getString(org.callatra.research.bp.R.string.bp_day_looking_forward), lookingForwardReplyStr));
        }

        String worriedReplyStr = StepResultHelper.findStringResult(taskResult, DAY_WORRIED_RESULT_ID);
        if (worriedReplyStr != null) {
            dayList.add(String.format(Locale.US, languageResources.get().getString(org.callatra.research.bp.R.string.bp_day_worried), worriedReplyStr));
        }

        String predictableReplyStr = StepResultHelper.findStringResult(taskResult, DAY_PREDICTABLE_RESULT_ID);
        if (predictableReplyStr != null) {
            dayList.add(String.format(Locale.US, languageResources.get().getString(org.callatra.research.bp.R.string.bp_day_predictable), predictableReplyStr));
        }

        if (!dayList.isEmpty()) {
            String key = languageResources.get().getString(org.callatra.research.bp.R.string.bp_morning_day);
            String value = TextUtils.join(", ", dayList);
            checkInResult.resultGroupMap.put(key, value);
        }
    }

    /**
     * Adds the company, exercise and stressNo emotion sections. These steps may appear in any of
     * the three tasks, which is why createCheckInResults runs this after every task-specific fill.
     */
    public static void fillOtherCheckInResults(WeakReference<Resources> languageResources, BpAppDataManager.CheckInResult checkInResult, TaskResult taskResult) {
        // Other
        List<String> otherList = new ArrayList<>();

        // The same whoAreYouWith id is read both as a single string and as a string list, so
        // either stored form produces a phrase.
        String withWhoReplyStr = StepResultHelper.findStringResult(taskResult, OTHER_WITH_RESULT_ID);
        if (withWhoReplyStr != null) {
            otherList.add(String.format(Locale.US, languageResources.get().getString(org.callatra.research.bp.R.string.bp_with_who), withWhoReplyStr.toLowerCase()));
        }

        List<String> selections = BpStepResultHelper.findStringListResult(OTHER_WITH_RESULT_ID, taskResult);
        if (selections != null && !selections.isEmpty()) {
            // The selections are joined and then lowercased together. For example, ["Friends", "My
            // children"] becomes "friends, my children".
            String selectionReplyStr = TextUtils.join(", ", selections).toLowerCase();
            otherList.add(String.format(Locale.US, languageResources.get().getString(org.callatra.research.bp.R.string.bp_with_who), selectionReplyStr));
        }

        // A missing exercise answer adds nothing. True and false each add their own fixed text.
        Boolean exercisedResultStr = StepResultHelper.findBooleanResult(OTHER_EXERCISED_RESULT_ID, taskResult);
        if (exercisedResultStr != null) {
            if (exercisedResultStr) {
                otherList.add(languageResources.get().getString(org.callatra.research.bp.R.string.bp_have_exercised));
            } else {
                otherList.add(languageResources.get().getString(org.callatra.research.bp.R.string.bp_havent_exercised));
            }
        }

        if (!otherList.isEmpty()) {
            String key = languageResources.get().getString(org.callatra.research.bp.R.string.bp_other);
            String value = TextUtils.join(", ", otherList);
            checkInResult.resultGroupMap.put(key, value);
        }

        // Emotions
        List<String> emotionList = new ArrayList<>();
        // These are the current emotion ids, read for every task regardless of schema revision.
        String stressfulReplyStr = StepResultHelper.findStringResult(taskResult, EMOTION_STRESS_RESULT_ID);
        if (stressfulReplyStr != null) {
            emotionList.add(String.format(Locale.US, languageResources.get().getString(org.callatra.research.bp.R.string.bp_emotion_stressed), stressfulReplyStr));
        }

        String inControlReplyStr = StepResultHelper.findStringResult(taskResult, EMOTION_IN_CONTROL_RESULT_ID);
        if (inControlReplyStr != null) {
            emotionList.add(String.format(Locale.US, languageResources.get().getString(org.callatra.research.bp.R.string.bp_emotion_in_control), inControlReplyStr));
        }

        String joyReplyStr = StepResultHelper.findStringResult(taskResult, EMOTION_JOY_RESULT_ID);
        if (joyReplyStr != null) {
            emotionList.add(String.format(Locale.US, languageResources.get().getString(org.callatra.research.bp.R.string.bp_emotion_joy), joyReplyStr));
        }
        if (!emotionList.isEmpty()) {
            String key = languageResources.get().getString(org.callatra.research.bp.R.string.bp_emotion);
            String value = TextUtils.join(", ", emotionList);
            checkInResult.resultGroupMap.put(key, value);
        }
    }

    /**
     * Upper-cases only the first character and leaves the rest unchanged, and null passes through
     * as null. A single-character word is uppercased whole.
     */
    private static String capitalized(String word) {
        if (word == null) {
            return null;
        } else if (word.length() == 1) {
            return word.toUpperCase();
        } else {
            return word.substring(0, 1).toUpperCase() + word.substring(1);
        }
    }

    /**
     * Appends to the record the display string of each blood pressure reading whose time of day
     * maps to taskId. The "Blood Pressure" activity's client data is rescanned in full on every
     * call, once for each of the three tasks.
     */
    public static void addBloodPressureToCheckIn(
            List<ScheduledActivity> scheduledActivityList, 
            Gson gson,
            String taskId,
            BpBaselineManager.CuffState previousCuff,
            BpMeasurement unassignedMeasurement,
            BpAppDataManager.CheckInResult checkInResult) {

        List<BpMeasurement> bloodPressureList = new ArrayList<>();

        ScheduledActivity schedual = BpDataProvider.findActivity(scheduledActivityList, "Blood Pressure");
        // Each client-data entry is turned into its own task result, so one activity can
        // contribute several readings.
        List<Map<String, Object>> clientDataList = BpDataProvider.getClientData(schedual, gson);

        for (Map<String, Object> clientData : clientDataList) {
            TaskResult taskResult = BpDataProvider.getClientDataAsTaskResult(schedual, clientData);
            if (taskResult != null) {
                BpMeasurement measurement = BpMeasurement.createFrom(taskResult);
                if (measurement != null) {
                    // Calendar.getInstance uses the device's default time zone. A reading's task
                    // is therefore decided by its local hour and minute.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(measurement.measurementTime);
                    String measurementTaskId = BpCheckInManager.getCheckInTaskIdForTimeOfDay(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
                    // A reading is kept only when the time-of-day mapping returns exactly this
                    // task id.
                    if (taskId.equals(measurementTaskId)) {
                        bloodPressureList.add(measurement);
                    }
                } else {
                    // Entries from which no measurement can be built are logged at debug level and
                    // skipped, and processing continues.
                    Log.d(LOG_TAG, "Ignoring ill-formatted measurement data " + taskResult.toString());
                }
            }
        }

        for (BpMeasurement measurement : bloodPressureList) {
            // The display string takes previousCuff and unassignedMeasurement along with the
            // reading. Every reading in the list is formatted against the same two values.
            String str = BpBaselineManager.createBloodPressureDisplayString(previousCuff, unassignedMeasurement, measurement);
            // All spaces are removed. For example, "120 / 80" becomes "120/80".
            str = str.replace(" ", "");
            checkInResult.bloodPressureStrList.add(str);
        }

    }

    /**
     * Groups touches into areas and returns the average number of touches per area. The division
     * is between two ints, so the result is always a whole number, widened to double. For example,
     * touches at (0,0), (50,0) and (300,0) form one area of 2 and one of 1, and 3 / 2 gives 1.0.
     */
    public static double averageBodyMapActiviation (BpAppDataManager.BodyMapData bodyMapData) {
        Map<BpAppDataManager.BodyMapData.BodyMapTouch, Integer> map = new HashMap<>();
        int amountToDevide = 0;
        if (bodyMapData != null && bodyMapData.touchList != null) {
            // group touches lying within 100 units of an already counted touch
            for (BpAppDataManager.BodyMapData.BodyMapTouch touch : bodyMapData.touchList) {
                boolean foundTouchArea = false;
                for (BpAppDataManager.BodyMapData.BodyMapTouch mappedTouch : map.keySet()) {
                    double dx = touch.x - mappedTouch.x;
                    double dy = touch.y - mappedTouch.y;
                    double distance = Math.sqrt(dx * dx + dy * dy);
                    if (distance < 100) {
                        // Replacing the value of a key that is already present does not add a key,
                        // so the keySet loop around it keeps running.
                        map.put(mappedTouch, map.get(mappedTouch) + 1);
                        foundTouchArea = true;
                    }
                }
                if (!foundTouchArea) {
                    // A touch that lies near no existing area starts a new area with a count of 1
                    // and becomes that area's reference point.
                    map.put(touch, 1);
                }
            }
            for (Integer i : map.values()) {
                amountToDevide += i;
            }
            // This zero check covers an empty touch list, which would otherwise divide by an empty
            // key set.
            if (amountToDevide == 0) {
                return 0;
            }
            else {
                 return amountToDevide / map.keySet().size();
            }
        }
        else {
            return 0;
        }
    }
}
