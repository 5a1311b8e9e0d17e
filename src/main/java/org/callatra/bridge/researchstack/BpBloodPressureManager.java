/*
 * Loads blood pressure readings over a span of days and turns them into graph series and summary
 * values. getMeasurements asks BpDataProvider for scheduled activities grouped by day. On success,
 * a background AsyncTask turns each day's "Blood Pressure" client data into BpMeasurement objects
 * and can average each day into a single reading. It then builds systolic, diastolic and
 * mean-arterial-change series, along with min/max bounds and averages. The caller gets the result
 * through OnDataReadyListener, or an empty MeasurementData plus the Throwable on error.
 */
package org.callatra.bridge.researchstack;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.joda.time.DateTime;
import org.researchstack.backbone.result.TaskResult;
import org.callatra.bridge.rest.model.ScheduledActivity;
import org.callatra.research.bp.view.TrendsGraphViewDataSet;

public class BpBloodPressureManager {

    /**
     * Log tag for the parse and fetch messages below.
     */
    private static final String LOG_TAG = BpBloodPressureManager.class.getCanonicalName();

    // Result keys that are included in the client data.
    public static final List<String> INCLUDE_IN_CLIENT_DATA = Arrays.asList(
            "completion_sbp_result",
            "completion_dbp_result",
            "completion_hr_result",
            "completion_time_result",
            "cal_type",
            "watchYN"
    );

    /**
     * Fetch blood pressure measurements for the given date and number of days and return
     * formatted data for plotting a graph for this time period.
     */
    public void getMeasurements(DateTime endDate, int numberOfDays, final boolean averageEachDay,
                                final BpBaselineManager baselineManager, final OnDataReadyListener listener) {
        // Only the callbacks of this provider listener reach the caller: success hands off to the
        // parser task, and error reports straight back.
        BpDataProvider.getInstance().getDailyActivities(endDate, numberOfDays, new BpDataProvider.BpDailyActivitiesListener() {
            @Override
            public void success(TreeMap<DateTime, List<ScheduledActivity>> dailyActivities) {
                // The baseline is read from the manager here, before parsing starts, so the whole
                // run uses this one value for its percentage changes.
                MeasurementParserAsyncTask asyncTask =
                        new MeasurementParserAsyncTask(listener, baselineManager.getBaselineMeasurement(), averageEachDay);
                // AsyncTask runs the parsing in doInBackground off the main thread and then
                // delivers the result in onPostExecute on the main thread.
                asyncTask.execute(dailyActivities);
            }

            @Override
            public void error(Throwable error) {
                String errorDescription = error.getLocalizedMessage();
                Log.e(LOG_TAG, "Error while retrieving BP measurements: " + errorDescription);
                // The empty MeasurementData has non-null lists, so a listener can read them
                // without null checks even on failure; its numeric fields stay 0.
                listener.onDataReady(new MeasurementData(), error);
            }
        });
    }

    /**
     * @return the cached most recent blood pressure from history.
     */
    public BpMeasurement getMostRecentBloodPressure() {
        return BpPrefs.getInstance().getMostRecentBloodPressure();
    }

    /**
     * Weights diastolic two thirds and systolic one third, e.g. 120/80 gives 80 + 40/3 = 93.33.
     */
    public static double calculateMeanArterialPressure(double sbp, double dbp) {
        return dbp + ((sbp - dbp) * (1.0 / 3.0));
    }

    /**
     * Parses daily activities into measurements and graph data in the background, then reports to
     * the listener.
     */
    private static class MeasurementParserAsyncTask
            extends AsyncTask<TreeMap<DateTime, List<ScheduledActivity>>, Integer, MeasurementData> {

        /**
         * Set once in the constructor and only read afterwards; a null baseline disables the mean
         * arterial series.
         */
        OnDataReadyListener listener;
        BpMeasurement baseline;
        boolean averageEachDay;

        public MeasurementParserAsyncTask(OnDataReadyListener listener, BpMeasurement baseline, boolean averageEachDay) {
            this.listener = listener;
            this.baseline = baseline;
            this.averageEachDay = averageEachDay;
        }

        @SafeVarargs
        @Override
        protected final MeasurementData doInBackground(TreeMap<DateTime, List<ScheduledActivity>>... treeMaps) {
            // The Gson instance from BpTaskFactory is handed to getClientData to decode each
            // activity's stored client data.
            Gson gson = new BpTaskFactory().getGson();

            List<BpMeasurement> measurementList = new ArrayList<>();
            // getMeasurements passes a single map; TreeMap iterates its DateTime keys in ascending
            // order, so days are added oldest first.
            for (TreeMap<DateTime, List<ScheduledActivity>> dailyActivities : treeMaps) {
                for (DateTime date : dailyActivities.keySet()) {
                    List<ScheduledActivity> activities = dailyActivities.get(date);
                    ScheduledActivity bloodPressureActivity =
                            BpDataProvider.findActivity(activities, "Blood Pressure");
                    List<Map<String, Object>> clientData = BpDataProvider.getClientData(bloodPressureActivity, gson);
                    List<BpMeasurement> measurements = new ArrayList<>();

                    for (Map<String, Object> data: clientData) {
                        TaskResult result = BpDataProvider.getClientDataAsTaskResult(bloodPressureActivity, data);
                        // Entries that give no TaskResult are skipped silently; entries that give
                        // a result but no measurement are logged and dropped.
                        if (result != null) {
                            BpMeasurement measurement = BpMeasurement.createFrom(result);
                            if (measurement != null) {
                                measurements.add(measurement);
                            } else {
                                Log.d(LOG_TAG, "Ignoring ill-formatted measurement data " + result.toString());
                            }
                        }
                    }

                    // With averaging on, a day's readings collapse into one, e.g. 120/80 hr 60 and
                    // 130/90 hr 70 become 125/85 hr 65. Days with no readings add nothing in
                    // either mode.
                    if (averageEachDay && !measurements.isEmpty()) {
                        BpMeasurement measurement = new BpMeasurement();
                        // The averaged reading is stamped at noon of its day rather than at any
                        // real reading's time.
                        measurement.measurementTime = date.withTimeAtStartOfDay().plusHours(12).getMillis();
                        for (BpMeasurement m : measurements) {
                            measurement.diastolic += m.diastolic;
                            measurement.systolic += m.systolic;
                            measurement.hr += m.hr;
                        }
                        measurement.diastolic /= measurements.size();
                        measurement.systolic /= measurements.size();
                        measurement.hr /= measurements.size();
                        measurementList.add(measurement);
                    } else {
                        measurementList.addAll(measurements);
                    }
                }
            }

            List<TrendsGraphViewDataSet.TrendsGraphViewDateScorePair> systolicData = new ArrayList<>();
            List<TrendsGraphViewDataSet.TrendsGraphViewDateScorePair> diastolicData = new ArrayList<>();
            List<TrendsGraphViewDataSet.TrendsGraphViewDateScorePair> meanArterialData = new ArrayList<>();

            double averageMeanArterial = 0;
            double averageSystolic = 0;
            double averageDiastolic = 0;
            // Min starts at Double.MAX_VALUE and max at -Double.MAX_VALUE, so the first value
            // replaces both. With no measurements they stay at these extremes.
            double systolicMin = Double.MAX_VALUE;
            double systolicMax = -Double.MAX_VALUE;
            double diastolicMin = Double.MAX_VALUE;
            double diastolicMax = -Double.MAX_VALUE;
            double meanArterialMin = Double.MAX_VALUE;
            double meanArterialMax = -Double.MAX_VALUE;
            // The mean arterial series is built only when a baseline exists; otherwise
            // meanArterialData stays empty and averageMeanArterial stays 0.
            if (baseline != null) {
                double baselineMeanArterial = BpBloodPressureManager.calculateMeanArterialPressure(
                        baseline.systolic, baseline.diastolic
                );
                for (BpMeasurement measurement : measurementList) {
                    double mostRecentMeanArterial = BpBloodPressureManager.calculateMeanArterialPressure(
                            measurement.systolic, measurement.diastolic
                    );

                    double percentChange = 0;
                    // A zero baseline MAP would divide by zero, so its points are plotted as 0%.
                    // Example: baseline 120/80 (MAP 93.33) against 135/90 (MAP 105) gives about
                    // +12.5%.
                    if (baselineMeanArterial != 0) {
                        percentChange = (mostRecentMeanArterial - baselineMeanArterial) / baselineMeanArterial * 100;
                    }

                    // These bounds hold percentage changes, not pressures, matching the values in
                    // meanArterialData.
                    meanArterialMin = Math.min(percentChange, meanArterialMin);
                    meanArterialMax = Math.max(percentChange, meanArterialMax);

                    TrendsGraphViewDataSet.TrendsGraphViewDateScorePair pair =
                            new TrendsGraphViewDataSet.TrendsGraphViewDateScorePair(
                                    new Date(measurement.measurementTime), percentChange
                            );
                    meanArterialData.add(pair);

                    // The raw MAP is summed here, not the percentage, so averageMeanArterialValue
                    // is a pressure.
                    averageMeanArterial += mostRecentMeanArterial;
                }
            }

            // This pass runs with or without a baseline and fills the systolic and diastolic
            // series in the same order as measurementList.
            for (BpMeasurement measurement : measurementList) {
                systolicMin = Math.min(measurement.systolic, systolicMin);
                systolicMax = Math.max(measurement.systolic, systolicMax);
                diastolicMin = Math.min(measurement.diastolic, diastolicMin);
                diastolicMax = Math.max(measurement.diastolic, diastolicMax);

                TrendsGraphViewDataSet.TrendsGraphViewDateScorePair systolicPair =
                        new TrendsGraphViewDataSet.TrendsGraphViewDateScorePair(
                                new Date(measurement.measurementTime), measurement.systolic
                        );
                systolicData.add(systolicPair);

                TrendsGraphViewDataSet.TrendsGraphViewDateScorePair diastolicPair =
                        new TrendsGraphViewDataSet.TrendsGraphViewDateScorePair(
                                new Date(measurement.measurementTime), measurement.diastolic
                        );
                diastolicData.add(diastolicPair);

                averageSystolic += measurement.systolic;
                averageDiastolic += measurement.diastolic;
            }

            // Skipping the division on an empty list keeps the averages at 0 instead of NaN.
            if (measurementList.size() > 0) {
                averageSystolic /= measurementList.size();
                averageDiastolic /= measurementList.size();
                averageMeanArterial /= measurementList.size();
            }

            return new MeasurementData(
                    measurementList, systolicData, diastolicData, meanArterialData, systolicMin, systolicMax,
                    diastolicMin, diastolicMax, meanArterialMin, meanArterialMax, averageSystolic, averageDiastolic,
                    averageMeanArterial
            );
        }

        @Override
        protected void onPostExecute(final MeasurementData data) {
            super.onPostExecute(data);

            // A null error marks success; the error path in getMeasurements is the only one that
            // passes a Throwable.
            listener.onDataReady(data, null);
        }
    }

    /**
     * Result bundle for the graph: parallel point lists per series plus their bounds and averages.
     * Mean arterial bounds are percentages relative to the baseline.
     */
    public static class MeasurementData {
        public List<BpMeasurement> measurementList;
        public List<TrendsGraphViewDataSet.TrendsGraphViewDateScorePair> systolicData;
        public List<TrendsGraphViewDataSet.TrendsGraphViewDateScorePair> diastolicData;
        public List<TrendsGraphViewDataSet.TrendsGraphViewDateScorePair> meanArterialData;
        public double systolicMinValue;
        public double systolicMaxValue;
        public double diastolicMinValue;
        public double diastolicMaxValue;
        public double meanArterialMinValue;
        public double meanArterialMaxValue;
        public double averageSystolicValue;
        public double averageDiastolicValue;
        public double averageMeanArterialValue;

        /**
         * Empty result with non-null lists, used on the error path.
         */
        public MeasurementData() {
            measurementList = new ArrayList<>();
            systolicData = new ArrayList<>();
            diastolicData = new ArrayList<>();
            meanArterialData = new ArrayList<>();
        }

        public MeasurementData(List<BpMeasurement> measurementList,
                               List<TrendsGraphViewDataSet.TrendsGraphViewDateScorePair> systolicData,
                               List<TrendsGraphViewDataSet.TrendsGraphViewDateScorePair> diastolicData,
                               List<TrendsGraphViewDataSet.TrendsGraphViewDateScorePair> meanArterialData,
                               double systolicMinValue,
                               double systolicMaxValue,
                               double diastolicMinValue,
                               double diastolicMaxValue,
                               double meanArterialMinValue,
                               double meanArterialMaxValue,
                               double averageSystolicValue,
                               double averageDiastolicValue,
                               double averageMeanArterialValue) {

            this.measurementList = measurementList;
            this.systolicData = systolicData;
            this.diastolicData = diastolicData;
            this.meanArterialData = meanArterialData;
            this.systolicMinValue = systolicMinValue;
            this.systolicMaxValue = systolicMaxValue;
            this.diastolicMinValue = diastolicMinValue;
            this.diastolicMaxValue = diastolicMaxValue;
            this.meanArterialMinValue = meanArterialMinValue;
            this.meanArterialMaxValue = meanArterialMaxValue;
            this.averageSystolicValue = averageSystolicValue;
            this.averageDiastolicValue = averageDiastolicValue;
            this.averageMeanArterialValue = averageMeanArterialValue;
        }
    }

    /**
     * Receives the parsed data, with error non-null only when fetching the activities failed.
     */
    public interface OnDataReadyListener {
        void onDataReady(MeasurementData data, Throwable error);
    }
}
