package org.callatra.research.bp.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.researchstack.backbone.utils.LogExt;
import org.callatra.bridge.researchstack.BpAppDataManager;
import org.callatra.bridge.researchstack.BpCheckInManager;
import org.callatra.bridge.researchstack.DailyActivitiesDAO;
import org.callatra.research.bp.BpHistoryFragment;
import org.callatra.research.bp.R;

/**
 * History feed of check-in results with a filter spinner.
 * Data is requested page by page through the OnRefreshDataListener, each page covering
 * PAGE_SIZE_IN_DAYS days further back in time.
 */

public class BpHistoryFeedViewGroup extends FrameLayout {

    // This const dictates how big each step of downloaded data will be
    // In days -> each "set" will move page number by 1, and have "PAGE_SIZE_IN_DAYS" of data
    public static final int PAGE_SIZE_IN_DAYS = 14;

    protected LinearLayoutManager recyclerLayoutManager;
    protected Spinner filterSpinner;
    protected RecyclerView listRecyclerView;
    protected TextView noDataTextView;
    protected TextView noDataTitleView;
    protected View feedNoDataContainer;

    /**
     * Page 0 is the most recent PAGE_SIZE_IN_DAYS days; higher pages go further back.
     */
    protected int feedPage = 0;
    protected int maxFeedPage = 0;
    protected boolean automaticallyPage = true;

    private TreeMap<DateTime, List<BpAppDataManager.CheckInResult>> rawData = new TreeMap<>();

    private BpHistoryFragment.OnRefreshDataListener listener;

    protected BpHistoryFeedAdapter feedAdapter;

    protected DateTime currentDate;

    /**
     * Check to see if the current date is on the same day as today's date.
     * If no current date was set yet, it is set to now and false is returned.
     *
     * @return true if the current date is not todays date
     */
    public boolean isDateStale() {
        // The first call only records the date, so a new view is never stale.
        if (currentDate == null) {
            currentDate = DateTime.now();
            return false;
        }

        DateTime now = DateTime.now();

        return !BpCheckInManager.daysAreTheSame(currentDate, now);
    }

    public int getFeedPage() {
        return feedPage;
    }

    // this is public so that the person using the class can  optionally set the number of batches to load
    public void setMaxFeedPage(DateTime feedStartDate) {
        // Counting from the start of that day means a start 30 days ago gives 30 / 14 = 2. Integer
        // division drops the remaining days.
        feedStartDate = feedStartDate.withTimeAtStartOfDay();

        DateTime now = DateTime.now();
        int daysDifference = Days.daysBetween(feedStartDate, now).getDays();
        this.maxFeedPage = daysDifference / PAGE_SIZE_IN_DAYS;
    }

    public void setAutomaticallyPage(boolean automaticallyPage) {
        this.automaticallyPage = automaticallyPage;
    }

    /**
     * Clears all feed data, resets the current date and starts paging from the first page again.
     */
    public void clearData() {
        // Resetting the date here makes isDateStale() false right after a clear.
        currentDate = DateTime.now();
        feedPage = 0;

        if (feedAdapter != null) {
            // rawData is only filled after the adapter exists, so there is nothing to clear
            // without it.
            rawData.clear();
            feedAdapter.clearData();
        }
    }

    public void setOnRefreshDataListener(BpHistoryFragment.OnRefreshDataListener listener) {
        this.listener = listener;
    }

    private void commonInit() {
        // Inflated without a parent, so the root's XML layout params are ignored; addView below
        // supplies MATCH_PARENT instead.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.bp_view_history_feed, null);
        listRecyclerView = root.findViewById(R.id.bp_history_recycler_view);
        recyclerLayoutManager = new LinearLayoutManager(getContext());
        recyclerLayoutManager.setReverseLayout(false);
        recyclerLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listRecyclerView.setLayoutManager(recyclerLayoutManager);

        filterSpinner = root.findViewById(R.id.bp_history_feed_filter_spinner);
        List<String> optionStrings = BpHistoryFeedAdapter.getFilterOptionDisplayStrings(getContext());
        // add a last string as the hint
        optionStrings.add(getContext().getString(R.string.bp_filter_feed_by));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.bp_view_dropdown_spinner) {
            @Override
            public int getCount() {
                // Hides the trailing hint string from the dropdown while setSelection can still
                // show it as the initial label.
                return super.getCount() - 1;
            }
        };
        adapter.addAll(optionStrings);
        adapter.setDropDownViewResource(R.layout.bp_step_body_item_spinner);
        filterSpinner.setBackgroundResource(R.color.transparent);
        filterSpinner.setAdapter(adapter);
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The hint position equals FILTER_OPTIONS.length and is ignored here. Selections
                // made before the first data batch are also dropped because no adapter exists yet.
                if (feedAdapter != null && position < BpHistoryFeedAdapter.FILTER_OPTIONS.length) {
                    feedAdapter.setFilter(BpHistoryFeedAdapter.FILTER_OPTIONS[position]);
                    refreshNoDataState();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Set hint to last item
        filterSpinner.setSelection(optionStrings.size() - 1);
        feedNoDataContainer = root.findViewById(R.id.bp_history_feed_no_data_container);
        noDataTitleView = root.findViewById(R.id.bp_history_feed_no_data_title);
        noDataTextView = root.findViewById(R.id.bp_history_feed_no_data_text);

        addView(root, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public BpHistoryFeedViewGroup(@NonNull Context context) {
        super(context);
        commonInit();
    }

    public BpHistoryFeedViewGroup(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public BpHistoryFeedViewGroup(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit();
    }

    @TargetApi(21)
    public BpHistoryFeedViewGroup(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        commonInit();
    }

    /**
     * This is a utility function to lookup the start date for the feed, paging backwards in time
     *
     * @param startPage An integer that represents the amount of pages back in time
     * @return the date that starts that data pull
     */
    public DateTime startDateForPage(int startPage) {
        // Example: page 0 starts 14 days before the start of today, and page 2 starts 42 days
        // before it.
        DateTime startDateTime = DateTime.now();
        startDateTime = startDateTime.withTimeAtStartOfDay();
        int feedPages = startPage + 1;
        int feedDays = feedPages * PAGE_SIZE_IN_DAYS;
        return startDateTime.minusDays(feedDays);
    }

    public void addAppData(BpAppDataManager.AppData appData) {

        if (feedAdapter == null) {
            feedAdapter = new BpHistoryFeedAdapter(getContext());
            listRecyclerView.setAdapter(feedAdapter);
        }

        // As long as the data is not in the future and has not been gotten before, add it to the list
        TreeMap<DateTime, List<BpAppDataManager.CheckInResult>> rawFeedData = appData.feedData;
        // Only new past dates reach rawData and the adapter, so a re-delivered day is not listed
        // twice.
        TreeMap<DateTime, List<BpAppDataManager.CheckInResult>> filteredFeedData = filterDateAndDuplicateData(rawFeedData);
        rawData.putAll(filteredFeedData);

        feedAdapter.addData(getContext(), filteredFeedData);
        refreshNoDataState();
        // don't make further data requests if the user has left the screen
        if (this.automaticallyPage) {
            int finishedPage = feedPage;
            LogExt.d(BpHistoryFeedViewGroup.class, "Finished getting app data for feed page " + finishedPage);
            // Make next round of data requests for next data set
            int nextPage = feedPage + 1;
            LogExt.d(BpHistoryFeedViewGroup.class, "Grabbing next feed page " + nextPage);
            // feedPage is incremented before the listener runs, so getFeedPage() inside
            // onRefreshData() already returns the page being requested.
            checkForNeedToPaginate();
        } else {
            LogExt.d(BpHistoryFeedViewGroup.class, "User has left the screen, do not continue making data requests");
        }
    }

    private void refreshNoDataState() {
        // Any shown content includes the footer, so a count of 0 means nothing matched.
        if (feedAdapter.getItemCount() == 0) {
            noDataTitleView.setText(this.getResources().getString(R.string.bp_no_data_title));
            noDataTextView.setText(this.getResources().getString(R.string.bp_no_data_text));
            feedNoDataContainer.setVisibility(View.VISIBLE);
            listRecyclerView.setVisibility(View.GONE);
        } else {
            listRecyclerView.setVisibility(View.VISIBLE);
            feedNoDataContainer.setVisibility(View.GONE);
        }
    }

    // Filter out all data that was pulled before and make sure we don't get data dated after now
    private TreeMap<DateTime, List<BpAppDataManager.CheckInResult>> filterDateAndDuplicateData(TreeMap<DateTime, List<BpAppDataManager.CheckInResult>> feedData) {

        // Newest first, so the adapter appends the most recent check-ins at the top of each batch.
        TreeMap<DateTime, List<BpAppDataManager.CheckInResult>> returnMap = new TreeMap<>(Collections.<DateTime>reverseOrder());

        for (DateTime date : feedData.keySet()) {
            // Dates at or after the current moment are skipped. Duplicates are judged by day key
            // against earlier batches only, so two keys for the same day within one batch both
            // pass.
            if (DateTime.now().isAfter(date) && !containsThisDatesData(date, rawData)) {
                // Add data after check to see if we already got this date data and it is not in the future
                returnMap.put(date, feedData.get(date));
            }
        }

        return returnMap;
    }

    private boolean containsThisDatesData(DateTime date, TreeMap<DateTime, List<BpAppDataManager.CheckInResult>> rawData) {

        // Linear scan over every stored date for each incoming date.
        String key = DailyActivitiesDAO.getActivitiesKey(date);
        for (DateTime dateTime : rawData.keySet()) {
            String testKey = DailyActivitiesDAO.getActivitiesKey(dateTime);
            if (key.equals(testKey)) return true;
        }

        return false;
    }

    private void checkForNeedToPaginate() {
        // then start the next set of data requests
        if (feedAdapter == null) {
            // No adapter means no data has arrived yet, so there is nothing to page from.
            return;
        }

        // just disable data requests if we pass the constant feed page
        if (feedPage >= maxFeedPage) {
            // Requests continue while feedPage is below maxFeedPage. The last request is made
            // with feedPage equal to maxFeedPage.
            return;
        }

        feedPage++;

        // trigger getting new data
        if (this.listener != null) {
            listener.onRefreshData();
        }
    }
}
