/*
 * Fetches a range of days of scheduled activities through BpDataProvider and turns them, on a
 * background AsyncTask, into one AppData bundle for display. The bundle holds per-day check-in
 * results, per-day body-map touches (raw and normalized), feeling-grid counts and three bar-graph
 * correlation sets. getAppData needs a baseline measurement from the baseline manager; without one
 * nothing is fetched and the listener is never called. On a fetch error the listener gets an empty
 * AppData. On success the parser task walks the days and hands its result to the listener from
 * onPostExecute, which AsyncTask runs on the main thread. The nested data classes carry the
 * results, and BodyMapData also converts to and from JSON with Gson.
 */
package org.callatra.bridge.researchstack;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.support.annotation.DrawableRes;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.joda.time.DateTime;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.utils.LogExt;
import org.researchstack.backbone.utils.StepResultHelper;
import org.callatra.bridge.rest.model.ScheduledActivity;
import org.callatra.research.bp.view.MultiBarGraphViewDataSet;
import org.callatra.research.bp.view.TrendsGraphViewDataSet;

/**
 * Handles the conversion of server data into app data objects.
 */
public class BpAppDataManager {
    /**
     * Callback that receives the finished AppData, either fully parsed or empty after a fetch
     * error.
     */
    public interface OnDataReadyListener {
        void onDataReady(AppData appData);
    }

    /**
     * Starts the fetch and returns at once; the result arrives later through the listener, or
     * never if the baseline measurement is missing.
     */
    public void getAppData(Context context, DateTime date, int numDays,
            BpBaselineManager baselineManager, OnDataReadyListener listener)
    {
        // Both values are read once here and captured as finals, so the background parse uses this
        // snapshot even if the manager changes later.
        final BpBaselineManager.CuffState cuffState = baselineManager.getCuffState();
        final BpMeasurement baselineMeasurement = baselineManager.getBaselineMeasurement();
        // An early return here skips the listener entirely, so callers waiting on onDataReady get
        // no call at all.
        if (baselineMeasurement == null) {
            LogExt.e(BpAppDataManager.class, "Get app data failed, no baseline measurement");
            return;
        }

        // Weak ref to resources so we can access in an async task
        final WeakReference<Resources> resourcesWeak = new WeakReference<>(context.getResources());

        // Get recent data from the server and process them
        // Get daily activities
        BpDataProvider.getInstance().getDailyActivities(date, numDays, new BpDataProvider.BpDailyActivitiesListener() {

            @Override
            public void success(TreeMap<DateTime, List<ScheduledActivity>> dailyActivities) {
                // Parsing runs off the calling thread because it deserializes client data for
                // every activity of every day.
                new AppDataParserAsyncTask(cuffState, baselineMeasurement, resourcesWeak, listener).execute(dailyActivities);
            }

            @Override
            public void error(Throwable exception) {
                String message = exception.getLocalizedMessage();
                Log.e(LOG_TAG, "Error while retrieving BP measurements: " + message);
                // The no-argument AppData has CuffState.NONE and empty collections, so the UI can
                // render a blank state instead of waiting.
                listener.onDataReady(new AppData()); // give app data even if it's empty
            }
        });
    }

    /**
     * Builds AppData from a map of day to that day's activities; all fields are set once in the
     * constructor and only read afterwards.
     */
    private static class AppDataParserAsyncTask extends AsyncTask<TreeMap<DateTime, List<ScheduledActivity>>, Integer, AppData> {
        BpBaselineManager.CuffState cuffState;
        BpMeasurement baselineMeasurement;
        WeakReference<Resources> resources;
        OnDataReadyListener listener;

        public AppDataParserAsyncTask(BpBaselineManager.CuffState cuffState,
                BpMeasurement baselineMeasurement,
                WeakReference<Resources> resources,
                OnDataReadyListener listener) {
            this.cuffState = cuffState;
            this.baselineMeasurement = baselineMeasurement;
            this.resources = resources;
            this.listener = listener;
        }

        @Override
        protected AppData doInBackground(TreeMap<DateTime, List<ScheduledActivity>>... treeMaps) {
            // One Gson instance, configured by BpTaskFactory, is shared by every parse in this run
            // so all client data is decoded the same way.
            Gson gson = new BpTaskFactory().getGson();

            FeelingGridCountData feelingGridCountData = new FeelingGridCountData();
            TreeMap<DateTime, CheckInBodyMapData> bodyMapDataMap = new TreeMap<>();
            TreeMap<DateTime, List<CheckInResult>> checkInResultsList = new TreeMap<>();
            BarGraphCorrelationData sexCorrelationData = new BarGraphCorrelationData();
            BarGraphCorrelationData closeOthersCorrelationData = new BarGraphCorrelationData();
            BarGraphCorrelationData socialCorrelationData = new BarGraphCorrelationData();

            // execute passes a single map, but the varargs loop would merge several maps into the
            // same accumulators, with a later map overwriting days already present.
            for (TreeMap<DateTime, List<ScheduledActivity>> dailyActivities : treeMaps) {
                for (DateTime day : dailyActivities.keySet()) {
                    List<ScheduledActivity> list = dailyActivities.get(day);

                    // Body map data
                    bodyMapDataMap.put(day, createBodyMapData(list, gson));

                    // Feeling grid counts
                    appendFeelingGridData(feelingGridCountData, list, gson);

                    // CheckInResults
                    checkInResultsList.put(day, BpFeedDataHelper.createCheckInResults(cuffState, baselineMeasurement, resources, day, list, gson));

                    // Graph data for the current day
                    BpCorrelationDataHelper.appendSocialCorrelationData(socialCorrelationData, list, gson, resources);
                    // Unlike the social data, the sex and close-others data sets also take the
                    // cuff state and baseline measurement.
                    BpCorrelationDataHelper.appendSexCorrelationData(sexCorrelationData, list, gson, cuffState, baselineMeasurement, resources);
                    BpCorrelationDataHelper.appendCloseOthersCorrelationData(closeOthersCorrelationData, list, gson, cuffState, baselineMeasurement, resources);
                }
            }

            // Normalized body map points
            List<PointF> normalizedBackData = new ArrayList<>();
            // Each touch is divided by the width and height of its own body map, so touches from
            // maps of different sizes share one scale; for example, touch (50, 100) on a map with
            // w 200 and h 400 becomes (0.25, 0.25).
            List<PointF> normalizedFrontData = new ArrayList<>();

            // TreeMap values come in ascending date order, so the normalized lists are ordered by
            // day and then by touch order within each map.
            for (CheckInBodyMapData data : bodyMapDataMap.values()) {
                for (BodyMapData.BodyMapTouch touch : data.backBodyMap.touchList) {
                    normalizedBackData.add(new PointF((float) touch.x / data.backBodyMap.w, (float) touch.y / data.backBodyMap.h));
                }

                for (BodyMapData.BodyMapTouch touch : data.frontBodyMap.touchList) {
                    normalizedFrontData.add(new PointF((float) touch.x / data.frontBodyMap.w, (float) touch.y / data.frontBodyMap.h));
                }
            }

            // The sex and close-others sets are averaged down to one bar per data set before being
            // stored, while the social set is passed on with its per-day values.
            return new AppData(cuffState,
                    checkInResultsList,
                    bodyMapDataMap,
                    normalizedBackData,
                    normalizedFrontData,
                    feelingGridCountData,
                    sexCorrelationData.averageBarGraphCorrelationData(),
                    closeOthersCorrelationData.averageBarGraphCorrelationData(),
                    socialCorrelationData);
        }

        /**
         * Picks which activity holds the day's body maps, then reads the back and front map JSON
         * strings from its most recent client data.
         */
        private CheckInBodyMapData createBodyMapData(List<ScheduledActivity> list, Gson gson) {
            ScheduledActivity activity = BpDataProvider.findActivity(list, "Morning");

            // Schema versions below 8 read the body map from the night activity
            int schemaVersion = BpFeedDataHelper.getSchemaVersionFromClientData(activity, gson);
            // The schema version is read from the morning activity's client data, and only
            // versions below 8 switch the lookup to the night activity.
            if (schemaVersion < 8) {
                activity = BpDataProvider.findActivity(list, "Night");
            }

            TaskResult taskResult = BpDataProvider.getMostRecentClientDataAsTaskResult(activity, gson);

            // When a result is not found and the string is null, fromJson returns an empty
            // BodyMapData, so each day still gets non-null front and back maps.
            String backBodyMapStr = StepResultHelper.findStringResult(taskResult, BODY_MAP_BACK_RESULT_ID);
            BodyMapData backBodyMap = BodyMapData.fromJson(backBodyMapStr, gson);

            String frontBodyMapStr = StepResultHelper.findStringResult(taskResult, BODY_MAP_FRONT_RESULT_ID);
            BodyMapData frontBodyMap = BodyMapData.fromJson(frontBodyMapStr, gson);

            return new CheckInBodyMapData(backBodyMap, frontBodyMap);
        }

        /**
         * Adds the day's feeling-grid selections to the running counts in existingData rather than
         * returning a new object.
         */
        private void appendFeelingGridData(FeelingGridCountData existingData, List<ScheduledActivity> list, Gson gson) {
            ScheduledActivity activity = BpDataProvider.findActivity(list, "Body and Mind");
            TaskResult taskResult = BpDataProvider.getMostRecentClientDataAsTaskResult(activity, gson);
            StepResult stepResult = StepResultHelper.findStepResult(taskResult, FEELING_GRID_STEP_ID);

            if (stepResult != null && stepResult.getResult() != null) {
                List<String> result = new ArrayList<>();

                // A single selection may be stored as a plain String and several as a list;
                // wrapping the String lets one loop handle both.
                if (stepResult.getResult() instanceof String) { // Result may or may not be a string...
                    result.add((String) stepResult.getResult());
                } else {
                    result = (List<String>) stepResult.getResult();
                }

                // Every entry counts once, so duplicates add up: two "Positive and Activated"
                // entries raise positiveActivatedCount by 2, and any unrecognized label is
                // ignored.
                for (int i = 0; i < result.size(); i++) {
                    String feeling = result.get(i);
                    switch (feeling) {
                        case "Positive and Activated":
                            existingData.positiveActivatedCount++;
                            break;
                        case "Positive and Not Activated":
                            existingData.positiveNotActivatedCount++;
                            break;
                        case "Negative and Activated":
                            existingData.negativeActivatedCount++;
                            break;
                        case "Negative and Not Activated":
                            existingData.negativeNotActivatedCount++;
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(AppData appData) {
            super.onPostExecute(appData);
            // Runs on the main thread, so the listener can update views directly.
            listener.onDataReady(appData);
        }
    }

    /**
     * Every field has a non-null default, so an AppData built with the no-argument constructor can
     * be read without null checks.
     */
    public static class AppData {
        public BpBaselineManager.CuffState cuffState = BpBaselineManager.CuffState.NONE;
        public TreeMap<DateTime, List<CheckInResult>> feedData = new TreeMap<>();
        /**
         * Filled with the per-day maps from createBodyMapData, which may come from either the
         * morning or the night activity.
         */
        public TreeMap<DateTime, CheckInBodyMapData> eveningBodyMapData = new TreeMap<>();
        public List<PointF> normalizedBackData = new ArrayList<>();
        public List<PointF> normalizedFront = new ArrayList<>();
        public FeelingGridCountData feelingGridCountData = new FeelingGridCountData();
        public BarGraphCorrelationData sexCorrelationData = new BarGraphCorrelationData();
        public BarGraphCorrelationData closeOthersCorrelationData = new BarGraphCorrelationData();
        public BarGraphCorrelationData socialCorrelationData = new BarGraphCorrelationData();

        public AppData(BpBaselineManager.CuffState cuffState,
                TreeMap<DateTime, List<CheckInResult>> feedData,
                TreeMap<DateTime, CheckInBodyMapData> eveningBodyMapData,
                List<PointF> normalizedBackData,
                List<PointF> normalizedFront,
                FeelingGridCountData feelingGridCountData,
                BarGraphCorrelationData sexCorrelationData,
                BarGraphCorrelationData closeOthersCorrelationData,
                BarGraphCorrelationData socialCorrelationData) {
            this.cuffState = cuffState;
            this.feedData = feedData;
            this.eveningBodyMapData = eveningBodyMapData;
            this.normalizedBackData = normalizedBackData;
            this.normalizedFront = normalizedFront;
            this.feelingGridCountData = feelingGridCountData;
            this.sexCorrelationData = sexCorrelationData;
            this.closeOthersCorrelationData = closeOthersCorrelationData;
            this.socialCorrelationData = socialCorrelationData;
        }

        public AppData() {
        }
    }

    public static class BarGraphCorrelationData {
        public List<MultiBarGraphViewDataSet> data = new ArrayList<>();

        /**
         * Collapses each non-empty data set in place to a single bar that keeps the first entry's
         * color and label. Only non-negative values are averaged; for example, values 2, -1 and 4
         * give a count of 2, a sum of 6 and an average of 3.0. If every value is negative, or the
         * sum is 0, the bar is 0. Empty data sets are left untouched, and the method returns this
         * for chaining.
         */
        public BarGraphCorrelationData averageBarGraphCorrelationData() {
            // Filter out negative values and average out the correlation data over time
            for (int i = 0; i < data.size(); i++) {
                MultiBarGraphViewDataSet dataSet = data.get(i);
                if (!dataSet.data.isEmpty()) {
                    int colorId = dataSet.data.get(0).colorId;
                    String label = dataSet.data.get(0).label;
                    double valueSum = 0;
                    int numOfDays = 0;

                    for (MultiBarGraphViewDataSet.BarDataSet datum : dataSet.data) {
                        if (datum.value >= 0) {
                            numOfDays++;
                            valueSum += datum.value;
                        }
                    }

                    // Color and label were copied out above because clearing drops the first entry
                    // they came from.
                    dataSet.data.clear();

                    double averageValue = 0;
                    if (numOfDays > 0 && valueSum > 0) {
                        averageValue = valueSum / (double)numOfDays;
                    }

                    dataSet.data.add(new MultiBarGraphViewDataSet.BarDataSet(averageValue, colorId, label));
                }
            }
            return this;
        }
    }

    /**
     * Holds trend graph data sets with the range of their values.
     */
    public static class GraphCorrelationData {
        public int minValue;
        public int maxValue;
        public List<TrendsGraphViewDataSet> graphDataSetList;

        public GraphCorrelationData(int min, int max, List<TrendsGraphViewDataSet> data) {
            this.minValue = min;
            this.maxValue = max;
            this.graphDataSetList = data;
        }

        /**
         * The bounds start at opposite extremes, so the first value folded in with a min or max
         * comparison replaces both.
         */
        public GraphCorrelationData() {
            this.minValue = Integer.MAX_VALUE;
            this.maxValue = Integer.MIN_VALUE;
            this.graphDataSetList = new ArrayList<>();
        }
    }

    /**
     * One check-in entry of a day's feed; the feed keeps a list of these per day, keyed by date.
     */
    public static class CheckInResult {
        public String taskId;
        public DateTime date;
        @DrawableRes
        public int headerImageRes;
        /**
         * The list reference is final, but entries can still be added to it.
         */
        public final List<String> bloodPressureStrList = new ArrayList<>();
        /**
         * A TreeMap, so result groups come out in sorted key order.
         */
        public TreeMap<String, String> resultGroupMap = new TreeMap<>();
    }

    /**
     * Running totals for the four feeling-grid quadrants, raised by appendFeelingGridData across
     * all days.
     */
    public static class FeelingGridCountData {
        public int positiveActivatedCount = 0;
        public int positiveNotActivatedCount = 0;
        public int negativeActivatedCount = 0;
        public int negativeNotActivatedCount = 0;

        public FeelingGridCountData(int positiveActivated, int positiveNotActivated, int negativeActivated, int negativeNotActivated) {
            this.positiveActivatedCount = positiveActivated;
            this.positiveNotActivatedCount = positiveNotActivated;
            this.negativeActivatedCount = negativeActivated;
            this.negativeNotActivatedCount = negativeNotActivated;
        }

        public FeelingGridCountData() {

        }
    }

    public static class CheckInBodyMapData {
        public BodyMapData backBodyMap;
        public BodyMapData frontBodyMap;

        public CheckInBodyMapData(BodyMapData backBodyMap, BodyMapData frontBodyMap) {
            this.backBodyMap = backBodyMap;
            this.frontBodyMap = frontBodyMap;
        }

        /**
         * Gives two empty maps rather than nulls, so touch lists can be iterated directly.
         */
        public CheckInBodyMapData() {
            this.backBodyMap = new BodyMapData();
            this.frontBodyMap = new BodyMapData();
        }
    }

    /**
     * The parser divides each touch's x by w and its y by h, so these must describe the same
     * coordinate space as touchList.
     */
    public static class BodyMapData {
        public long t;
        public int w;
        public int h;
        public List<BodyMapTouch> touchList;

        private static final TypeToken<List<BodyMapTouch>> TOUCH_LIST_TYPE = new TypeToken<List<BodyMapTouch>>() {};

        /**
         * Rounds each float point to the nearest int, for example (10.5, 3.4) becomes (11, 3), so
         * stored touches lose their sub-pixel precision.
         */
        public BodyMapData(long t, int w, int h, List<PointF> touchList) {
            this.t = t;
            this.w = w;
            this.h = h;

            this.touchList = new ArrayList<>();
            for (PointF point : touchList) {
                this.touchList.add(new BodyMapTouch(Math.round(point.x), Math.round(point.y)));
            }
        }

        public BodyMapData() {
            this.touchList = new ArrayList<>();
        }

        /**
         * A null string gives an empty object instead of null; Gson uses the no-argument
         * constructor, so JSON that has no touchList key keeps the empty list.
         */
        public static BodyMapData fromJson(String json, Gson gson) {
            if (json == null) {
                return new BodyMapData();
            }
            return gson.fromJson(json, BodyMapData.class);
        }

        /**
         * Builds through the rounding constructor, so the JSON holds integer touch coordinates.
         */
        public static String toJson(long t, int w, int h, List<PointF> touchList, Gson gson) {
            BodyMapData data = new BodyMapData(t, w, h, touchList);
            return gson.toJson(data, BodyMapData.class);
        }

        public static String toJson(BodyMapData data, Gson gson) {
            return gson.toJson(data, BodyMapData.class);
        }

        /**
         * One touch in integer map coordinates; the no-argument constructor lets Gson create
         * instances while parsing.
         */
        public static class BodyMapTouch {
            public int x;
            public int y;

            public BodyMapTouch(int x, int y) {
                this.x = x;
                this.y = y;
            }

            public BodyMapTouch() {
            }
        }
    }

    private static final String LOG_TAG = BpAppDataManager.class.getCanonicalName();
    public static final String FEELING_GRID_STEP_ID = "feelingGrid";
    public static final String BODY_MAP_RESULT_SUFFIX = "BodyMap";
    /**
     * Result ids are the step ids with the suffix added, so the front result id reads
     * "bodyMapFrontBodyMap".
     */
    public static final String BODY_MAP_FRONT_RESULT_ID = "bodyMapFront" + BODY_MAP_RESULT_SUFFIX;
    public static final String BODY_MAP_BACK_RESULT_ID = "bodyMapBack" + BODY_MAP_RESULT_SUFFIX;
    public static final String BODY_MAP_FRONT_STEP_ID = "bodyMapFront";
    public static final String BODY_MAP_BACK_STEP_ID = "bodyMapBack";
}
