/*
 * Shows a week-by-week body map for the participant, with points drawn on front and back body
 * images. Each resume or pull-to-refresh runs updateView, which counts whole weeks since the
 * participant's account was created. buildViewPager turns those weeks into date-range labels with
 * chevron paging, or into a locked message while no full week has passed. Once a week is
 * available, requestData waits for the baseline manager and then the app-data manager, loads seven
 * days of app data from the selected week's start, and passes it to refreshUiWithAppData.
 * dateRangeIndex and lockedViewShown carry the selected week and the locked state between these
 * calls.
 */
package org.callatra.research.bp;

import android.graphics.PointF;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Weeks;
import org.researchstack.backbone.utils.TextUtils;
import org.callatra.bridge.researchstack.BpAppDataManager;
import org.callatra.bridge.researchstack.BpDataProvider;
import org.callatra.research.bp.view.BpBodyMapView;

public class BpBodyMapSummaryActivity extends AppCompatActivity {
    private static final String LOG_TAG = BpBodyMapSummaryActivity.class.getCanonicalName();
    protected static final String DATE_PATTERN = "MMM dd";
    protected static final String DATE_PATTERN_WITH_YEAR = "MMM dd yyyy";

    /**
     * Index of the selected week in the labels built by buildViewPager. A value of -1 means the
     * pager hasn't been built yet, which makes the next updateView build it.
     */
    protected int dateRangeIndex = -1;
    /**
     * True while the locked (under one week) state is on screen, so that a later updateView
     * rebuilds the pager once a full week has passed.
     */
    private boolean lockedViewShown = false;
    protected SimpleDateFormat formatter;
    protected SimpleDateFormat formatterWithYear;
    protected TextView title;
    protected TextView text;
    protected TextView subtext;
    protected TextView dateRangeTextView;
    protected BpBodyMapView bodyFront;
    protected BpBodyMapView bodyBack;
    protected ImageView chevronLeftIcon;
    protected ImageView chevronRightIcon;
    protected SwipeRefreshLayout swipeContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextUtils.adjustFontScale(getResources().getConfiguration(), this, 1.3F);

        // getContentRes is overridable, so a subclass can supply another layout, provided it has
        // every view id that commonInit looks up.
        super.setContentView(getContentRes());

        commonInit();
    }

    protected void commonInit() {
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // Pull-to-refresh reruns the whole updateView flow for the currently selected week.
        swipeContainer.setOnRefreshListener(() -> updateView());

        findViewById(R.id.bp_button_close).setOnClickListener(v -> finish());

        // Setup views
        title = (TextView) findViewById(R.id.bp_insight_body_map_title);
        title.setText(getString(R.string.bp_insight_body_map_title));

        subtext = (TextView) findViewById(R.id.bp_insight_body_map_subtext);
        text = (TextView) findViewById(R.id.bp_insight_body_map_text);

        dateRangeTextView = (TextView) findViewById(R.id.bp_date_range_textview);

        bodyBack = (BpBodyMapView) findViewById(R.id.bp_body_map_back);
        // Touch is turned off so the view only displays points, drawn in the bodyMapRed colour.
        // refreshBodyMapImages returns early unless both body views exist.
        if (bodyBack != null) {
            bodyBack.setTouchEnabled(false);
            bodyBack.setTouchColor(getResources().getColor(R.color.bodyMapRed));
        }

        bodyFront = (BpBodyMapView) findViewById(R.id.bp_body_map_front);
        if (bodyFront != null) {
            bodyFront.setTouchEnabled(false);
            bodyFront.setTouchColor(getResources().getColor(R.color.bodyMapRed));
        }

        // Runs before the chevrons and formatters are set up, which is fine because it only
        // touches the two body views.
        refreshBodyMapImages();

        chevronLeftIcon = (ImageView) findViewById(R.id.bp_chevron_left);
        chevronRightIcon = (ImageView) findViewById(R.id.bp_chevron_right);

        // The start of each week is labelled without a year and the end with a year, both in the
        // default locale.
        formatter = new SimpleDateFormat(DATE_PATTERN);
        formatterWithYear = new SimpleDateFormat(DATE_PATTERN_WITH_YEAR);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, not only on first creation, so returning to the screen reloads the
        // data for the selected week.
        updateView();
    }

    /**
     * Shows the female images at once, then switches to the male pair once the profile manager is
     * ready and its "sex" field equals "male" ignoring case. Null or any other value keeps the
     * female images.
     */
    protected void refreshBodyMapImages() {
        if (bodyBack == null || bodyFront == null) {
            return;
        }

        bodyBack.setImageResource(R.drawable.bp_body_map_female_back);
        bodyFront.setImageResource(R.drawable.bp_body_map_female_front);

        final BpBodyMapSummaryActivity activity = BpBodyMapSummaryActivity.this;
        BpDataProvider.getInstance().waitForManagerInitialization((BpDataProvider
                .ProfileManagerInitializationListener) manager -> {

            String sex = manager.getProfileFieldAsString(activity, "sex");
            boolean isMale = (sex != null) && sex.toLowerCase().equals("Male".toLowerCase());

            if (isMale) {
                activity.bodyBack.setImageResource(R.drawable.bp_body_map_male_back);
                activity.bodyFront.setImageResource(R.drawable.bp_body_map_male_front);
            } else {
                activity.bodyBack.setImageResource(R.drawable.bp_body_map_female_back);
                activity.bodyFront.setImageResource(R.drawable.bp_body_map_female_front);
            }
        });
    }

    /**
     * Disables both chevrons while a load runs, so the selected week can't change mid-request, and
     * re-enables them afterwards. Their visibility is handled separately in buildViewPager.
     */
    protected void setIsRefreshing(boolean isRefreshing) {
        if (isRefreshing) {
            swipeContainer.setRefreshing(true);
            chevronLeftIcon.setEnabled(false);
            chevronRightIcon.setEnabled(false);
        } else {
            swipeContainer.setRefreshing(false);
            chevronLeftIcon.setEnabled(true);
            chevronRightIcon.setEnabled(true);
        }
    }

    /**
     * The pager is built only on the first call, while dateRangeIndex is -1. Later calls reuse the
     * selected week. Data is requested only once at least one complete week has passed; before
     * that, a refresh just stops the spinner.
     */
    protected void updateView() {
        setIsRefreshing(true);

        // Without a created date no week can be computed, so a null value ends the refresh here
        // with an alert.
        DateTime participantCreatedDate = BpDataProvider.getInstance().getParticipantCreatedOn();
        if (participantCreatedDate == null) {
            BpMainApplication.showErrorAlert(this, "We could not find the date your account was " +
                    "created.  Please try to login to the app again.");
            setIsRefreshing(false);
            return;
        }
        // Both ends are truncated to midnight before weeks are counted. An account created 10 days
        // ago gives weeks = 1; one created 6 days ago gives 0.
        DateTime createdDate = participantCreatedDate.withTimeAtStartOfDay();
        DateTime todayDate = DateTime.now().withTimeAtStartOfDay();
        int weeks = Weeks.weeksBetween(createdDate, todayDate).getWeeks();

        // Rebuilds on the first call, or when the locked view was showing and a full week has now
        // passed. Otherwise the existing labels and chevron handlers are kept.
        if (dateRangeIndex < 0 || (lockedViewShown && weeks > 0)) {
            buildViewPager(createdDate, todayDate, weeks);
        }

        if (weeks > 0) {
            // Passes the start-of-day created date; requestData then adds dateRangeIndex weeks to
            // it.
            requestData(participantCreatedDate.withTimeAtStartOfDay());
        } else {
            setIsRefreshing(false);
        }
    }

    protected void requestData(DateTime createdDate) {

        // Need to reassign to a variable so that we can correctly do a variable capture
        final BpBodyMapSummaryActivity activity = BpBodyMapSummaryActivity.this;

        BpDataProvider.getInstance().waitForManagerInitialization((BpDataProvider
                .BaselineManagerInitializationListener) baselineManager -> {

            BpDataProvider.getInstance().waitForManagerInitialization((BpDataProvider
                    .AppDataInitializationListener) appDataManager -> {

                // Read inside the callback, so it uses the index that is current when the managers
                // are ready, not the one at call time.
                final DateTime startDate = getStartDate(createdDate, dateRangeIndex);

                // Requests seven days starting at the week's start. The callback stops the spinner
                // and redraws both body maps.
                appDataManager.getAppData(activity.getApplicationContext(), startDate,
                        7, baselineManager, appData -> {
                            activity.setIsRefreshing(false);
                            activity.refreshUiWithAppData(appData);
                        });
            });
        });
    }

    protected void buildViewPager(final DateTime createdDate, final DateTime todayDate,
            int weeks) {
        // There should always be at least one week to look at, so lets force the weeks to at
        // least 1
        final int adjustedWeeks;
        if (weeks == 0) {
            adjustedWeeks = 1;
        } else {
            adjustedWeeks = weeks;
        }

        final String dateRangeFormat = getString(R.string.bp_insight_body_map_date_range);
        final String[] strings = new String[adjustedWeeks];
        // Label i spans getStartDate(i) to getEndDate(i). For i = 0 that runs from the created day
        // to the last millisecond before created + 1 week.
        for (int i = 0; i < adjustedWeeks; i++) {
            String newDateString = String.format(dateRangeFormat, formatter.format(getStartDate
                    (createdDate, i).toDate()), formatterWithYear.format(getEndDate(createdDate,
                    i).toDate()));
            strings[i] = newDateString;
        }

        // Start at the highest date value by default (which will be the last index in the array
        // since this is a 0-based array
        final int lastIndex = adjustedWeeks - 1;
        dateRangeIndex = lastIndex;
        // Recorded so that updateView rebuilds the pager once weeks becomes positive.
        lockedViewShown = (weeks == 0);

        dateRangeTextView.setText(strings[dateRangeIndex]);

        if (weeks == 0) {
            // Initially when the participant is created for less than a week remaining till unlock
            // case:  the days remaining is 7- the number of days since they created their account.
            setIsRefreshing(false);

            // When showing the locked state, we want those chevrons to be invisible
            chevronLeftIcon.setVisibility(View.INVISIBLE);
            chevronRightIcon.setVisibility(View.INVISIBLE);

            // Because weeks is 0, fewer than seven days have passed. An account created 3 days ago
            // gives 7 - 3 = 4 days remaining.
            int daysRemaining = 7 - Days.daysBetween(createdDate, todayDate).getDays();
            showLockedViewState(daysRemaining);
        } else {

            // Unlocked state, the chevrons page through the weeks

            chevronLeftIcon.setVisibility(dateRangeIndex <= 0 ? View.INVISIBLE : View.VISIBLE);
            chevronRightIcon.setVisibility(dateRangeIndex >= lastIndex ? View.INVISIBLE : View
                    .VISIBLE);

            subtext.setText(getString(R.string.bp_insight_congrats));
            text.setText(getString(R.string.bp_insight_body_map_unlocked));

            final BpBodyMapSummaryActivity activity = BpBodyMapSummaryActivity.this;

            // Clamped at 0. The handlers capture this call's strings and lastIndex, which stay in
            // step because only another buildViewPager call changes the label count, and that call
            // also replaces the handlers.
            chevronLeftIcon.setOnClickListener(v -> {
                dateRangeIndex = Math.max(dateRangeIndex - 1, 0);
                activity.dateRangeTextView.setText(strings[dateRangeIndex]);

                chevronLeftIcon.setVisibility(dateRangeIndex <= 0 ? View.INVISIBLE : View.VISIBLE);
                chevronRightIcon.setVisibility(dateRangeIndex >= lastIndex ? View.INVISIBLE :
                        View.VISIBLE);

                // dateRangeIndex is already non-negative and lockedViewShown is false in this
                // branch, so updateView skips the rebuild and only requests data for the new week.
                updateView();
            });

            chevronRightIcon.setOnClickListener(v -> {
                // Clamped to the last week; strings.length - 1 equals lastIndex.
                dateRangeIndex = Math.min(dateRangeIndex + 1, strings.length - 1);
                activity.dateRangeTextView.setText(strings[dateRangeIndex]);

                chevronLeftIcon.setVisibility(dateRangeIndex <= 0 ? View.INVISIBLE : View.VISIBLE);
                chevronRightIcon.setVisibility(dateRangeIndex >= lastIndex ? View.INVISIBLE :
                        View.VISIBLE);

                updateView();
            });
        }
    }

    /**
     * Both strings take the remaining day count as their format argument.
     */
    protected void showLockedViewState(int daysRemaining) {
        String subTextFormatString = getString(R.string.bp_insight_to_complete, daysRemaining);
        subtext.setText(subTextFormatString);

        String formattedSummary = getString(R.string.bp_insight_body_map_locked, daysRemaining);
        text.setText(formattedSummary);
    }

    /**
     * Clears the old points, then multiplies each incoming point's x and y by a view width and
     * height. For example, (0.5, 0.25) on a 400 by 800 view lands at (200, 200). Both lists are
     * scaled by bodyBack's current size.
     */
    protected void refreshUiWithAppData(BpAppDataManager.AppData appData) {
        bodyBack.clear();
        bodyFront.clear();

        float frontWidth = bodyBack.getWidth();
        float frontHeight = bodyBack.getHeight();

        List<PointF> unspannedPoints = new ArrayList<>();
        for (PointF normalizedPoint: appData.normalizedBackData) {
            PointF unspannedPoint = new PointF();
            unspannedPoint.set(normalizedPoint.x * frontWidth, normalizedPoint.y * frontHeight);
            unspannedPoints.add(unspannedPoint);
        }

        bodyBack.setTouchPointList(unspannedPoints);

        float backWidth = bodyBack.getWidth();
        float backHeight = bodyBack.getHeight();

        List<PointF> normalizedPoints = new ArrayList<>();
        for (PointF normalizedPoint: appData.normalizedFront) {
            PointF unnormalizedPoint = new PointF();
            unnormalizedPoint.set(normalizedPoint.x * backWidth, normalizedPoint.y * backHeight);
            normalizedPoints.add(unnormalizedPoint);
        }

        bodyFront.setTouchPointList(normalizedPoints);
    }

    /**
     * Week i starts exactly i weeks after the created date, so index 0 starts on the created day
     * itself.
     */
    protected DateTime getStartDate(DateTime createdDate, int index) {
        return createdDate.plusWeeks(index);
    }

    /**
     * Ends one millisecond before the next week's start, so adjacent ranges never overlap.
     */
    protected DateTime getEndDate(DateTime createdDate, int index) {
        return createdDate.plusWeeks(index + 1).minusMillis(1);
    }

    @LayoutRes
    protected int getContentRes() {
        return R.layout.bp_activity_body_map_summary;
    }
}
