/*
 * Shows insight bar graphs built from the last 14 days of app data. refreshData first checks the
 * account creation date: a missing date shows an alert, and an account still in its first insights
 * week shows the days remaining and loads nothing. Otherwise it waits for the baseline manager,
 * records its cuff state, waits for the app data manager, fetches the data and hands it with the
 * cuff state to the per-graph refresh methods. The sex and close-others graphs get padded Y bounds
 * from findMin and findMax, and the events graph is always hidden.
 */
package org.callatra.research.bp;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.researchstack.backbone.utils.TextUtils;
import org.callatra.bridge.researchstack.BpAppDataManager;
import org.callatra.bridge.researchstack.BpBaselineManager;
import org.callatra.bridge.researchstack.BpDataProvider;
import org.callatra.research.bp.view.BpHistoryGraphViewGroup;
import org.callatra.research.bp.view.BpMultiBarGraphView;
import org.callatra.research.bp.view.MultiBarGraphViewDataSet;

public class BpInsightGraphsActivity extends Activity {
    /**
     * Number of days before the start of today at which the app data request begins.
     */
    private static final int GRAPH_DURATION_IN_DAYS = 14;

    protected SwipeRefreshLayout swipeContainer;
    protected BpMultiBarGraphView socialGraphView, sexGraphView, closeOthersGraphView, eventsGraphView;
    protected TextView daysLeftToUnlockTextView, sexGraphDescription, closeOthersDescription;

    protected LinearLayout sexGraphLegendContainer, closeOthersGraphLegendContainer, eventsGraphLegendContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, so the layout is inflated after the font scale call.
        TextUtils.adjustFontScale(this.getResources().getConfiguration(), this, 1.3f);

        super.setContentView(R.layout.bp_activity_insight_graphs);

        this.swipeContainer = this.findViewById(R.id.swipe_container);
        // Pulling down reruns the whole load, including the creation-date and first-week checks.
        this.swipeContainer.setOnRefreshListener(this::refreshData);

        Activity activity = this;
        this.findViewById(R.id.bp_button_close).setOnClickListener(view -> activity.finish());

        this.daysLeftToUnlockTextView = this.findViewById(R.id.bp_graph_insights_days_to_unlock_text);

        this.socialGraphView = this.findViewById(R.id.bp_graph_insights_social_graph);
        this.sexGraphView = this.findViewById(R.id.bp_graph_insights_sex_graph);
        this.sexGraphDescription = this.findViewById(R.id.bp_sex_graph_text);
        this.sexGraphLegendContainer = this.findViewById(R.id.bp_graph_insights_sex_graph_legend);

        this.closeOthersGraphView = this.findViewById(R.id.bp_graph_insights_close_other_graph);
        this.closeOthersDescription = this.findViewById(R.id.bp_close_others_graph_description);
        this.closeOthersGraphLegendContainer = this.findViewById(R.id.bp_graph_insights_close_other_graph_legend);

        this.eventsGraphView = this.findViewById(R.id.bp_graph_insights_events_graph);
        this.eventsGraphLegendContainer = this.findViewById(R.id.bp_graph_insights_events_graph_legend);

        this.refreshData();
    }

    protected void refreshData() {
        // Every path below turns the spinner off: after the alert, after the first-week text, or
        // in the app data callback.
        this.swipeContainer.setRefreshing(true);

        DateTime createdOn = BpDataProvider.getInstance().getParticipantCreatedOn();
        if (createdOn == null) {
            // Show an error and do nothing else.
            String toastText = "We could not find the date your account was created.  Please try " +
                    "to login to the app again.";
            BpMainApplication.showErrorAlert(this, toastText);
            this.swipeContainer.setRefreshing(false);
            return;
        }

        DateTime currentDate = DateTime.now();

        // During the first week no graphs are loaded. The text fills bp_complete_to_unlock with
        // the day count from getDaysUntilNextInsight.
        if (BpInsightsFragment.getInsightsState(createdOn, currentDate) == BpInsightsFragment.InsightsState.WEEK1) {
            int daysLeftToUnlock = BpInsightsFragment.getDaysUntilNextInsight(createdOn, currentDate);

            this.daysLeftToUnlockTextView.setText(String.format(this.getString(R.string.bp_complete_to_unlock), daysLeftToUnlock));

            this.daysLeftToUnlockTextView.setVisibility(View.VISIBLE);

            this.swipeContainer.setRefreshing(false);
        } else {
            this.daysLeftToUnlockTextView.setVisibility(View.GONE);
            BpInsightGraphsActivity activity = this;
            BpDataProvider.getInstance().waitForManagerInitialization((BpDataProvider.BaselineManagerInitializationListener) ( manager) -> {
                // Cuff state is read once here and passed on, where it picks the description
                // strings for the sex and close-others graphs.
                BpBaselineManager.CuffState cuffState = manager.getCuffState();

                BpDataProvider.getInstance().waitForManagerInitialization((BpDataProvider.AppDataInitializationListener) ( appDataManager ) -> {
                    // The start is today at midnight minus 14 days, and the callback fills every
                    // graph.
                    appDataManager.getAppData(activity, DateTime.now().withTimeAtStartOfDay()
                            .minusDays(GRAPH_DURATION_IN_DAYS), 15, manager, (appData) -> {
                        activity.swipeContainer.setRefreshing(false);

                        this.refreshData(appData, cuffState);
                    });
                });
            });
        }
    }

    protected void refreshData(BpAppDataManager.AppData appData, BpBaselineManager.CuffState cuffState) {
        this.refreshSocialGraph(appData);
        this.refreshSexGraph(appData, cuffState);
        this.refreshCloseOthersGraph(appData, cuffState);
        this.refreshEventsGraph(appData);
    }

    protected void refreshSocialGraph(BpAppDataManager.AppData appData) {
        this.socialGraphView.clearData();

        this.socialGraphView.setXAxisLabels(this.createXAxisLabels(appData.socialCorrelationData));

        List<org.callatra.research.bp.view.BpMultiBarGraphView.LegendHolder> legendHolderList = new ArrayList<>();

        // Unlike createLegendHolders, the social legend takes every bar of the first data set, one
        // entry per bar, so with no data sets the legend is empty.
        if (!appData.socialCorrelationData.data.isEmpty()) {
            for (MultiBarGraphViewDataSet.BarDataSet bar : appData.socialCorrelationData.data.get(0).data) {
                legendHolderList.add(new BpMultiBarGraphView.LegendHolder(bar.label, bar.colorId));
            }
        }

        this.socialGraphView.setLegendList(legendHolderList);

        this.socialGraphView.addDataSetList(appData.socialCorrelationData.data);

        this.socialGraphView.invalidate();
        this.socialGraphView.setVisibility(View.VISIBLE);
    }

    protected void refreshSexGraph(BpAppDataManager.AppData appData, BpBaselineManager.CuffState cuffState) {
        this.sexGraphView.clearData();

        // Y bounds come from the first bar of each data set, padded by 10; for example, first bars
        // of 120 and 135 give 110 to 145.
        int minY = findMin(appData.sexCorrelationData, 10);
        int maxY = findMax(appData.sexCorrelationData, 10);

        // A null or NONE cuff state selects the general description, and any other state selects
        // the systolic one.
        if (cuffState == null || cuffState.equals(BpBaselineManager.CuffState.NONE)) {
            this.sexGraphDescription.setText(R.string.bp_graph_insights_sex_detail);
        } else {
            this.sexGraphDescription.setText(R.string.bp_graph_insights_sex_detail_systolic);
        }

        this.sexGraphView.setMinValue(minY);
        this.sexGraphView.setMaxValue(maxY);

        this.sexGraphView.setXAxisLabels(this.createXAxisLabels(appData.sexCorrelationData));

        this.sexGraphView.setLegendList(this.createLegendHolders(appData.sexCorrelationData));
        this.sexGraphView.addDataSetList(appData.sexCorrelationData.data);

        // The legend uses appData.cuffState and the same padded bounds, and it depends on whether
        // the graph has enough data to draw.
        BpHistoryGraphViewGroup.buildLegend(this, this.sexGraphView.hasEnoughDataToGraph(), this.sexGraphLegendContainer, appData.cuffState, minY, maxY);

        this.sexGraphView.invalidate();
        this.sexGraphView.setVisibility(View.VISIBLE);
    }

    protected void refreshCloseOthersGraph(BpAppDataManager.AppData appData, BpBaselineManager.CuffState cuffState) {
        this.closeOthersGraphView.clearData();

        // Applies the same bounds and description rule as the sex graph to the close-others data.
        int minY = findMin(appData.closeOthersCorrelationData, 10);
        int maxY = findMax(appData.closeOthersCorrelationData, 10);

        if (cuffState == null || cuffState.equals(BpBaselineManager.CuffState.NONE)) {
            this.closeOthersDescription.setText(R.string.bp_graph_insights_close_others_detail);
        } else {
            this.closeOthersDescription.setText(R.string.bp_graph_insights_close_others_detail_systolic);
        }

        this.closeOthersGraphView.setMinValue(minY);
        this.closeOthersGraphView.setMaxValue(maxY);

        this.closeOthersGraphView.setXAxisLabels(this.createXAxisLabels(appData.closeOthersCorrelationData));

        this.closeOthersGraphView.setLegendList(this.createLegendHolders(appData.closeOthersCorrelationData));
        this.closeOthersGraphView.addDataSetList(appData.closeOthersCorrelationData.data);

        BpHistoryGraphViewGroup.buildLegend(this, this.closeOthersGraphView.hasEnoughDataToGraph(), this.closeOthersGraphLegendContainer, appData.cuffState, minY, maxY);

        this.closeOthersGraphView.invalidate();
        this.closeOthersGraphView.setVisibility(View.VISIBLE);
    }

    protected void refreshEventsGraph(BpAppDataManager.AppData appData) {
        // The events graph is not shown
        this.eventsGraphView.setVisibility(View.GONE);
    }

    /**
     * Adds one label per data set whose label is non-null, so a null label shortens the list
     * rather than leaving a gap.
     */
    protected List<String> createXAxisLabels(BpAppDataManager.BarGraphCorrelationData correlationData) {
        List<String> labels = new ArrayList<>();

        for (MultiBarGraphViewDataSet data : correlationData.data) {
            if (data.label != null) {
                labels.add(data.label);
            }
        }

        return labels;
    }

    /**
     * Adds one legend entry per data set, taken from its first bar, skipping empty sets and bars
     * without a label.
     */
    protected List<BpMultiBarGraphView.LegendHolder> createLegendHolders(BpAppDataManager.BarGraphCorrelationData correlationData) {
        List<BpMultiBarGraphView.LegendHolder> legendHolders = new ArrayList<>();
        for (MultiBarGraphViewDataSet data : correlationData.data) {
            if (!data.data.isEmpty()) {
                MultiBarGraphViewDataSet.BarDataSet bar = data.data.get(0);
                if (bar.label != null) {
                    legendHolders.add(new BpMultiBarGraphView.LegendHolder(bar.label, bar.colorId));
                }
            }
        }

        return legendHolders;
    }

    /**
     * Returns the lowest integer value among the first bars of the data sets minus padding,
     * ignoring empty sets and zero values. Returns 0 for missing or empty data, when every first
     * value is zero, or when the lowest value truncates to 0.
     */
    protected int findMin(BpAppDataManager.BarGraphCorrelationData data, int padding) {
        if (data == null || data.data == null || data.data.isEmpty()) {
            return 0;
        }

        int min = Integer.MAX_VALUE;
        for (MultiBarGraphViewDataSet dataSet : data.data) {
            if (!dataSet.data.isEmpty()) {
                // The value is tested as a double but kept through intValue, so 0.4 passes this
                // test yet truncates to 0, which makes the result 0.
                if (dataSet.data.get(0).value.doubleValue() != 0.0) {
                    min = Math.min(min, dataSet.data.get(0).value.intValue());
                }
            }
        }

        // For first values 118.7 and 130 with padding 10, min is 118 and the result is 108.
        return (min == Integer.MAX_VALUE || min == 0) ? 0 : min - padding;
    }

    /**
     * Mirrors findMin: returns the highest integer first-bar value plus padding, ignoring empty
     * sets and zero values, or 0 when nothing qualifies. First values 130 and 142 with padding 10
     * give 152.
     */
    protected int findMax(BpAppDataManager.BarGraphCorrelationData data, int padding) {
        if (data == null || data.data == null || data.data.isEmpty()) {
            return 0;
        }

        int max = Integer.MIN_VALUE;
        for (MultiBarGraphViewDataSet dataSet : data.data) {
            if (!dataSet.data.isEmpty()) {
                if (dataSet.data.get(0).value.doubleValue() != 0.0) {
                    max = Math.max(max, dataSet.data.get(0).value.intValue());
                }
            }
        }

        return max == Integer.MIN_VALUE ? 0 : max + padding;
    }
}
