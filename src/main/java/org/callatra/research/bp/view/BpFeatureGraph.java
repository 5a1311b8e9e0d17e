/*
 * Draws a live graph of a streamed signal: samples are averaged over short intervals and each
 * average becomes one point in a window of the last few seconds. addData collects samples; once a
 * timestamp passes RUNNING_AVG_PERIOD beyond the last averaging, it averages and clears them, and
 * after the startup delay rescales the y-axis from recent averages and appends the point to the
 * first data set. The visible window ends GRAPH_DELAY_TIME before now and spans timeWindowMs, and
 * reset clears all state before a new session.
 */
package org.callatra.research.bp.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.callatra.research.bp.R;

public class BpFeatureGraph extends BpTrendsGraphView {
    /**
     * Milliseconds between averages.
     */
    private static final long RUNNING_AVG_PERIOD = 60l;
    /**
     * Number of recent averages that decide the y-axis bounds.
     */
    private static int WINDOW_BOUNDS_LIST_SIZE = 100;
    /**
     * Margin added below the minimum and above the maximum average.
     */
    private static int WINDOW_BOUNDS_PADDING = 1000;

    private static final long GRAPH_DELAY_START = 1000l;// tracking data will be ignored within this window
    private static final long GRAPH_DELAY_TIME = 200L; // latency internal to graph

    /**
     * Rolling buffer holding at most WINDOW_BOUNDS_LIST_SIZE averages.
     */
    private List<Double> windowBoundsList = new ArrayList<>(WINDOW_BOUNDS_LIST_SIZE);
    // This is the average value to be displayed over time.  We calculate the average every
    // RUNNING_AVG_PERIOD milliseconds and store it as a single point
    private Long graphStartTime = null;
    private List<Double> runningAverageList = new ArrayList<>();
    /**
     * The first comparison after construction or reset is against wall-clock milliseconds, so
     * sample timestamps are expected on that clock.
     */
    private long lastRunningAverageCalculationTime = System.currentTimeMillis();
    @Nullable
    private TrendsGraphViewDataSet currentValidSet = null;
    @Nullable
    private TrendsGraphViewDataSet currentInvalidSet = null;

    private long timeWindowMs;

    public BpFeatureGraph(Context context) {
        super(context);
    }

    public BpFeatureGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BpFeatureGraph(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BpFeatureGraph(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setTimeWindowInMs(long windowInMs) {
        timeWindowMs = windowInMs;
    }

    @Override
    protected void commonInit() {
        super.commonInit();

        // Starts empty; firstSet creates the single data set on first use.
        dataSets = new ArrayList<>();
        setGraphDurationInDays(1);
        setHideLegends(true);
        setHideVerticalLines(true);
        setYAxisMin(0);
        // Initial bounds only; the first plotted average replaces them through
        // refreshWindowBounds.
        setYAxisMax(600000);
        setTimeWindowInMs(5000);
        setEnableHighlighting(false);
        setHideFutureDataPoints(false);
    }

    public void reset() {
        graphStartTime = null;
        windowBoundsList.clear();
        runningAverageList.clear();
        lastRunningAverageCalculationTime = System.currentTimeMillis();
        firstSet().data.clear();
    }

    @Override
    protected long getGraphStartTime() {
        // With a 5000 ms window, the graph spans from now minus 5200 to now minus 200.
        return new DateTime(getGraphEndTime()).minusMillis((int) timeWindowMs).toDate().getTime();
    }

    @Override
    protected long getGraphEndTime() {
        return DateTime.now().minusMillis((int) GRAPH_DELAY_TIME).toDate().getTime();
    }

    public void addData(double data, double quality, long timestamp) {
        // Negative quality drops the sample; otherwise quality is not used.
        if (quality < 0) { // not used at all
            return;
        }
        if (graphStartTime == null) {
            graphStartTime = System.currentTimeMillis();
        }

        //accumulate data
        runningAverageList.add(data);

        // Strictly greater: with the last averaging at 1000, a sample at 1060 waits and one at
        // 1061 triggers, and the average includes this sample.
        if (timestamp - lastRunningAverageCalculationTime > RUNNING_AVG_PERIOD) { // time to find an average
            double average = computeAverage();

            runningAverageList.clear();

            // Measured on the wall clock from the first accepted sample; averages within the first
            // second are computed but discarded.
            if ((System.currentTimeMillis() - graphStartTime) > GRAPH_DELAY_START) { // skip anything within first GRAPH_DELAY_START ms
                // this helps filter an errant data reading on startup
                refreshWindowBounds(average);
                firstSet().data.add(new TrendsGraphViewDataSet.TrendsGraphViewDateScorePair(new Date(timestamp),
                        average));
            }

            // Advanced even when the point was skipped, so the next interval starts here.
            lastRunningAverageCalculationTime = timestamp;
        }
        invalidate();
    }

    protected double computeAverage() {
        double average = 0d;
        // Returns 0 for an empty list, though addData always adds a sample before averaging.
        if (!runningAverageList.isEmpty()) {
            double sum = 0d;
            for (Double dataPoint : runningAverageList) {
                sum += dataPoint;
            }
            average = sum / runningAverageList.size();
        }
        return average;
    }

    protected void refreshWindowBounds(double averageForThisInterval) {
        windowBoundsList.add(averageForThisInterval);
        // The 101st entry pushes out the oldest.
        if (windowBoundsList.size() > WINDOW_BOUNDS_LIST_SIZE) {
            windowBoundsList.remove(0);
        }
        double minValue = Double.MAX_VALUE;
        double maxValue = -Double.MAX_VALUE;
        for (double value : windowBoundsList) {
            minValue = Math.min(minValue, value);
            maxValue = Math.max(maxValue, value);
        }
        // For example, averages ranging from 5000 to 8000 give axis bounds of 4000 and 9000; the
        // int cast truncates.
        setYAxisMin((int) (minValue - WINDOW_BOUNDS_PADDING));
        setYAxisMax((int) (maxValue + WINDOW_BOUNDS_PADDING));
    }

    protected TrendsGraphViewDataSet firstSet() {
        // Recreates a single unlabeled data set if none exists, so addData and reset always have a
        // set to write to.
        if (dataSets == null || dataSets.isEmpty()) {
            dataSets = new ArrayList<>();
            TrendsGraphViewDataSet dataSet = new TrendsGraphViewDataSet();
            dataSet.colorId = R.color.greenyBlue;
            dataSet.label = "";
            dataSets.add(dataSet);

            return dataSet;
        }
        return dataSets.get(0);
    }
}
