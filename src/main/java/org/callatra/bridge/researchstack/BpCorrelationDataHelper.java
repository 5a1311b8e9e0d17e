/*
 * Builds the bar-graph correlation data shown for the study from the check-in activities. Each
 * public append method fills one BpAppDataManager.BarGraphCorrelationData. When that object's list
 * is empty, the method first creates its own fixed set of graph slots, and the index constants
 * below match the order in which those slots are added. It then reads the check-in's most recent
 * client data as a TaskResult and adds to the matching slots. Social data grows running totals in
 * place; the sex and close-others data append one bar per matching answer, valued by
 * getBarGraphMeasurementValue.
 */
package org.callatra.bridge.researchstack;

import android.content.res.Resources;
import android.support.v4.content.res.ResourcesCompat;

import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.utils.LogExt;
import org.researchstack.backbone.utils.StepResultHelper;
import org.callatra.bridge.rest.model.ScheduledActivity;
import org.callatra.research.bp.R;
import org.callatra.research.bp.utils.BpStepResultHelper;
import org.callatra.research.bp.view.MultiBarGraphViewDataSet;

public class BpCorrelationDataHelper
{
    // Indices of the graphs within the correlation data, in the order they are added
    public static final int SEX_GRAPH_IDX = 0;

    /**
     * Second slot created by appendSexCorrelationData, after the SEX_GRAPH_IDX slot.
     */
    public static final int NO_SEX_GRAPH_IDX = 1;

    /**
     * These four indices follow the order in which the private appendCloseOthersCorrelationData
     * adds its slots: alone, strangers, friends, family.
     */
    public static final int ALONE_GRAPH_IDX = 0;
    public static final int STRANGERS_GRAPH_IDX = 1;
    public static final int FRIENDS_GRAPH_IDX = 2;
    public static final int FAMILY_GRAPH_IDX = 3;

    /**
     * These four indices follow the order of socialGraphTitles in appendSocialCorrelationData:
     * partner, friends, alone, co-workers.
     */
    public static final int SOCIAL_PARTNER_GRAPH_IDX = 0;
    public static final int SOCIAL_FRIENDS_GRAPH_IDX = 1;
    public static final int SOCIAL_ALONE_GRAPH_IDX = 2;
    public static final int SOCIAL_CO_WORKERS_GRAPH_IDX = 3;

    // Indices of the bar data sets within each social graph
    public static final int SOCIAL_POSITIVE_IDX = 0;
    /**
     * Each social graph holds the green positive bar first and the red negative bar second.
     */
    public static final int SOCIAL_NEGATIVE_IDX = 1;

    /**
     * Adds at most 0.1 to the positive or the negative bar of each social group chosen in the
     * latest "Body and Mind" result. The bars are totals kept across calls on the same graphData.
     */
    public static void appendSocialCorrelationData(BpAppDataManager.BarGraphCorrelationData graphData,
                                                   List<ScheduledActivity> activityList,
                                                   Gson gson,
                                                   WeakReference<Resources> resourcesRef)
    {
        // Slots are created only on the first call, when the list is empty. Later calls reuse them
        // and need no Resources. If the reference has been cleared at this point, nothing is
        // created or counted.
        if (graphData.data.isEmpty()) {
            Resources resources = resourcesRef.get();
            if (resources == null) {
                LogExt.e(BpCorrelationDataHelper.class,"Resources reference invalid");
                return;
            }
            int green = ResourcesCompat.getColor(resources, R.color.barGraphGreen, null);
            int red = ResourcesCompat.getColor(resources, R.color.tomato, null);

            String[] socialGraphTitles = new String[] {
                    resources.getString(R.string.bp_social_partner),
                    resources.getString(R.string.bp_social_friends),
                    resources.getString(R.string.bp_social_alone),
                    resources.getString(R.string.bp_social_co_workers)};

            String positiveLabel = resources.getString(R.string.bp_positive_emotions);
            String negativeLabel = resources.getString(R.string.bp_negative_emotions);
            for (String graphTitle: socialGraphTitles) {
                List<MultiBarGraphViewDataSet.BarDataSet> barDataSets = new ArrayList<>();
                // Both bars start at 0.0 because this method only ever adds increments to them.
                MultiBarGraphViewDataSet.BarDataSet positive = new MultiBarGraphViewDataSet.BarDataSet(0.0, green, positiveLabel);
                barDataSets.add(positive);
                MultiBarGraphViewDataSet.BarDataSet negative = new MultiBarGraphViewDataSet.BarDataSet(0.0, red, negativeLabel);
                barDataSets.add(negative);
                MultiBarGraphViewDataSet graphDataSet = new MultiBarGraphViewDataSet(graphTitle, barDataSets);
                graphData.data.add(graphDataSet);
            }
        }

        ScheduledActivity afternoonActivity = BpDataProvider.findActivity(activityList, "Body and Mind");
        TaskResult afternoonTaskResult = BpDataProvider.getMostRecentClientDataAsTaskResult(afternoonActivity, gson);
        // Without a stored result, the method returns and the slots stay as they are, even if they
        // were just created.
        if (afternoonTaskResult == null) {
            return;
        }

        // A set keeps each group once, so one result adds at most 0.1 per group. Only these four
        // answers map to graphs; "Strangers" or "Other family" add nothing here.
        Set<Integer> graphIndices = new HashSet<>();
        // Stays -1 unless the emotion tally below is clearly positive or negative.
        int positive = -1;

        List<String> peopleResult = BpStepResultHelper.findStringListResult("whoAreYouWith", afternoonTaskResult);
        if (peopleResult != null) {
            if (peopleResult.contains("Significant other")) {
                graphIndices.add(SOCIAL_PARTNER_GRAPH_IDX);
            }
            if (peopleResult.contains("Friends")) {
                graphIndices.add(SOCIAL_FRIENDS_GRAPH_IDX);
            }
            if (peopleResult.contains("No one")) {
                graphIndices.add(SOCIAL_ALONE_GRAPH_IDX);
            }
            if (peopleResult.contains("Coworkers")) {
                graphIndices.add(SOCIAL_CO_WORKERS_GRAPH_IDX);
            }
        }

        StepResult emotionStepResult = StepResultHelper.findStepResult(afternoonTaskResult, "feelingGrid");
        if (emotionStepResult != null &&
                emotionStepResult.getResult() instanceof List) {
            List<String> emotionResult = (List<String>)emotionStepResult.getResult();
            if(emotionResult != null) {
                // Grab days emotion
                int positiveCount = 0;
                // Each positive answer adds 1 and any other answer subtracts 1. For example,
                // ["Positive and Activated", "Negative and Activated", "Positive and Not
                // Activated"] gives 1 - 1 + 1 = 1, so the positive bar is chosen. A tally of 0
                // leaves positive at -1.
                for (int i = 0; i < emotionResult.size(); i++) {
                    String r = emotionResult.get(i);
                    if (r.equals("Positive and Activated") ||
                            r.equals("Positive and Not Activated")) {
                        positiveCount++;
                    } else {
                        positiveCount--;
                    }
                }

                if (positiveCount > 0) {
                    positive = SOCIAL_POSITIVE_IDX;
                }
                else if (positiveCount < 0) {
                    positive = SOCIAL_NEGATIVE_IDX;
                }
            }
        }

        // Nothing is counted when no mapped group was chosen, or when the emotions were missing or
        // tied.
        if (graphIndices.isEmpty() || positive < 0) {
            return;
        }

        // increment +0.1 to all of the people selected (multiple people means multiple groups per day)
        for (Integer idx : graphIndices) {
            // Indexing relies on the four social graphs, each holding two bars, created above.
            MultiBarGraphViewDataSet graphDataSet = graphData.data.get(idx);
            MultiBarGraphViewDataSet.BarDataSet barData = graphDataSet.data.get(positive);
            // If "Significant other" and "Friends" were both chosen on a positive day, both
            // graphs' positive bars rise by 0.1. Three such days give about 0.3, as a
            // floating-point sum.
            barData.value += 0.1;
        }
    }

    /**
     * Appends one bar to the "after sex" or the "not after sex" slot, based on the latest
     * "Morning" result, valued by getBarGraphMeasurementValue.
     */
    public static void appendSexCorrelationData(BpAppDataManager.BarGraphCorrelationData barGraphCorrelationData,
                                                List<ScheduledActivity> activities,
                                                Gson gson,
                                                BpBaselineManager.CuffState state,
                                                BpMeasurement baseline,
                                                WeakReference<Resources> resourcesRef)
    {
        // Resources are read on every call, not only on the first, because each appended bar
        // carries its slot's color and label.
        Resources resources = resourcesRef.get();
        if (resources == null) {
            LogExt.e(BpCorrelationDataHelper.class,"Resources reference invalid");
            return;
        }
        int afterSexColor = ResourcesCompat.getColor(resources, R.color.paleGold2, null);
        int noSexColor = ResourcesCompat.getColor(resources, R.color.dustyOrange, null);

        String afterSexLabel = resources.getString(R.string.bp_after_sex);
        String noSexLabel = resources.getString(R.string.bp_not_after_sex);

        List<MultiBarGraphViewDataSet> data = barGraphCorrelationData.data;
        // Each slot starts with a single bar valued -1.0. Real bars are appended after it, so a
        // slot never holds fewer than one bar.
        if (data.isEmpty()) {
            MultiBarGraphViewDataSet afterSexGraphViewDataSet = new MultiBarGraphViewDataSet(null, new ArrayList<>());
            MultiBarGraphViewDataSet.BarDataSet afterSexDataSet = new MultiBarGraphViewDataSet.BarDataSet(-1.0, afterSexColor, afterSexLabel);
            afterSexGraphViewDataSet.addDataSet(afterSexDataSet);
            data.add(afterSexGraphViewDataSet);

            MultiBarGraphViewDataSet notAfterSexGraphViewDataSet = new MultiBarGraphViewDataSet(null, new ArrayList<>());
            MultiBarGraphViewDataSet.BarDataSet notAfterSexDataSet = new MultiBarGraphViewDataSet.BarDataSet(-1.0, noSexColor, noSexLabel);
            notAfterSexGraphViewDataSet.addDataSet(notAfterSexDataSet);
            data.add(notAfterSexGraphViewDataSet);
        }

        ScheduledActivity activity = BpDataProvider.findActivity(activities, "Morning");
        TaskResult taskResult = BpDataProvider.getMostRecentClientDataAsTaskResult(activity, gson);
        if (taskResult == null) {
            return;
        }

        // A result without a usable measurement adds no bar.
        BpMeasurement measurement = BpMeasurement.createFrom(taskResult);
        if (measurement == null) {
            return;
        }

        int graphIdx = -1;
        int color = 0;
        String label = null;
        // Only the exact answers "Yes" and "No" pick a slot. A missing or other answer leaves
        // graphIdx at -1 and returns.
        String result = StepResultHelper.findStringResult(taskResult, "sexLastNight");
        if (result != null) {
            if (result.equals("Yes")) {
                graphIdx = SEX_GRAPH_IDX;
                color = afterSexColor;
                label = afterSexLabel;
            } else if (result.equals("No")) {
                graphIdx = NO_SEX_GRAPH_IDX;
                color = noSexColor;
                label = noSexLabel;
            }
        }

        if (graphIdx < 0) {
            return;
        }

        double value = getBarGraphMeasurementValue(state, baseline, measurement);
        MultiBarGraphViewDataSet.BarDataSet barDataSet = new MultiBarGraphViewDataSet.BarDataSet(value, color, label);
        MultiBarGraphViewDataSet graphViewDataSet = data.get(graphIdx);
        graphViewDataSet.data.add(barDataSet);
    }

    /**
     * Runs the private overload for the Morning, Body and Mind and Night check-ins, in that order,
     * on the same data. Slots are created only by the first call to find an empty list, and each
     * check-in can add bars.
     */
    public static void appendCloseOthersCorrelationData(BpAppDataManager.BarGraphCorrelationData barGraphCorrelationData,
                                                        List<ScheduledActivity> activities,
                                                        Gson gson,
                                                        BpBaselineManager.CuffState state,
                                                        BpMeasurement baseline,
                                                        WeakReference<Resources> resourcesRef)
    {
        appendCloseOthersCorrelationData(barGraphCorrelationData, activities, gson, state, baseline, resourcesRef, "Morning");
        appendCloseOthersCorrelationData(barGraphCorrelationData, activities, gson, state, baseline, resourcesRef, "Body and Mind");
        appendCloseOthersCorrelationData(barGraphCorrelationData, activities, gson, state, baseline, resourcesRef, "Night");
    }

    /**
     * Adds one bar per recognized "whoAreYouWith" answer in the given check-in's latest result.
     * Every bar from one result carries the same measurement value.
     */
    private static void appendCloseOthersCorrelationData(BpAppDataManager.BarGraphCorrelationData barGraphCorrelationData,
                                                         List<ScheduledActivity> activities,
                                                         Gson gson,
                                                         BpBaselineManager.CuffState state,
                                                         BpMeasurement baseline,
                                                         WeakReference<Resources> resourcesRef,
                                                         String taskId)
    {
        Resources resources = resourcesRef.get();
        if (resources == null) {
            LogExt.e(BpCorrelationDataHelper.class,"Resources reference invalid");
            return;
        }
        int aloneColor = ResourcesCompat.getColor(resources, R.color.fadedOrange, null);
        int strangersColor = ResourcesCompat.getColor(resources, R.color.denim, null);
        int friendsColor = ResourcesCompat.getColor(resources, R.color.purplish, null);
        int familyColor = ResourcesCompat.getColor(resources, R.color.paleTeal, null);

        String aloneLabel = resources.getString(R.string.bp_alone);
        String strangersLabel = resources.getString(R.string.bp_strangers);
        String friendsLabel = resources.getString(R.string.bp_friends);
        String familyLabel = resources.getString(R.string.bp_family);

        List<MultiBarGraphViewDataSet> data = barGraphCorrelationData.data;
        // Slot order here must stay aligned with ALONE_GRAPH_IDX through FAMILY_GRAPH_IDX.
        if (data.isEmpty()) {
            MultiBarGraphViewDataSet aloneSet = new MultiBarGraphViewDataSet(null, new ArrayList<>());
            MultiBarGraphViewDataSet.BarDataSet aloneBarDataSet = new MultiBarGraphViewDataSet.BarDataSet(-1.0, aloneColor, aloneLabel);
            aloneSet.addDataSet(aloneBarDataSet);
            data.add(aloneSet);

            MultiBarGraphViewDataSet strangersSet = new MultiBarGraphViewDataSet(null, new ArrayList<>());
            MultiBarGraphViewDataSet.BarDataSet strangersBarDataSet = new MultiBarGraphViewDataSet.BarDataSet(-1.0, strangersColor, strangersLabel);
            strangersSet.addDataSet(strangersBarDataSet);
            data.add(strangersSet);

            MultiBarGraphViewDataSet friendsSet = new MultiBarGraphViewDataSet(null, new ArrayList<>());
            MultiBarGraphViewDataSet.BarDataSet friendsBarDataSet = new MultiBarGraphViewDataSet.BarDataSet(-1.0, friendsColor, friendsLabel);
            friendsSet.addDataSet(friendsBarDataSet);
            data.add(friendsSet);

            MultiBarGraphViewDataSet familySet = new MultiBarGraphViewDataSet(null, new ArrayList<>());
            MultiBarGraphViewDataSet.BarDataSet familyBarDataSet = new MultiBarGraphViewDataSet.BarDataSet(-1.0, familyColor, familyLabel);
            familySet.addDataSet(familyBarDataSet);
            data.add(familySet);
        }

        ScheduledActivity activity = BpDataProvider.findActivity(activities, taskId);
        TaskResult taskResult = BpDataProvider.getMostRecentClientDataAsTaskResult(activity, gson);
        if (taskResult == null) {
            return;
        }

        BpMeasurement measurement = BpMeasurement.createFrom(taskResult);
        if (measurement == null) {
            return;
        }


        // A null or empty answer list adds nothing, even if a measurement exists.
        List<String> results = BpStepResultHelper.findStringListResult("whoAreYouWith", taskResult);
        if (results == null || results.isEmpty()) {
            return;
        }

        for (String result: results) {
            int graphIdx = -1;
            int color = 0;
            String label = null;


            if (result.equals("No one")) {
                graphIdx = ALONE_GRAPH_IDX;
                color = aloneColor;
                label = aloneLabel;

            } else if (result.equals("Strangers")) {
                graphIdx = STRANGERS_GRAPH_IDX;
                color = strangersColor;
                label = strangersLabel;

            } else if (result.equals("Friends")) {
                graphIdx = FRIENDS_GRAPH_IDX;
                color = friendsColor;
                label = friendsLabel;

            } else if (result.equals("Other family")) {
                graphIdx = FAMILY_GRAPH_IDX;
                color = familyColor;
                label = familyLabel;
            }


            // Answers such as "Significant other" or "Coworkers" have no slot here and are
            // skipped, while the loop goes on to the next answer.
            if (graphIdx < 0) {
                continue;
            }

            double value = getBarGraphMeasurementValue(state, baseline, measurement);
            MultiBarGraphViewDataSet.BarDataSet barDataSet = new MultiBarGraphViewDataSet.BarDataSet(value, color, label);
            MultiBarGraphViewDataSet graphViewDataSet = data.get(graphIdx);
            graphViewDataSet.data.add(barDataSet);
        }
    }

    /**
     * Computes the value for one bar. For every cuff state except A_AND_D and OTHER it reads
     * baseline, so baseline must be non-null there. In the A_AND_D and OTHER case, baseline is not
     * used.
     */
    private static double getBarGraphMeasurementValue(BpBaselineManager.CuffState state, BpMeasurement baseline, BpMeasurement measurement) {

        if (state != BpBaselineManager.CuffState.A_AND_D && state != BpBaselineManager.CuffState.OTHER) {
            // percent change of the mean arterial pressure relative to the baseline
            double baselineMap = BpBloodPressureManager.calculateMeanArterialPressure(baseline.systolic, baseline.diastolic);
            double dataPointMap = BpBloodPressureManager.calculateMeanArterialPressure(measurement.systolic, measurement.diastolic);

            // Example: a baseline mean arterial pressure of 100 and a measurement of 110 give (110
            // - 100) / 100 * 100 = 10.0 percent. A zero baseline yields 0 instead of dividing by
            // zero.
            return baselineMap != 0 ? ((dataPointMap - baselineMap) / baselineMap) * 100d : 0;
        }

        // for a&d and other cuffs, return the measurement's systolic value
        return measurement.systolic;
    }
}
