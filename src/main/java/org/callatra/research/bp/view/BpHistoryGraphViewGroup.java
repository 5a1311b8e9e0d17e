package org.callatra.research.bp.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.researchstack.backbone.utils.LogExt;
import org.callatra.bridge.researchstack.BpAppDataManager;
import org.callatra.bridge.researchstack.BpBaselineManager;
import org.callatra.bridge.researchstack.BpBloodPressureManager;
import org.callatra.bridge.researchstack.BpDataProvider;
import org.callatra.bridge.researchstack.BpMeasurement;
import org.callatra.research.bp.BpHistoryFragment;
import org.callatra.research.bp.BpMainApplication;
import org.callatra.research.bp.R;

/**
 * Wraps the trends graph, its y-axis legend, the duration tabs and the learn-how controls. The
 * selected tab decides which date range the caller loads and how many days the graph spans.
 */
public class BpHistoryGraphViewGroup extends FrameLayout{
    private BpTrendsGraphView graph;
    private LinearLayout legendContainer;
    protected TextView learnHowTextView;
    protected Button learnHowButton;
    private BpHistoryFragment.OnRefreshDataListener listener;
    private DateTime studyCreatedOn = null;
    private TabLayout graphDurationTabLayout;

    /**
     * The listener interface for receiving learn how click events.
     * The object is registered using the <code>setLearnHowListener</code> method.
     */
    public interface BpHistoryGraphViewGroupLearnHowListener {

        /**
         * On learn how clicked.
         */
        void onLearnHowClicked();
    }

    private BpHistoryGraphViewGroupLearnHowListener learnHowListener;

    /**
     * Sets the learn how listener.
     *
     * @param learnHowListener
     *         the new learn how listener
     */
    public void setLearnHowListener(BpHistoryGraphViewGroupLearnHowListener
            learnHowListener) {
        this.learnHowListener = learnHowListener;
    }

    /**
     * Instantiates a new bp history graph view group.
     *
     * @param context
     *         the context
     */
    public BpHistoryGraphViewGroup(@NonNull Context context)
    {
        super(context);
        commonInit();
    }

    /**
     * Instantiates a new bp history graph view group.
     *
     * @param context
     *         the context
     * @param attrs
     *         the attrs
     */
    public BpHistoryGraphViewGroup(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        commonInit();
    }

    /**
     * Instantiates a new bp history graph view group.
     *
     * @param context
     *         the context
     * @param attrs
     *         the attrs
     * @param defStyleAttr
     *         the def style attr
     */
    public BpHistoryGraphViewGroup(@NonNull Context context, @Nullable AttributeSet attrs,
            int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        commonInit();
    }

    /**
     * Instantiates a new bp history graph view group.
     *
     * @param context
     *         the context
     * @param attrs
     *         the attrs
     * @param defStyleAttr
     *         the def style attr
     * @param defStyleRes
     *         the def style res
     */
    @TargetApi(21)
    public BpHistoryGraphViewGroup(@NonNull Context context, @Nullable AttributeSet attrs,
            int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        commonInit();
    }

    /**
     * Sets the on refresh data listener.
     *
     * @param listener
     *         the new on refresh data listener
     */
    public void setOnRefreshDataListener(BpHistoryFragment.OnRefreshDataListener
            listener) {
        this.listener = listener;
    }

    private void commonInit(){
        // Setup the graph view
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without a parent, so the layout's root params are dropped. The explicit
        // MATCH_PARENT params passed to addView below are what size it.
        View graphView = inflater.inflate(R.layout.bp_view_history_graph, null);

        graph = graphView.findViewById(R.id.bp_trending_graph);
        // INVISIBLE rather than GONE keeps its space reserved until refreshGraphContent makes it
        // visible.
        graph.setVisibility(View.INVISIBLE);

        legendContainer = graphView.findViewById(R.id.bp_history_legend_container);
        // Made visible again by buildLegend.
        legendContainer.setVisibility(View.INVISIBLE);

        learnHowButton = graphView.findViewById(R.id.bp_learn_how_button);
        learnHowTextView = graphView.findViewById(R.id.bp_learn_how_text);

        graphDurationTabLayout = graphView.findViewById(R.id.bp_history_graph_tab_layout);
        // Selecting a new tab and tapping the current one both ask the owner to reload. Unselect
        // needs nothing because the newly selected tab already fires onTabSelected. Nothing
        // reloads until a refresh listener is set.
        graphDurationTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                if(listener != null) {
                    listener.onRefreshData();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

                if(listener != null) {
                    listener.onRefreshData();
                }
            }
        });

        addView(graphView, new FrameLayout.LayoutParams
                (FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));

        // Read once, at construction. When missing, an error alert is shown and studyCreatedOn
        // stays null, so the "all" tab falls back to a single day starting today.
        DateTime participantCreatedOnDate =
                BpDataProvider.getInstance().getParticipantCreatedOn();

        if(participantCreatedOnDate == null) {
            BpMainApplication.showErrorAlert(getContext(),
                    "We could not find the date your account was created.  Please try to " +
                            "login to the app again.");

        } else {
            studyCreatedOn = participantCreatedOnDate;
        }
    }

    /**
     * Gets the start date data.
     *
     * @return the start date data
     */
    public DateTime getStartDateData() {

        // Start of the range to load, always at local midnight. Tab 1 goes back 7 days, so with
        // today it covers 8 calendar days, matching getNumberOfDaysData. Positions outside 0..3,
        // including -1 when no tab is selected, fall back to today.
        final int position = getTabPosition();
        switch (position){
            case 0: //now
                return DateTime.now().withTimeAtStartOfDay();
            case 1: //this week
                return DateTime.now().withTimeAtStartOfDay().minusDays(7);
            case 2: //this mo
                return DateTime.now().withTimeAtStartOfDay().minusDays(30);
            case 3: //all
                if(studyCreatedOn == null) {
                    return DateTime.now().withTimeAtStartOfDay();
                }
                return  studyCreatedOn.withTimeAtStartOfDay();
            default:
                return DateTime.now().withTimeAtStartOfDay();
        }
    }

    /**
     * Gets the number of days data.
     *
     * @return the number of days data
     */
    public int getNumberOfDaysData() {
        // Days of data to request, counting today. For the week and month tabs this is one more
        // than getNumberOfDaysGraph, because the start is 7 or 30 days before today's midnight.
        final int position = getTabPosition();
        switch (position){
            case 0: //now
                return 1;
            case 1: //this week
                return 8;
            case 2: //this mo
                return 31;
            case 3: //all
                if(studyCreatedOn == null) {
                    return 1;
                }

                DateTime startDate = studyCreatedOn.withTimeAtStartOfDay();
                // The end is tomorrow's midnight so that today is counted. Example: created three
                // days ago at 18:00 spans midnight three days ago to tomorrow's midnight, giving 4
                // days. Created today gives 1.
                DateTime endDate = DateTime.now().withTimeAtStartOfDay().plusDays(1);
                Days daysBetween = Days.daysBetween(startDate, endDate);


                return daysBetween.getDays();
            default:
                return 1;
        }
    }

    /**
     * Gets the number of days graph.
     *
     * @return the number of days graph
     */
    public int getNumberOfDaysGraph() {
        // Days the x axis spans. For the "all" tab this equals getNumberOfDaysData, computed the
        // same way.
        final int position = getTabPosition();
        switch (position){
            case 0: //now
                return 1;
            case 1: //this week
                return 7;
            case 2: //this mo
                return 30;
            case 3: //all
                if(studyCreatedOn == null) {
                    return 1;
                }

                DateTime startDate = studyCreatedOn.withTimeAtStartOfDay();
                DateTime endDate = DateTime.now().withTimeAtStartOfDay().plusDays(1);
                Days daysBetween = Days.daysBetween(startDate, endDate);

                return daysBetween.getDays();
            default:
                return 1;
        }
    }

    /**
     * Checks if is all data selected.
     *
     * @return true, if is all data selected
     */
    public boolean isAllDataSelected(){
        return getTabPosition() == 3;
    }

    /**
     * Position 0 is used when the tab layout is absent.
     */
    private int getTabPosition(){
        int graphDuration = 0;
        if(graphDurationTabLayout != null) {
            graphDuration = graphDurationTabLayout.getSelectedTabPosition();
        }
        return graphDuration;
    }

    /**
     * Refresh graph content.
     *
     * @param cuffState
     *         the baseline manager
     * @param bpMeasurement
     *         the blood pressure manager
     * @param measurementData
     *         the measurement data
     */
    public void refreshGraphContent(BpBaselineManager cuffState,
            BpBloodPressureManager bpMeasurement,
            BpBloodPressureManager.MeasurementData measurementData)
    {

        // Nothing is touched when either manager is missing, so the previous graph and legend stay
        // as they were.
        if(cuffState == null || bpMeasurement == null){
            return;
        }

        graph.setVisibility(View.VISIBLE);
        graph.clearData();
        graph.setGraphDurationInDays(getNumberOfDaysGraph());

        // Sentinels. Every path that reaches the axis setters replaces both.
        int yaxisMin = Integer.MAX_VALUE;
        int yaxisMax = Integer.MIN_VALUE;

        int graphBuffer = 2;

        double[] valuesToComputeScale = new double[] {};

        BpBaselineManager.CuffState cuff = cuffState.getCuffState();
        // Without a cuff the graph plots percent change in mean arterial pressure against a zero
        // baseline, and the axis always includes 0.
        if (cuff == BpBaselineManager.CuffState.NONE) {
            String home = "% Change in Mean Arterial Pressure";
            if (measurementData.meanArterialData != null && !measurementData.meanArterialData.isEmpty()) {
                // Example: min -3.4 and max 5.6 round to -3 and 6. The 2-unit buffer below turns
                // that into -5 to 8.
                yaxisMin = (int) Math.min(Math.round(measurementData.meanArterialMinValue), 0);
                yaxisMax = (int) Math.max(Math.round(measurementData.meanArterialMaxValue), 0);
            }
            else {
                // default when no data available
                yaxisMin = 0;
                // With the buffer this becomes -2 to 13.
                yaxisMax = 11;
            }
            TrendsGraphViewDataSet dataSet = new TrendsGraphViewDataSet(home,
                    R.color.trend1, measurementData.meanArterialData, 0);
            dataSet.decimalPlaces = 1;
            graph.addDataSet(dataSet);
            yaxisMin -= graphBuffer;
            yaxisMax += graphBuffer;

            learnHowTextView.setVisibility(View.VISIBLE);
            learnHowButton.setVisibility(View.VISIBLE);
            // The learn-how controls appear only in the no-cuff mode. The cuff mode hides them and
            // removes the click handler.
            learnHowButton.setOnClickListener(this::onLearnHowClicked);
        } else {
            BpMeasurement baseline = cuffState.getBaselineMeasurement();

            // Leaves after the graph was already cleared and made visible, without updating the
            // axis or the legend.
            if (baseline == null) {
                LogExt.e(BpAppDataManager.class, "Failed to display graph, no baseline measurement");
                // Haven't yet collected baseline, nothing to show
                return;
            }
            // The baselines are included so both reference lines stay within the axis. This branch
            // adds no buffer.
            valuesToComputeScale = new double[]{measurementData.systolicMinValue, measurementData.diastolicMinValue, measurementData.systolicMaxValue, measurementData.diastolicMaxValue, baseline.diastolic, baseline.systolic};

            if((measurementData.systolicData == null || measurementData.systolicData.isEmpty())
                    && (measurementData.diastolicData == null || measurementData.diastolicData.isEmpty())) {
                // With neither series holding points, only the baselines set the axis and the data
                // min and max fields are ignored.
                valuesToComputeScale = new double[]{baseline.diastolic, baseline.systolic};
            }

            String systolic = "Systolic BP";
            String diastolic = "Diastolic BP";

            // Baselines are truncated to whole units for the reference lines.
            graph.addDataSet(new TrendsGraphViewDataSet(systolic,
                    R.color.trend1, measurementData.systolicData, (int) baseline.systolic));
            graph.addDataSet(new TrendsGraphViewDataSet(diastolic,
                    R.color.trend2, measurementData.diastolicData, (int) baseline.diastolic));

            for(double tempValue: valuesToComputeScale){
                // Math.round on a double returns a long, hence the int cast.
                yaxisMin = Math.min(yaxisMin, (int)Math.round(tempValue));
                yaxisMax = Math.max(yaxisMax, (int)Math.round(tempValue));
            }

            learnHowTextView.setVisibility(View.GONE);
            learnHowButton.setVisibility(View.GONE);
            learnHowButton.setOnClickListener(null);
        }
        graph.setYAxisMin(yaxisMin);
        graph.setYAxisMax(yaxisMax);
        // Only the "all" range joins the line to the start of the graph.
        graph.setAlwaysConnectToBeginningOfGraph(isAllDataSelected());
        buildLegend(getContext(), true/*show legend*/, legendContainer, cuff, yaxisMin, yaxisMax);
        graph.invalidate();
    }

    /**
     * Builds the legend.
     *
     * @param context
     *         the context
     * @param showLegend
     *         the show legend
     * @param legendContainer
     *         the legend container
     * @param cuff
     *         the cuff
     * @param yaxisMin
     *         the yaxis min
     * @param yaxisMax
     *         the yaxis max
     */
    public static void buildLegend(Context context, boolean showLegend,
                                   LinearLayout legendContainer,
                                   BpBaselineManager.CuffState cuff,
                                   int yaxisMin, int yaxisMax) {
        // Without a cuff the labels are percentages, and "%%" emits a literal percent sign.
        String formatTextStr = "%d";
        if (cuff == BpBaselineManager.CuffState.NONE) {
            formatTextStr = "%d%%";
        }

        if(showLegend) {
            legendContainer.setVisibility(View.VISIBLE);

            // get the settings for text view
            Typeface typeface = ResourcesCompat.getFont(context, R.font.lato_regular);
            Resources resources = context.getResources();
            int textColor = ResourcesCompat.getColor(resources, R.color.coolGrey2, null);

            legendContainer.removeAllViews();
            // Labels are added top first, so index lastValue sits at the top of the container and
            // index 0 at the bottom.
            int yLegendCount = getYLegendCount(yaxisMin, yaxisMax);
            int lastValue = yLegendCount - 1;
            for (int i = lastValue; i >= 0; --i) {
                TextView txtView = new TextView(context);
                txtView.setTypeface(typeface);
                txtView.setTextColor(textColor);
                if (i == 0) {
                    // The bottom label hugs the bottom of its slot and the top label the top of
                    // its slot, lining them up with the axis ends.
                    txtView.setGravity(Gravity.BOTTOM);
                } else if (i == lastValue) {
                    txtView.setGravity(Gravity.TOP);
                } else {
                    txtView.setGravity(Gravity.CENTER_VERTICAL);
                }

                int text = yaxisMin;

                if (i != 0) {
                    // With two labels the top one is yaxisMin + (range / 2) * 2, which is
                    // yaxisMax. Example: -5 to 8 gives "8%" on top and "-5%" below.
                    float value = (float) (yaxisMax - yaxisMin) / (float) yLegendCount;
                    text += Math.round(value * (i + 1));
                }

                // Locale.US keeps ASCII digits and the minus sign regardless of the device locale.
                txtView.setText(String.format(Locale.US, formatTextStr, text));

                // Zero height with weight 1 lets the labels split the container equally.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, 0);
                layoutParams.weight = 1;
                layoutParams.gravity = Gravity.RIGHT;
                legendContainer.addView(txtView, layoutParams);
            }
        } else {
            legendContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * On learn how clicked.
     *
     * @param view
     *         the view
     */
    public void onLearnHowClicked(View view){
        // Clicks are dropped while no learn-how listener is set.
        if(learnHowListener != null){
            learnHowListener.onLearnHowClicked();
        }
    }

    /**
     * Gets the y legend count.
     *
     * @param yaxisMin
     *         the yaxis min
     * @param yaxisMax
     *         the yaxis max
     *
     * @return the y legend count
     */
    protected static int getYLegendCount(int yaxisMin, int yaxisMax) {

        // Always two labels, the axis minimum and maximum, whatever the range.
        return 2;
    }

}
