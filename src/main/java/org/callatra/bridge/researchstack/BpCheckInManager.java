package org.callatra.bridge.researchstack;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.task.NavigableOrderedTask;
import org.researchstack.backbone.utils.StepResultHelper;
import org.callatra.bridge.rest.model.ScheduledActivity;
import org.callatra.research.bp.reminder.BpReminderManager;

/**
 * Class that constructs and applies rules for the different check-in times
 */
public class BpCheckInManager
{
    /**
     * Hour bounds are half-open windows: morning [5, 10), afternoon [10, 17), night [17, 24). Each
     * end hour equals the next start hour, so the windows leave no gap.
     */
    private static final String LOG_TAG = BpCheckInManager.class.getCanonicalName();

    public static int MORNING_START_HOUR = 5;
    public static String MORINING_START_TIME = "5:00 am";
    public static int MORNING_END_HOUR = 10;
    public static int AFTERNOON_START_HOUR = 10;
    public static String AFTERNOON_START_TIME = "10:00 am";
    public static int AFTERNOON_END_HOUR = 17;
    public static int NIGHT_START_HOUR = 17;
    public static String NIGHT_START_TIME = "5:00 pm";
    public static int NIGHT_END_HOUR = 24;

    private List<ScheduledActivity> todaysActivityList;

    /**
     * Result of nextCheckIn. timeUntilScheduleTask is in milliseconds, or CHECK_IN_NOW when the
     * check-in is due now. task is null when taskId has no activity in today's list.
     */
    public class CheckInHolder {
        public static final long CHECK_IN_NOW = -1;
        public String taskId;
        public ScheduledActivity task;
        public long timeUntilScheduleTask;

        public CheckInHolder(String taskId, ScheduledActivity task, long timeUntilScheduleTask) {
            this.taskId = taskId;
            this.task = task;
            this.timeUntilScheduleTask = timeUntilScheduleTask;
        }
    }

    public BpCheckInManager()
    {
        todaysActivityList = new ArrayList<>();
    }

    public List<ScheduledActivity> getTodaysActivityList() {
        return todaysActivityList;
    }

    public void setTodaysActivities(List<ScheduledActivity> todaysActivityList)
    {
        this.todaysActivityList = todaysActivityList;
    }

    /**
     * An empty list counts as not initialized. The list is not checked against the current date
     * here.
     */
    public boolean isInitialized()
    {
        return !todaysActivityList.isEmpty();
    }

    /**
     * returns true if data day does not match today
     */
    public boolean isTodaysDataStale()
    {
        // An empty list is always reported as stale.
        if (!isInitialized())
        {
            return true;
        }

        // The first activity's scheduled day stands for the whole list.
        DateTime todaysDataDay = todaysActivityList.get(0).getScheduledOn().withTimeAtStartOfDay();

        return !isToday(todaysDataDay);
    }

    public DateTime getTodaysRequestDate()
    {
        return getDateTimeNow().withTimeAtStartOfDay();
    }

    public boolean isToday(DateTime requestDate)
    {
        DateTime todaysDate = getTodaysRequestDate();
        return daysAreTheSame(todaysDate, requestDate);
    }

    /**
     * Year and day-of-year are read in each DateTime's own time zone, so the times of day may
     * differ.
     */
    public static boolean daysAreTheSame(DateTime dayA, DateTime dayB)
    {
        return (dayA.get(DateTimeFieldType.year()) == dayB.get(DateTimeFieldType.year()) &&
                dayA.get(DateTimeFieldType.dayOfYear()) == dayB.get(DateTimeFieldType.dayOfYear()));
    }

    protected boolean isTaskComplete(ScheduledActivity task, String taskId, DateTime scheduledOn)
    {
        // With no activity to inspect, completion comes from the shared-prefs record for this task
        // id and date.
        if(task == null){
            return BpPrefs.getInstance().hasCompletedCheckIn(taskId, scheduledOn);
        }

        return task.getFinishedOn() != null;
    }

    /**
     * Breaks up the logic of whether all the subtasks (reminders, blood pressure)
     * of a check-in have been completed.
     * The logic checks if the reminder and blood pressure should be marked complete.
     * Condition for saving reminders:
     *      1) Determine if we are checking a check-in activity
     *      2) If it is, then check the result has reminders results in it
     *
     * Condition for marking blood pressure complete:
     *      1) If it is a baseline activity, mark blood pressure complete.
     *      2) If it is a watch baseline activity, mark blood pressure complete unless
     *         the watch was calibrated through the phone baseline.
     *      3) If it is a check-in, then check whether the blood pressure was skipped (the
     *         "check_in_skipped_bp" boolean result was set to true). If it was skipped, then
     *         blood pressure is not marked complete. If it is not skipped, mark blood pressure complete.
     * @param context
     * @param result the task result that was just completed
     * @param activity to mark complete
     */
    public void completeSubtaskActivities(Activity context, TaskResult result, ScheduledActivity activity) {
        String taskId = BpDataProvider.getTaskId(activity);
        boolean isBaseline = "Baseline".equals(taskId);
        boolean isWatchBaseline = "WatchBaseline".equals(taskId);

        // The record is keyed by the result's identifier and the current time, not by the
        // activity's scheduled time.
        if (isCheckIn(activity)) {
            // Save completion status of check-in in shared prefs.
            BpPrefs.getInstance().setHasCompletedCheckIn(result.getIdentifier(),
                    DateTime.now());
        }

        if (isCheckIn(activity)) {
            // Check if we need to mark any of the subtasks (blood pressure/reminders) complete.
            Boolean skipped = StepResultHelper.findBooleanResult("check_in_skipped_bp", result);
            // A missing answer counts as not skipped, so blood pressure is completed unless the
            // flag is explicitly true.
            if (skipped == null || !skipped) {
                completeBloodPressureSubtask(context, result);
            }
            if (hasReminderContent(result)) {
                String reminderType = BpReminderManager.getCheckInType(taskId);

                BpReminderManager reminderManager = BpDataProvider.getInstance().getReminderManager();
                reminderManager.saveRemindersOnBridge(context,
                        "check_in",
                        reminderType);
            }
        } else if (isBaseline) {
            // completing baseline.
            completeBloodPressureSubtask(context, result);
        } else if (isWatchBaseline) {
            // Mark blood pressure complete if the watch baseline was NOT taken using phone blood pressure.
            Boolean calibratedWithPhone = StepResultHelper.findBooleanResult("watch_calibrated_through_phone_baseline", result);
            // A missing flag counts as not calibrated through the phone.
            if (calibratedWithPhone == null || !calibratedWithPhone) {
                completeBloodPressureSubtask(context, result);
            }
        }
    }

    /**
     * Checks to see if a check-in has reminder data and should mark the reminders complete.
     * @param result the check-in result
     * @return true if reminders have content; false, otherwise.
     */
    protected boolean hasReminderContent(TaskResult result) {
        String[] reminderResultIdentifiers = new String[]{
                "reminderCheckbox",
                "reminderFrequency",
                "reminderTime" };
        // Any one of the three step results being present is enough. An empty answer inside it
        // still counts.
        for (String stepIdentifier : reminderResultIdentifiers) {
            StepResult stepResult = StepResultHelper.findStepResult(result, stepIdentifier);
            if (stepResult != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Completes today's blood pressure activity with the results of the given task result.
     */
    protected void completeBloodPressureSubtask(Activity context, TaskResult result) {
        // Copy over the startDate, endDate, and results from the TaskResult that was just completed
        // and attach all of that information to the blood pressure activity associated with the check-in.
        ScheduledActivity bloodPressureActivity = BpDataProvider.findActivity(todaysActivityList, "Blood Pressure");
        // When no blood pressure activity is in today's list, the result is dropped after logging.
        if (bloodPressureActivity != null) {
            TaskResult bpResult = new TaskResult("Blood Pressure");
            bpResult.setStartDate(result.getStartDate());
            bpResult.setEndDate(result.getEndDate());
            bpResult.setResults(result.getResults());
            BpDataProvider.getInstance().completeActivity(context, bpResult, bloodPressureActivity);
        }
        else {
            Log.e(LOG_TAG, "Could not find todays blood pressure task to add task result to after a completed check-in");
        }
    }

    @VisibleForTesting
    protected DateTime getDateTimeNow() {
        return DateTime.now();
    }

    @NonNull
    public CheckInHolder nextCheckIn() {
        // Get 'now'
        DateTime now = getDateTimeNow();

        // Get the check-in for the current time of day.
        int selectedHourOfDay = now.getHourOfDay();
        String currentTimeOfDay = getCheckInTaskIdForTimeOfDay(selectedHourOfDay, now.getMinuteOfHour());

        // Return the check-in for the current time of day if:
        //      1) We are not before MORNING_START_HOUR; and
        //      2) We have not already completed the check-in for the current time of day.
        ScheduledActivity checkInForSelectedTimeOfDay = BpDataProvider.findActivity(todaysActivityList, currentTimeOfDay);
        // Before MORNING_START_HOUR the time-of-day id is still "Morning", but it is never
        // returned as due. Flow falls through to the 5:00 am check-in.
        if (selectedHourOfDay >= MORNING_START_HOUR &&
                !isTaskComplete(checkInForSelectedTimeOfDay, currentTimeOfDay, now)) {
            return new CheckInHolder(
                currentTimeOfDay,
                checkInForSelectedTimeOfDay,
                CheckInHolder.CHECK_IN_NOW);
        }

        // Otherwise return the next upcoming check-in and the time until it starts.
        String taskId = "Morning";
        DateTime todaysRequestDate = getDateTimeNow().withTimeAtStartOfDay();
        DateTime checkInTime;
        // Worked gaps. 18:00 gives Morning tomorrow 5:00, 11 h. 11:00 gives Night at 17:00, 6 h =
        // 21,600,000 ms. 07:00 gives Body and Mind at 10:00. 03:30 falls to the last branch,
        // Morning at 5:00 today, 5,400,000 ms.
        if (selectedHourOfDay >= NIGHT_START_HOUR) {
            // Between night start hour and morning start hour
            // morning should be set for next day
            checkInTime = todaysRequestDate.plusDays(1)
                    .plusHours(MORNING_START_HOUR);

        } else if (selectedHourOfDay >= AFTERNOON_START_HOUR
                && selectedHourOfDay < NIGHT_START_HOUR) {
            // Between the afternoon start hour and night start hour
            // set it to night task
            taskId = "Night";
            checkInTime = todaysRequestDate.plusHours(NIGHT_START_HOUR);

        } else if (selectedHourOfDay < AFTERNOON_START_HOUR && selectedHourOfDay >= MORNING_START_HOUR) {
            // Between the morning start hour and afternoon start hour
            // set it to afternoon task
            taskId = "Body and Mind";
            checkInTime = todaysRequestDate.plusHours(AFTERNOON_START_HOUR);

        } else {
            checkInTime = todaysRequestDate.plusHours(MORNING_START_HOUR);

        }
        long timeUntilScheduleTask = checkInTime.getMillis() - now.getMillis();

        ScheduledActivity task = BpDataProvider.findActivity(todaysActivityList, taskId);

        // A zero gap is reported as CHECK_IN_NOW, the same as a due check-in.
        long timeUntilScheduledTaskHolder = timeUntilScheduleTask == 0
                ? CheckInHolder.CHECK_IN_NOW : timeUntilScheduleTask;

        return new CheckInHolder(taskId, task, timeUntilScheduledTaskHolder);
    }


    public static String getCheckInTaskIdForTimeOfDay(int selectedHourOfDay, int selectedMinuteOfHour)
    {
        // Hours and minutes are combined into a fractional hour. 9:59 gives 9.983, which is
        // Morning. 10:00 gives 10.0, which is Body and Mind. Only upper bounds are checked, so
        // times before 5:00 map to Morning.
        float selectedTime = selectedHourOfDay + (selectedMinuteOfHour / 60f);

        String currentTimeOfDay;

        if (selectedTime < MORNING_END_HOUR) {
            // morning
            currentTimeOfDay = "Morning";
        } else if (selectedTime < AFTERNOON_END_HOUR){
            // afternoon
            currentTimeOfDay = "Body and Mind";
        } else {
            // Night
            currentTimeOfDay = "Night";
        }

        return currentTimeOfDay;
    }


    public static String daySpecificTaskResource(String task) {
        // Content rotates on a 3-day cycle: day 7 gives 7 % 3 = 1, so "morning_sleep". A negative
        // day count makes the remainder negative, which hits default and returns "body_and_mind".
        int dayInCycle = BpDataProvider.getInstance().getDaysIntoStudy() % 3;
        if ("Morning".equals(task)) {
            switch (dayInCycle) {
                case 0:
                    return "morning_body_maps";
                case 1:
                    return "morning_sleep";
                case 2:
                    return "morning_day";
                default:
                    break;
            }
        }
        if ("Night".equals(task)) {
            switch (dayInCycle) {
                case 0:
                    return "night_1";
                case 1:
                    return "night_2";
                case 2:
                    return "night_3";
                default:
                    break;
            }
        }
        if ("Body and Mind".equals(task)) {
            switch (dayInCycle) {
                case 0:
                    return "mind_and_body_1";
                case 1:
                    return "mind_and_body_2";
                case 2:
                    return "mind_and_body_3";
                default:
                    break;
            }
        }
        // Fallback for an unknown task id or an out-of-range remainder.
        return "body_and_mind";
    }

    /**
     * Returns null for any unlisted name, including the "body_and_mind" fallback. A null name
     * throws NullPointerException from the string switch.
     */
    public static String daySpecificTaskSchemaIdentifier(String taskPlistResourceName)
    {
        switch (taskPlistResourceName)
        {
            case "morning_body_maps":
                return "MorningV1";
            case "morning_sleep":
                return "MorningV2";
            case "morning_day":
                return "MorningV3";
            case "mind_and_body_1":
                return "AfternoonV1";
            case "mind_and_body_2":
                return "AfternoonV2";
            case "mind_and_body_3":
                return "AfternoonV3";
            case "night_1":
                return "NightV1";
            case "night_2":
                return "NightV2";
            case "night_3":
                return "NightV3";
            default:
                return null;
        }
    }

    private boolean isCheckIn(ScheduledActivity activity) {
        return isCheckIn(BpDataProvider.getTaskId(activity));
    }

    /**
     * Only the three time-of-day check-ins count. Baselines and other activities return false.
     */
    public static boolean isCheckIn(String taskId) {
        if (taskId == null) {
            return false;
        }

        switch (taskId) {
            case "Morning":
            case "Night":
            case "Body and Mind":
                return true;
            default:
                return false;
        }
    }

    /**
     * Step that records which day-specific content was used. It is always skipped, so it is never
     * displayed.
     */
    public static class DaySpecificContentStep extends Step implements NavigableOrderedTask.NavigationSkipRule
    {
        public static final String DAY_SPECIFIC_STEP_RESULT_ID = "DaySpecificCheckInStepResult";

        public static final String DAY_SPECIFIC_RESULT_ID = "CheckInDayResource";

        public static final String DAY_SPECIFIC_TIME_IN_STUDY_RESULT_ID = "TimeinStudy_Date";

        public DaySpecificContentStep(String identifier)
        {
            super(identifier);
        }


        /**
         * Add the chosen task to answer map
         *
         * @param result - result to add
         * @param taskResults - other answers
         * @return true
         */
        @Override
        public boolean shouldSkipStep(TaskResult result, List<TaskResult> taskResults)
        {
            // Need this result to have each task have DaySpecificCheckInStepResult for results
            StepResult dayStepResult = new StepResult(new Step(DAY_SPECIFIC_STEP_RESULT_ID));


            StepResult taskResource = new StepResult(new Step(DAY_SPECIFIC_RESULT_ID));
            // The resource name recorded is this step's identifier.
            taskResource.setResult(getIdentifier());
            dayStepResult.setResultForIdentifier(DAY_SPECIFIC_RESULT_ID, taskResource);


            StepResult timeInStudy = new StepResult(new Step(DAY_SPECIFIC_TIME_IN_STUDY_RESULT_ID));
            timeInStudy.setResult(BpDataProvider.getInstance().getDaysIntoStudy());
            dayStepResult.setResultForIdentifier(DAY_SPECIFIC_TIME_IN_STUDY_RESULT_ID, timeInStudy);

            result.setStepResultForStepIdentifier(DAY_SPECIFIC_STEP_RESULT_ID, dayStepResult);
            // Always true: the step is never shown, and its only effect is the result written
            // above.
            return true;
        }
    }
}
