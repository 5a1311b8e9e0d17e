/*
 * Computes one whole-number stress score for a participant from onboarding answers and the daily
 * Morning, Body and Mind and Night survey results. getStressScore waits for the baseline and
 * profile managers, fetches the scheduled activities for the study window, and hands them to a
 * background task. The task adds an onboarding score to three averaged daily scores and reports
 * the total to the listener on completion. Each daily score combines blood pressure and heart rate
 * rises over the baseline with answer-based scores that map averaged answer positions onto fixed
 * point bands.
 */
package org.callatra.bridge.researchstack;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.joda.time.DateTime;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.utils.StepResultHelper;
import org.callatra.bridge.rest.model.ScheduledActivity;
import org.callatra.research.bp.utils.BpStepResultHelper;

/**
 * Holds the answer tables, result identifiers and point values shared by the scoring methods, and
 * starts the asynchronous calculation.
 */
public class BpStressManager {

    static final String LOG_TAG = BpAppDataManager.class.getCanonicalName();

    // magic strings
    public static final String HEALTH_GOOD_RESULT = "good";
    public static final String HEALTH_FAIR_RESULT = "fair";
    public static final String HEALTH_POOR_RESULT = "poor";
    /**
     * Morning sleep quality answers that add points; any other answer scores zero.
     */
    public static final String SLEEP_FAIRLY_BAD_RESULT = "fairly bad";
    public static final String SLEEP_VERY_BAD_RESULT = "very bad";

    /**
     * Each answer table is ordered from least to most stressful, so an answer's index (0 to 4) is
     * its stress level. A missing or unmatched answer falls back to index length / 2, which is 2
     * for these five-entry tables.
     */
    public static final String[] MORNING_DAY_EVENTS = {"Really looking forward to",
            "Fairly looking forward to",
            "Neutral looking forward to",
            "Fairly dreading",
            "Really dreading"};
    public static final String[] MORNING_DAY_WORRIED = {"At ease about",
            "Somewhat at ease about",
            "Neutral about",
            "Somewhat worrying about",
            "Really dreading"};
    public static final String[] MORNING_DAY_PREDICT = {"completely predictable",
            "somewhat predictable",
            "neutral predictable",
            "somewhat unpredictable",
            "completely unpredictable"};

    public static final String[] MORNING_EMOTION_STRESS = {"not at all",
            "little bit",
            "somewhat",
            "moderately",
            "extremely"
    };

    public static final String[] MORNING_EMOTION_INCONTROL = {"a great deal",
            "moderately",
            "somewhat",
            "little bit",
            "not at all"
    };

    /**
     * Used for the "enjoyingNow" question, where agreeing means less stress, so the agreeing
     * answer sits at index 0.
     */
    public static final String[] BODY_AND_MIND_ANSWERS_REVERSED = {"Yes, a great deal",
            "A little bit",
            "Neutral",
            "Not really",
            "No, not at all"
    };

    public static final String[] BODY_AND_MIND_ANSWERS = {"No, not at all",
            "Not really",
            "Neutral",
            "A little bit",
            "Yes, a great deal"
    };

    /**
     * Numeric result identifiers averaged together for the first evening question group.
     */
    public static final String[] EVENING_1_RESULT_IDS = {"dayOverwhelming",
            "uncertainty",
            "stressfulDay",
            "poorlyManaged"};

    /**
     * Identifiers read from the evening result before schema version 12 and from the Body and Mind
     * result from version 12 on.
     */
    public static final String[] MIND_AND_BODY_3_RESULT_IDS = {"personalTodayPart",
            "difficultStopTodayPart",
            "concentrateTodayPart",
            "jumpingTodayPart",
            "financialTodayPart",
            "completeTodayPart"};

    public static final String[]  EVENING_5_RESULT_IDS = {"hideNegativePart",
            "feelConfusedPart",
            "avoidThinkingPart",
            "unableStopThinkingPart"};

    // Onboarding
    public static final int DOES_NOT_EXCERSIZE_STRESS_SCORE = 3;
    public static final int HEALTH_FAIR_STRESS_SCORE = 2;
    public static final int HEALTH_POOR_STRESS_SCORE = 5;


    // Morning
    public static final int SLEEP_FAIRLY_BAD_STRESS_SCORE = 2;
    public static final int SLEEP_VERY_BAD_STRESS_SCORE = 5;

    public static final int ANTICIPATION_OK_STRESS_SCORE = 2;
    public static final int ANTICIPATION_POOR_STRESS_SCORE = 5;
    public static final int ANTICIPATION_BAD_STRESS_SCORE = 10;

    public static final int EMOTION_OK_STRESS_SCORE = 2;
    public static final int EMOTION_POOR_STRESS_SCORE = 5;
    public static final int EMOTION_BAD_STRESS_SCORE = 10;


    // Body and Mind
    public static final int BODY_AND_MIND_OK_STRESS_SCORE = 3;
    public static final int BODY_AND_MIND_POOR_STRESS_SCORE = 5;
    public static final int BODY_AND_MIND_BAD_STRESS_SCORE = 10;


    // Evening
    public static final int EVENING_1_POOR_STRESS_SCORE = 5;
    public static final int EVENING_1_BAD_STRESS_SCORE = 10;
    /**
     * Answer scale size; half of it (integer 3) is the assumed answer when an E1 item is missing.
     */
    public static final int EVENING_1_ANSWER_MAX = 7;

    public static final int EVENING_2_POOR_STRESS_SCORE = 5;
    public static final int EVENING_2_BAD_STRESS_SCORE = 10;
    /**
     * Used both to invert the E2 answer and, halved to 5, as its default.
     */
    public static final int EVENING_2_ANSWER_MAX = 10;

    public static final int EVENING_3_POOR_STRESS_SCORE = 5;
    public static final int EVENING_3_BAD_STRESS_SCORE = 10;
    /**
     * Halved to 5 as the E3 default when the answer is missing.
     */
    public static final int EVENING_3_ANSWER_MAX = 10;

    public static final int EVENING_4_OK_STRESS_SCORE = 3;
    public static final int EVENING_4_POOR_STRESS_SCORE = 5;
    public static final int EVENING_4_BAD_STRESS_SCORE = 10;
    /**
     * Not read by the scoring methods.
     */
    public static final int EVENING_4_ANSWER_MAX = 4;

    public static final int EVENING_5_OK_STRESS_SCORE = 3;
    public static final int EVENING_5_POOR_STRESS_SCORE = 6;
    public static final int EVENING_5_BAD_STRESS_SCORE = 10;

    /**
     * Added once for each of the four symptoms reported with severity 1 or more, so at most 20.
     */
    public static final int EVENING_7_NEG_SYMPTOM_SCORE = 5; // for each symptom

    /**
     * Receives the final total; it is also called with 0 when loading the activities fails.
     */
    public interface OnScoreCalculatedListener {
        void onScoreCalculated(int score);
    }

    /**
     * The three loads run nested, so each starts only after the previous callback fires. The
     * listener is called exactly once: with 0 on a fetch error, or from the task's onPostExecute
     * otherwise.
     */
    public void getStressScore(final Context context, final OnScoreCalculatedListener listener) {

        // Wait till baseline and profile have both loaded
        BpDataProvider.getInstance().waitForManagerInitialization(
                new BpDataProvider.BaselineManagerInitializationListener() {
                    @Override
                    public void onInitialized(BpBaselineManager manager) {
                        // Captured here and carried into the task so every BP and HR comparison
                        // uses the same baseline.
                        BpMeasurement baseline = manager.getBaselineMeasurement();
                        BpDataProvider.getInstance().waitForManagerInitialization(
                                new BpDataProvider.ProfileManagerInitializationListener() {
                                    @Override
                                    public void onInitialized(BpProfileManager profileManager) {

                                        Boolean doesExercise = profileManager.getBooleanStepResultProfileField("exercise");
                                        // True only when the profile holds an explicit false; a
                                        // missing answer (null) counts as exercising and adds no
                                        // points.
                                        boolean doesNotExercise = (doesExercise != null && !doesExercise) ? true : false;
                                        String healthResult = profileManager.getStringStepResultProfileField("health");

                                        int studyDurationInDays = BpDataProvider.getInstance().getStudyDurationInDays();
                                        // For a 30-day study this is midnight 30 days before
                                        // today, so the fetched window covers whole days up to
                                        // now.
                                        DateTime startDate = DateTime.now().minusDays(studyDurationInDays)
                                                .withTimeAtStartOfDay();

                                        BpDataProvider.getInstance().getDailyActivities(startDate,
                                                studyDurationInDays, new BpDataProvider.BpDailyActivitiesListener() {
                                                    @Override
                                                    public void success(TreeMap<DateTime, List<ScheduledActivity>> activityMap) {
                                                        // A new task per call; the heavy parsing and scoring
                                                        // run off the main thread in doInBackground.
                                                        new StressScoreAsyncTask(doesNotExercise, healthResult, baseline, listener)
                                                                .execute(activityMap);
                                                    }

                                                    @Override
                                                    public void error(Throwable error) {
                                                        String errorText = error.getLocalizedMessage();
                                                        Log.e(LOG_TAG, "Error while calculating stress score: " + errorText);
                                                        // On failure the caller still gets a callback, with
                                                        // 0, so it is never left waiting.
                                                        listener.onScoreCalculated(0);
                                                    }
                                                });
                                    }
                                }
                        );
                    }
                }
        );
    }

    /**
     * Carries the profile facts and baseline in final fields so the scoring methods need only each
     * day's activity list.
     */
    protected static class StressScoreAsyncTask extends AsyncTask<TreeMap<DateTime, List<ScheduledActivity>>,
            Integer,
            Integer> {

        final boolean doesNotExercise;
        final String healthResult;
        final BpMeasurement baseline;
        final OnScoreCalculatedListener listener;

        public StressScoreAsyncTask(boolean doesNotExercise, String healthResult, BpMeasurement baseline,
                                   OnScoreCalculatedListener listener) {
            this.doesNotExercise = doesNotExercise;
            this.healthResult = healthResult;
            this.baseline = baseline;
            this.listener = listener;
        }

        @Override
        protected Integer doInBackground(TreeMap<DateTime, List<ScheduledActivity>>... maps) {

            // Varargs from execute; the single activity map arrives as maps[0].
            return calculateStressScore(maps);
        }

        /**
         * The total is the onboarding score plus the mean of each of the three daily score series.
         * Days where a survey has no result return -1 and are left out of that series, so missed
         * surveys do not lower the average. Because the mean is a double added with +=, the sum is
         * narrowed back to int, dropping any fraction: total 5 plus morning mean 7.5 gives 12.
         */
        public int calculateStressScore(TreeMap<DateTime, List<ScheduledActivity>>[] maps) {

            // One Gson instance is built per calculation and reused to parse every activity's
            // client data.
            Gson gson = (new BpTaskFactory()).getGson();

            //Process onboarding data
            int totalStressScore = calculateOnboardingScore(doesNotExercise, healthResult);

            // With no maps only the onboarding score is returned.
            if (maps != null) {
                List<Integer> morningScoreList = new ArrayList<>();
                List<Integer> bodyAndMindScoreList = new ArrayList<>();
                List<Integer> eveningScoreList = new ArrayList<>();

                // Loop through all the maps of all the activities
                for (TreeMap<DateTime, List<ScheduledActivity>> activityMap: maps) {

                    // Loop through all the days of activities in this map
                    for(DateTime date : activityMap.keySet()) {
                        List<ScheduledActivity> dailyActivityList = activityMap.get(date);

                        // Calculate morning scores
                        int stress = calculateMorningStressScore(dailyActivityList, gson);
                        if (stress >= 0) {
                            morningScoreList.add(stress);
                        }

                        // Calculate body and mind scores
                        stress = calculateBodyAndMindStressScore(dailyActivityList, gson);
                        if (stress >= 0) {
                            bodyAndMindScoreList.add(stress);
                        }

                        // Calculate evening scores
                        stress = calculateEveningStressScore(dailyActivityList, gson);
                        if (stress >= 0) {
                            eveningScoreList.add(stress);
                        }
                    }
                }

                // An empty series averages to 0.0, so a survey never taken adds nothing.
                totalStressScore += avgScore(morningScoreList);
                totalStressScore += avgScore(bodyAndMindScoreList);
                totalStressScore += avgScore(eveningScoreList);
            }

            return totalStressScore;
        }

        /**
         * Ranges from 0 to 8: 3 for not exercising plus 5 for poor or 2 for fair health.
         */
        public int calculateOnboardingScore(boolean doesNotExercise, String healthResult) {
            int stressScore = 0;

            if (doesNotExercise) {
                stressScore += DOES_NOT_EXCERSIZE_STRESS_SCORE;
            }

            if (healthResult != null) {
                if (healthResult.equals(HEALTH_POOR_RESULT)) {
                    stressScore += HEALTH_POOR_STRESS_SCORE;
                } else if (healthResult.equals(HEALTH_FAIR_RESULT)) {
                    stressScore += HEALTH_FAIR_STRESS_SCORE;
                }
            }

            return stressScore;
        }

        /**
         * Returns -1 when the day has no Morning result, signalling the caller to skip the day for
         * this series. Otherwise it sums BP rise (weight 1.0) with the sleep, anticipation and
         * emotion bands.
         */
        public int calculateMorningStressScore(List<ScheduledActivity> scheduledActivityList, Gson gson) {

            ScheduledActivity morningActivity = BpDataProvider.findActivity(scheduledActivityList,
                    "Morning");

            TaskResult taskResultMorning = BpDataProvider.getMostRecentClientDataAsTaskResult(morningActivity, gson);
            if (taskResultMorning == null) {
                return -1;
            }

            int baseStress = calculateBpStress(baseline, taskResultMorning, 1.0);
            baseStress += calculateSleepStress(taskResultMorning);
            baseStress += calculateAnticipationStress(taskResultMorning);
            baseStress += calculateEmotionStress(taskResultMorning);

            return baseStress;
        }

        /**
         * Same -1 convention as the morning score; the sum is the weighted BP rise plus the
         * appraisal band.
         */
        public int calculateBodyAndMindStressScore(List<ScheduledActivity> scheduledActivityList, Gson gson) {

            ScheduledActivity mindBodyActivity = BpDataProvider.findActivity(scheduledActivityList,
                    "Body and Mind");

            TaskResult taskResultMindBody = BpDataProvider.getMostRecentClientDataAsTaskResult(mindBodyActivity, gson);
            if (taskResultMindBody == null) {
                return -1;
            }

            int mindBodyString = calculateBpStress(baseline, taskResultMindBody, 1.0);

            mindBodyString += calculateAppraisalsStress(taskResultMindBody);

            return mindBodyString;
        }

        /**
         * Returns -1 when there is no Night result. Otherwise it sums eight parts; BP is weighted
         * 2.0 here, double the morning and Body and Mind weight.
         */
        public int calculateEveningStressScore(List<ScheduledActivity> scheduledActivityList, Gson gson) {

            ScheduledActivity eveningActivity = BpDataProvider.findActivity(scheduledActivityList,
                    "Night");

            TaskResult taskResultEvening = BpDataProvider.getMostRecentClientDataAsTaskResult(eveningActivity, gson);
            if (taskResultEvening == null) {
                return -1;
            }

            // From schema version 12 on, the Mind Body 3 answers come from the Body and Mind activity
            TaskResult taskResultMindBody = taskResultEvening;
            int schemaEvening = BpFeedDataHelper.getSchemaVersionFromClientData(eveningActivity, gson);

            // For newer schemas the Mind Body 3 answers are read from that day's Body and Mind
            // result instead of the evening one; older schemas keep the evening result set above.
            if (schemaEvening >= 12) {
                ScheduledActivity mindBodyActivity = BpDataProvider.findActivity(scheduledActivityList,
                        "Body and Mind");
                taskResultMindBody = BpDataProvider.getMostRecentClientDataAsTaskResult(mindBodyActivity, gson);
            }

            // Stress score is calculated as sum of all Evening Questions minus E6
            int eveningScore = 0;

            eveningScore += calculateBpStress(baseline, taskResultEvening, 2.0);

            eveningScore += calculateHrStress(baseline, taskResultEvening);

            eveningScore += calculateE1StressScore(taskResultEvening);

            eveningScore += calculateE2StressScore(taskResultEvening);

            eveningScore += calculateE3StressScore(taskResultEvening);

            eveningScore += calculateMindBody3StressScore(taskResultMindBody);

            eveningScore += calculateE5StressScore(taskResultEvening);

            eveningScore += calculateE7StressScore(taskResultEvening);

            return eveningScore;
        }

        /**
         * A missing or unrecognised sleep answer scores 0.
         */
        public int calculateSleepStress(final TaskResult taskResult) {
            String sleepQuality = StepResultHelper.findStringResult(taskResult, "morningSleepQuality");
            if (sleepQuality != null) {
                if (sleepQuality.equals(SLEEP_VERY_BAD_RESULT)) {
                    return SLEEP_VERY_BAD_STRESS_SCORE;
                } else if (sleepQuality.equals(SLEEP_FAIRLY_BAD_RESULT)) {
                    return SLEEP_FAIRLY_BAD_STRESS_SCORE;
                }
            }
            return 0;
        }

        /**
         * Each of the three questions scores its answer's index in its table, defaulting to 2, and
         * the mean picks a band. Answers at indexes 4, 3 and 2 average 3.0 and give 10; 2, 2 and 2
         * average 2.0 and give 2; 1, 2 and 2 average about 1.67 and give 0.
         */
        public int calculateAnticipationStress(final TaskResult taskResult) {

            List<Integer> scores = new ArrayList<>();

            Map<String, String[]> questions = new HashMap<>();
            questions.put("morningDayEvents", MORNING_DAY_EVENTS);
            questions.put("morningDayWorried", MORNING_DAY_WORRIED);
            questions.put("morningDayPredictable", MORNING_DAY_PREDICT);

            for (String resultIdentifier : questions.keySet()) {
                String[] answersList = questions.get(resultIdentifier);
                String result = StepResultHelper.findStringResult(taskResult, resultIdentifier);

                // Starts at the middle index so an unanswered question counts as neutral; a
                // matching answer overwrites it.
                int score = answersList.length / 2;
                for (int i = 0; i < answersList.length; i++) {
                    String answer = answersList[i];
                    if (result != null && result.equals(answer)) {
                        score = i;
                    }
                }

                scores.add(score);
            }

            double avgScore = avgScore(scores);

            if (avgScore >= 3.0) {
                return ANTICIPATION_BAD_STRESS_SCORE;
            } else if (avgScore >= 2.9) {
                return ANTICIPATION_POOR_STRESS_SCORE;
            } else if (avgScore >= 2.0) {
                return ANTICIPATION_OK_STRESS_SCORE;
            }

            return 0;
        }

        /**
         * Same index scoring over two questions, so the mean moves in steps of 0.5. Stress at
         * index 4 with control at index 2 averages 3.0 and gives 10; 2 and 2 give 2; 1 and 2
         * average 1.5 and give 0.
         */
        public int calculateEmotionStress(final TaskResult taskResult) {

            List<Integer> scores = new ArrayList<>();

            Map<String, String[]> questions = new HashMap<>();
            questions.put("stressNo1", MORNING_EMOTION_STRESS);
            questions.put("stressNo2", MORNING_EMOTION_INCONTROL);

            for (String resultIdentifier : questions.keySet()) {
                String[] answersList = questions.get(resultIdentifier);
                String result = StepResultHelper.findStringResult(taskResult, resultIdentifier);

                int score = answersList.length / 2;
                for (int i = 0; i < answersList.length; i++) {
                    String answer = answersList[i];
                    if (result != null && result.equals(answer)) {
                        score = i;
                    }
                }

                scores.add(score);
            }

            double avgScore = avgScore(scores);

            if (avgScore >= 3.0) {
                return EMOTION_BAD_STRESS_SCORE;
            } else if (avgScore >= 2.9) {
                return EMOTION_POOR_STRESS_SCORE;
            } else if (avgScore >= 2.0) {
                return EMOTION_OK_STRESS_SCORE;
            }
            return 0;
        }

        /**
         * Four questions, three on the normal table and "enjoyingNow" on the reversed one, scored
         * by index with a default of 2. Indexes 3, 3, 3 and 3 average 3.0 and give 10; all at the
         * default give 3.
         */
        public int calculateAppraisalsStress(final TaskResult taskResult) {

            List<Integer> scores = new ArrayList<>();

            Map<String, String[]> questions = new HashMap<>();
            questions.put("enjoyingNow", BODY_AND_MIND_ANSWERS_REVERSED);
            questions.put("somewhereElse", BODY_AND_MIND_ANSWERS);
            questions.put("overwhelmed", BODY_AND_MIND_ANSWERS);
            questions.put("unpredicatable", BODY_AND_MIND_ANSWERS);

            for (String resultIdentifier : questions.keySet()) {
                String[] answersList = questions.get(resultIdentifier);
                String result = StepResultHelper.findStringResult(taskResult, resultIdentifier);

                int score = answersList.length / 2;
                for (int i = 0; i < answersList.length; i++) {
                    String answer = answersList[i];
                    if (result != null && result.equals(answer)) {
                        score = i;
                    }
                }

                scores.add(score);
            }

            double avgScore = avgScore(scores);

            if (avgScore >= 3.0) {
                return BODY_AND_MIND_BAD_STRESS_SCORE;
            } else if (avgScore >= 2.9) {
                return BODY_AND_MIND_POOR_STRESS_SCORE;
            } else if (avgScore >= 2.0) {
                return BODY_AND_MIND_OK_STRESS_SCORE;
            }

            return 0;
        }

        /**
         * Numeric answers are shifted down by one so they start at 0, and a missing answer counts
         * as 3. Answers 6, 6, 5 and 6 become 5, 5, 4 and 5, average 4.75 and give 10; answers of 5
         * everywhere average 4.0 and give 5.
         */
        public int calculateE1StressScore(final TaskResult taskResult) {

            List<Integer> scores = new ArrayList<>();

            for (String resultId : EVENING_1_RESULT_IDS) {

                // If the answer is not present assume an average answer.
                int result;
                Number resultNumber = StepResultHelper.findNumberResult(resultId, taskResult);
                if (resultNumber != null) {
                    result = (resultNumber.intValue() - 1);

                } else {
                    result = EVENING_1_ANSWER_MAX / 2;
                }

                scores.add(result);
            }

            double avgScore = avgScore(scores);

            if (avgScore >= 4.6) {
                return EVENING_1_BAD_STRESS_SCORE;
            } else if (avgScore >= 3.1) {
                return EVENING_1_POOR_STRESS_SCORE;
            }

            return 0;
        }

        /**
         * The answer is inverted so a low enjoyment rating means high stress: answer 2 gives 10 -
         * 2 = 8 and scores 10, answer 4 gives 6 and scores 5. With no answer the code is 5, which
         * scores 0.
         */
        public int calculateE2StressScore(final TaskResult taskResult) {

            int resultCode = EVENING_2_ANSWER_MAX / 2;

            Number resultNumber = StepResultHelper.findNumberResult("enjoyBestPart", taskResult);
            if (resultNumber != null) {
                resultCode = EVENING_2_ANSWER_MAX - resultNumber.intValue();
            }

            if (resultCode >= 8) {
                return EVENING_2_BAD_STRESS_SCORE;
            } else if (resultCode >= 6) {
                return EVENING_2_POOR_STRESS_SCORE;
            }

            return 0;
        }

        /**
         * The answer minus one is banded directly: answer 9 gives 8 and scores 10, answer 7 gives
         * 6 and scores 5. With no answer the code stays 5 and scores 0.
         */
        public int calculateE3StressScore(final TaskResult taskResult) {

            int resultCode = EVENING_3_ANSWER_MAX / 2;

            Number resultNumber = StepResultHelper.findNumberResult("enjoyWorstPart", taskResult);
            if (resultNumber != null) {
                resultCode = resultNumber.intValue() - 1;
            }

            if (resultCode >= 8) {
                return EVENING_3_BAD_STRESS_SCORE;
            } else if (resultCode >= 6) {
                return EVENING_3_POOR_STRESS_SCORE;
            }

            return 0;
        }

        /**
         * Missing items count as 1, so a fully unanswered group averages 1.0 and still scores 3.
         * Answers averaging 2.5 or more score 10, 2.0 to under 2.5 score 5.
         */
        public int calculateMindBody3StressScore(final TaskResult taskResult) {

            List<Integer> scores = new ArrayList<>();

            for (String resultId : MIND_AND_BODY_3_RESULT_IDS) {

                Number resultNumber = StepResultHelper.findNumberResult(resultId, taskResult);

                int result = 0x1;
                if (resultNumber != null) {
                    result = resultNumber.intValue();
                }

                scores.add(result);
            }

            double avgScore = avgScore(scores);

            if (avgScore >= 2.5) {
                return EVENING_4_BAD_STRESS_SCORE;
            } else if (avgScore >= 2.0) {
                return EVENING_4_POOR_STRESS_SCORE;
            } else if (avgScore >= 1.0) {
                return EVENING_4_OK_STRESS_SCORE;
            }

            return 0;
        }

        /**
         * Missing items count as 2, so an unanswered group averages 2.0 and scores 6. Answers 3,
         * 3, 4 and 2 average 3.0 and score 10; averages under 1.0 score 0.
         */
        public int calculateE5StressScore(final TaskResult taskResult) {

            List<Integer> scores = new ArrayList<>();

            for (String resultId : EVENING_5_RESULT_IDS) {
                Number resultNumber = StepResultHelper.findNumberResult(resultId, taskResult);

                int result = 0x2;
                if (resultNumber != null) {
                    result = resultNumber.intValue();
                }

                scores.add(result);
            }

            double avgScore = avgScore(scores);

            if (avgScore >= 3.0) {
                return EVENING_5_BAD_STRESS_SCORE;
            } else if (avgScore >= 2.0) {
                return EVENING_5_POOR_STRESS_SCORE;
            } else if (avgScore >= 1.0) {
                return EVENING_5_OK_STRESS_SCORE;
            }

            return 0;
        }

        /**
         * Only presence at severity 1 or above matters, not how severe: headaches at 3 and nausea
         * at 1 give 2 × 5 = 10.
         */
        public int calculateE7StressScore(final TaskResult result) {

            int negSymptoms = 0;

            String[] symptoms = new String[] {"headaches", "cough", "nausea", "chestPain"};

            for (String symptom : symptoms) {
                Number numSymptom = StepResultHelper.findNumberResult(symptom, result);
                if (numSymptom != null) {
                    int symptomSeverity = numSymptom.intValue();
                    if (symptomSeverity >= 1) {
                        negSymptoms++;
                    }
                }
            }

            return negSymptoms * EVENING_7_NEG_SYMPTOM_SCORE;
        }

        /**
         * Returns 0 when the participant exercised, when no BP reading can be built from the
         * result, or when the baseline comparison reports no increase. Otherwise the change
         * percentage is scaled by the weight, raised by half when alone, and truncated: 12.0
         * percent in the evening (weight 2.0) while alone gives 12.0 × 3.0 = 36.
         */
        public int calculateBpStress(final BpMeasurement baseline, final TaskResult taskResult, double weight) {
            if (didExercise(taskResult)) {
                // No BP stress is counted if they did exercise
                return 0;
            }

            BpMeasurement measurement = BpMeasurement.createFrom(taskResult);

            if (measurement == null ||
                    !BpBaselineManager.hasBloodPressureIncreased(baseline, measurement)) {
                return 0;
            }

            double percent = BpBaselineManager.calculateChangePercentage(baseline, measurement);
            if (isAlone(taskResult)) {
                weight = weight * 1.5;
            }

            return (int)(percent * weight);
        }

        /**
         * Unlike BP there is no weight argument; a non-positive heart rate change scores 0, and a
         * rise of 10.4 percent while alone gives (int)(10.4 × 1.5) = 15.
         */
        public int calculateHrStress(final BpMeasurement baseline, final TaskResult taskResult) {
            if (didExercise(taskResult)) {
                // No HR stress is counted if they did exercise
                return 0;
            }

            BpMeasurement measurement = BpMeasurement.createFrom(taskResult);

            if (measurement == null) {
                return 0;
            }

            double percent = BpBaselineManager.calculateHeartRateChangePercentage(baseline, measurement);
            if (percent <= 0) {
                return 0;
            }

            double weight = (double)(isAlone(taskResult) ? 1.5 : 1);

            return (int)(percent * weight);
        }

        /**
         * A missing exercise answer counts as not exercising.
         */
        public boolean didExercise(final TaskResult result) {
            Boolean exercise = StepResultHelper.findBooleanResult("exercise", result);
            return (exercise != null && exercise);
        }

        /**
         * Alone only when the companions list is present and contains the exact answer "No one".
         */
        public boolean isAlone(final TaskResult result) {
            List<String> whoList = BpStepResultHelper.findStringListResult("whoAreYouWith", result);
            return (whoList != null && whoList.contains("No one"));
        }

        /**
         * Null entries add nothing but still count in the divisor: entries 4, null and 2 average 6
         * / 3 = 2.0.
         */
        public double avgScore(List<Integer> scoreList) {
            if (scoreList == null || scoreList.isEmpty()) {
                return 0.0;
            }

            int score = 0;
            for (Integer scoreItem : scoreList) {
                if (scoreItem != null) {
                    score += scoreItem;
                }
            }

            return ((double) score) / scoreList.size();
        }

        /**
         * AsyncTask runs this on the main thread once doInBackground returns, so the listener
         * receives the score there.
         */
        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            listener.onScoreCalculated(integer);
        }
    }
}
