/*
 * Renders a study participant's insight screen as a set of cards, one per view group bound in
 * onViewCreated. A refresh starts from onResume, from becoming visible, or from a swipe, and goes
 * through refreshData and refreshInsightState. That path reads the account creation date, turns
 * the elapsed whole weeks into an InsightsState, and passes that state to refreshViews, which
 * updates each card in turn. The recent-values and stress cards load through BpDataProvider
 * listener callbacks, and each callback checks that the fragment is still attached before touching
 * views. setupProgressDebugSetting reruns the same path with a simulated date picked by touching
 * the header progress bar.
 */
package org.callatra.research.bp;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Weeks;
import org.callatra.bridge.researchstack.BpBaselineManager;
import org.callatra.bridge.researchstack.BpDataProvider;

public class BpInsightsFragment extends Fragment {
  private static final boolean DEBUG_ALLOW_PROGRESS_SELECTION = false;

  /**
   * Inclusive upper bounds of the stress score bands used in refreshStressContent: 0–35 healthy,
   * 36–55 minimal, 56–88 average, 89–109 moderately high, and anything above 109 very high.
   */
  private static final int STRESS_THRESHOLD_HEALTHY = 35;

  private static final int STRESS_THRESHOLD_MINIMAL = 55;

  private static final int STRESS_THRESHOLD_AVERAGE = 88;

  private static final int STRESS_THRESHOLD_MODERATELY_HIGH = 109;

  protected SwipeRefreshLayout swipeContainer;

  protected TextView headerTitle;
  protected TextView headerText;
  protected ProgressBar headerProgress;
  protected TextView headerStartDate;
  protected TextView headerEndDate;
  protected TextView headerActivitiesNumber;
  protected View headerActivitiesContainer;

  protected View recentsContainer;
  protected TextView recentValues;
  protected TextView recentPercentage;
  protected TextView recentPercentageLabel;
  protected TextView recentValueUnits;

  protected View stressContainer;
  protected ProgressBar stressProgress;
  protected ProgressBar stressLoading;
  protected TextView stressValue;

  protected View newInsightsContainer;
  protected TextView newInsightsTitle;
  protected TextView newInsightsText;
  protected TextView newInsightsDetailText;
  protected ImageView newInsightsChevronImage;

  protected View bodyMapContainer;
  protected TextView bodyMapTitle;
  protected TextView bodyMapText;
  protected TextView bodyMapDetailText;

  protected View emotionsContainer;
  protected TextView emotionsTitle;
  protected TextView emotionsText;
  protected TextView emotionsDetailText;

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.bp_fragment_insights, container, false);

    return view;
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
    // A swipe-to-refresh gesture reruns the whole refresh with the current time.
    swipeContainer.setOnRefreshListener(this::refreshData);

    this.headerTitle = (TextView) view.findViewById(R.id.bp_insights_header_title);
    this.headerText = (TextView) view.findViewById(R.id.bp_insights_header_text);
    this.headerProgress = (ProgressBar) view.findViewById(R.id.bp_insights_header_progress);
    this.headerStartDate = (TextView) view.findViewById(R.id.bp_insights_header_date_start);
    this.headerEndDate = (TextView) view.findViewById(R.id.bp_insights_header_date_end);
    this.headerActivitiesNumber = (TextView) view.findViewById(R.id.bp_insights_header_activities_number);
    this.headerActivitiesContainer = view.findViewById(R.id.bp_insights_header_activities_container);

    this.recentsContainer = view.findViewById(R.id.bp_insights_recent_container);
    this.recentValues = (TextView) view.findViewById(R.id.bp_insights_recent_values);
    this.recentPercentageLabel = (TextView) view.findViewById(R.id.bp_insights_changed_by_text);
    this.recentPercentage = (TextView) view.findViewById(R.id.bp_insights_recent_change);
    this.recentValueUnits = (TextView) view.findViewById(R.id.bp_insights_recent_units);

    this.stressContainer = view.findViewById(R.id.bp_insights_stress_container);
    this.stressProgress = (ProgressBar) view.findViewById(R.id.bp_insights_stress_progress);
    this.stressLoading = (ProgressBar) view.findViewById(R.id.bp_insights_stress_progress_circular);
    this.stressValue = (TextView) view.findViewById(R.id.bp_insights_stress_value);

    this.newInsightsContainer = view.findViewById(R.id.bp_insights_new_insights_container);
    this.newInsightsTitle = (TextView) view.findViewById(R.id.bp_insights_new_insight_title);
    this.newInsightsText = (TextView) view.findViewById(R.id.bp_insights_new_insight_text);
    this.newInsightsDetailText = (TextView) view.findViewById(R.id.bp_insights_new_insight_detail_text);
    this.newInsightsChevronImage = (ImageView) view.findViewById(R.id.bp_new_insights_chevron);

    this.bodyMapContainer = view.findViewById(R.id.bp_insights_body_map_container);
    this.bodyMapTitle = (TextView) view.findViewById(R.id.bp_insights_body_map_title);
    this.bodyMapText = (TextView) view.findViewById(R.id.bp_insights_body_map_text);
    this.bodyMapDetailText = (TextView) view.findViewById(R.id.bp_insights_body_map_detail_text);

    this.emotionsContainer = view.findViewById(R.id.bp_insights_emotions_container);
    this.emotionsTitle = (TextView) view.findViewById(R.id.bp_insights_emotions_title);
    this.emotionsText = (TextView) view.findViewById(R.id.bp_insights_emotions_text);
    this.emotionsDetailText = (TextView) view.findViewById(R.id.bp_insights_emotions_detail_text);
  }

  @Override public void onResume() {
    super.onResume();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      int statusBarBlue = ResourcesCompat.getColor(this.getResources(), R.color.statusBarBlue, null);
      this.getActivity().getWindow().setStatusBarColor(statusBarBlue);
    }

    // Only the page the user can see refreshes on resume. Hidden pages refresh later through
    // setUserVisibleHint.
    if (getUserVisibleHint()) {
      refreshData();
    }
  }

  @Override public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    // setUserVisibleHint can arrive before onViewCreated has bound the views. A null headerTitle
    // means the views are not bound yet, so refreshing then would dereference null fields.
    if (isVisibleToUser && this.headerTitle != null) {
      refreshData();
    }
  }

  private void refreshData() {
    refreshInsightState(DateTime.now());
  }

  protected void refreshInsightState(DateTime now) {
    // The spinner is turned off again on both paths below. refreshRecentValuesContent turns it
    // back on while its asynchronous load is pending.
    this.swipeContainer.setRefreshing(true);
    DateTime createdOn = BpDataProvider.getInstance()
        .getParticipantCreatedOn();
    // Without a creation date no week, day count or study end can be derived, so the refresh stops
    // after an error alert.
    if (createdOn == null) {
      BpMainApplication.showErrorAlert(getActivity(),
          "We could not find the date your account was created.  Please try to login to the app again.");
      this.swipeContainer.setRefreshing(false);
      return;
    }

    this.swipeContainer.setRefreshing(false);
    if (getActivity() == null || !isAdded()) {
      return;
    }
    // Counting from midnight of the creation day makes week and day boundaries fall at midnight.
    // Example: created Monday 18:00 and now the next Monday 09:00 is 6 days 15 hours, or 0 weeks
    // (WEEK1). From Monday 00:00 it is 7 days 9 hours, or 1 week (WEEK2).
    createdOn = createdOn.withTimeAtStartOfDay();
    InsightsState insightState = getInsightsState(createdOn, now);
    refreshViews(insightState, createdOn, now);
  }

  /**
   * weeksBetween counts only whole weeks, truncating toward zero, so 13 days gives 1 and WEEK2.
   * Counts 0, 1 and 2 map to WEEK1–WEEK3, and every other count maps to DONE. That includes 3 or
   * more, and also a negative count such as -1 when now is at least a week before createdOn.
   */
  public static InsightsState getInsightsState(DateTime createdOn, DateTime now) {
    int weeks = Weeks.weeksBetween(createdOn, now)
        .getWeeks();

    InsightsState insightsState = InsightsState.DONE;
    switch (weeks) {
      case 0:
        insightsState = InsightsState.WEEK1;
        break;
      case 1:
        insightsState = InsightsState.WEEK2;
        break;
      case 2:
        insightsState = InsightsState.WEEK3;
        break;
      default:
        break;
    }
    return insightsState;
  }

  protected void refreshViews(InsightsState insightState, DateTime createdOn, DateTime now) {
    // The study end date is the creation day plus the configured duration. It is only used for the
    // end label in the header.
    DateTime studyEnd = createdOn.plusDays(BpDataProvider.getInstance()
        .getStudyDurationInDays());

    // The stress and recent-values cards finish in callbacks, so their contents may change after
    // this method returns.
    refreshHeaderContent(insightState, createdOn, now, studyEnd);
    refreshRecentValuesContent();
    refreshStressContent(insightState, now);
    refreshNewInsightsContent(insightState, createdOn, now);
    refreshBodyMapContent(insightState, createdOn, now);
    refreshEmotionsContent(insightState, createdOn, now);
  }

  protected void refreshHeaderContent(InsightsState insightState, DateTime createdOn, DateTime now,
      DateTime studyEnd) {
    switch (insightState) {
      case WEEK1:
        this.headerTitle.setText(R.string.bp_insight_title_week_1);
        this.headerText.setText(R.string.bp_insight_text_week_1);
        break;
      case WEEK2:
        this.headerTitle.setText(R.string.bp_insight_title_week_2);
        this.headerText.setText(R.string.bp_insight_text_week_2);
        break;
      case WEEK3:
        this.headerTitle.setText(R.string.bp_insight_title_week_3);
        this.headerText.setText(R.string.bp_insight_text_week_3);
        break;
      case DONE:
        this.headerTitle.setText(R.string.bp_insight_title_week_4);
        this.headerText.setText(R.string.bp_insight_text_week_4);
        break;
      default:
        break;
    }

    // The local variable named weeks holds the day count from getDaysUntilNextInsight, which is in
    // the range 1–7 for non-negative elapsed days.
    if (insightState != InsightsState.DONE) {
      int weeks = getDaysUntilNextInsight(createdOn, now);
      this.headerActivitiesContainer.setVisibility(View.VISIBLE);
      this.headerActivitiesNumber.setText(String.valueOf(weeks));
    } else {
      this.headerActivitiesContainer.setVisibility(View.GONE);
    }

    // The progress value is scaled by 100 against a max of 100, and the int cast truncates. For
    // example, 0.375 shows as 37.
    float progress = BpDataProvider.getInstance().getStudyProgress(createdOn, now);
    headerProgress.setMax(100);
    headerProgress.setProgress((int) (progress * 100f));

    // The start and end labels are formatted as a short month name plus day of month, such as "Mar
    // 5". Fixing Locale.US keeps the month abbreviation in English whatever the device locale is.
    // The Calendar uses the default time zone.
    Calendar calendar = new GregorianCalendar();
    calendar.setTime(createdOn.toDate());
    String startMonth = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US);
    String startDay = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
    this.headerStartDate.setText(String.format("%s %s", startMonth, startDay));

    calendar.setTime(studyEnd.toDate());
    String endMonth = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US);
    String endDay = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
    this.headerEndDate.setText(String.format("%s %s", endMonth, endDay));
  }

  /**
   * The result is 7 minus the days elapsed within the current week. Day 0 gives 7, day 9 gives 5
   * and day 13 gives 1. Day 14 gives 7, never 0. A negative day count yields a negative remainder
   * in Java, so -3 gives 10.
   */
  public static int getDaysUntilNextInsight(DateTime createdOn, DateTime now) {
    int days = Days.daysBetween(createdOn, now)
        .getDays();
    return 7 - (days % 7);
  }

  protected void refreshRecentValuesContent() {
    // The card stays hidden until the baseline manager reports whether there are values to show.
    this.recentsContainer.setVisibility(View.GONE);

    this.swipeContainer.setRefreshing(true);
    // The cast picks which listener type the lambda implements, which decides the kind of manager
    // handed to the callback. The callback can run after the fragment is detached, which is why it
    // checks getActivity and isAdded first.
    BpDataProvider.getInstance()
        .waitForManagerInitialization((BpDataProvider.BaselineManagerInitializationListener) (manager) -> {

          if (getActivity() == null || !isAdded()) {
            return;
          }

          this.swipeContainer.setRefreshing(false);

          // The manager writes the reading and the change into the two views and returns whether a
          // recent value exists. Its result decides whether the card appears.
          boolean haveRecentValues = manager.setMostRecentChangeInBloodPressure(this.recentValues, this.recentPercentage, null);
          if (haveRecentValues) {
            this.recentsContainer.setVisibility(View.VISIBLE);
            this.recentPercentage.setVisibility(View.VISIBLE);
            this.recentPercentageLabel.setVisibility(View.VISIBLE);
            this.recentValueUnits.setVisibility(View.VISIBLE);
          } else {
            this.recentsContainer.setVisibility(View.GONE);
          }

          // When the most recent reading is the baseline itself there is no change to report, so
          // the percentage and its label are hidden. With no cuff state as well, the whole card is
          // hidden.
          if (manager.isMostRecentTheBaseline()) {
            this.recentPercentage.setVisibility(View.GONE);
            this.recentPercentageLabel.setVisibility(View.GONE);

            if (manager.getCuffState() == null || manager.getCuffState() == BpBaselineManager.CuffState.NONE) {
              this.recentsContainer.setVisibility(View.GONE);
            }
          }

          // A null or NONE cuff state hides the percentage, label and units even when the card
          // stays visible. This overrides the visibility set above.
          if (manager.getCuffState() == null || manager.getCuffState() == BpBaselineManager.CuffState.NONE) {
            this.recentPercentage.setVisibility(View.GONE);
            this.recentPercentageLabel.setVisibility(View.GONE);
            this.recentValueUnits.setVisibility(View.GONE);
          }
        });
  }

  protected void refreshStressContent(InsightsState insightState, DateTime now) {
    // The stress card appears only in DONE. It first shows the circular loader with the bar and
    // text hidden, until the score callback arrives.
    if (insightState == InsightsState.DONE) {
      this.stressLoading.setVisibility(View.VISIBLE);
      this.stressProgress.setVisibility(View.GONE);
      this.stressContainer.setVisibility(View.VISIBLE);
      this.stressValue.setVisibility(View.GONE);

      BpDataProvider.getInstance()
          .waitForManagerInitialization((BpDataProvider.StressInitializationListener) (manager) -> manager.getStressScore(getActivity(), score -> {
            if (getActivity() == null || !isAdded()) {
              return;
            }

            this.stressValue.setVisibility(View.VISIBLE);
            this.stressLoading.setVisibility(View.GONE);
            this.stressProgress.setVisibility(View.VISIBLE);
            // With a max of 110, a score of 110 fills the bar. A score of 70 passes the 35 and 55
            // checks and stops at 88, giving the average text.
            this.stressProgress.setMax(110);
            this.stressProgress.setProgress(score);
            if (score <= STRESS_THRESHOLD_HEALTHY) {
              this.stressValue.setText(getString(R.string.bp_stress_healthy));
            } else if (score <= STRESS_THRESHOLD_MINIMAL) {
              this.stressValue.setText(getString(R.string.bp_stress_minimal));
            } else if (score <= STRESS_THRESHOLD_AVERAGE) {
              this.stressValue.setText(getString(R.string.bp_stress_average));
            } else if (score <= STRESS_THRESHOLD_MODERATELY_HIGH) {
              this.stressValue.setText(getString(R.string.bp_stress_moderately_high));
            } else {
              this.stressValue.setText(getString(R.string.bp_stress_very_high));
            }
          }));
    } else {
      this.stressContainer.setVisibility(View.GONE);
    }
  }

  protected void refreshNewInsightsContent(InsightsState insightState, DateTime createdOn, DateTime now) {
    // The card's look depends on the state. WEEK1 hides it. WEEK2 shows a day countdown with no
    // chevron and no click action. WEEK3 and DONE show the unlocked text, the chevron and a click
    // that opens the graphs screen. Listeners are cleared explicitly because the same views are
    // reused across refreshes, and a listener set in an earlier state would otherwise persist.
    if (insightState == InsightsState.WEEK1) {
      this.newInsightsContainer.setOnClickListener(null);
      this.newInsightsContainer.setVisibility(View.GONE);
    } else if (insightState == InsightsState.WEEK2) {
      this.newInsightsContainer.setOnClickListener(null);
      this.newInsightsChevronImage.setVisibility(View.GONE);
      this.newInsightsContainer.setVisibility(View.VISIBLE);

      int days = getDaysUntilNextInsight(createdOn, now);
      // The day count from getDaysUntilNextInsight is inserted into the countdown string template.
      this.newInsightsText.setText(String.format(getString(R.string.bp_complete_days), days));
    } else {
      this.newInsightsText.setText(R.string.bp_insight_congrats_unlocked);
      this.newInsightsChevronImage.setVisibility(View.VISIBLE);
      this.newInsightsContainer.setOnClickListener((view) -> {
        Intent intent = new Intent(getActivity(), BpInsightGraphsActivity.class);
        getActivity().startActivity(intent);
      });
      this.newInsightsContainer.setVisibility(View.VISIBLE);
    }
  }

  protected void refreshBodyMapContent(InsightsState insightState, DateTime createdOn, DateTime now) {
    this.bodyMapTitle.setText(R.string.bp_insight_body_summary);
    // In WEEK1 both texts show the locked countdown. From WEEK2 on they show the unlocked text,
    // and visibility is left as it already was.
    if (insightState == InsightsState.WEEK1) {
      int days = getDaysUntilNextInsight(createdOn, now);
      this.bodyMapText.setVisibility(View.VISIBLE);
      this.bodyMapDetailText.setVisibility(View.VISIBLE);
      this.bodyMapText.setText(String.format(getString(R.string.bp_complete_days), days));
      this.bodyMapDetailText.setText(String.format(getString(R.string.bp_insight_body_summary_locked_detail), days));
    } else {
      this.bodyMapText.setText(R.string.bp_insight_congrats_unlocked);
      this.bodyMapDetailText.setText(R.string.bp_insight_body_summary_unlocked_detail);
    }

    // The click always opens the body map summary screen, whether the card shows locked or
    // unlocked text.
    this.bodyMapContainer.setOnClickListener((view) -> {
      Intent intent = new Intent(getActivity(), BpBodyMapSummaryActivity.class);
      getActivity().startActivity(intent);
    });
  }

  protected void refreshEmotionsContent(InsightsState insightState, DateTime createdOn, DateTime now) {
    // The emotions card is hidden in every state, and none of the arguments are read.
    this.emotionsContainer.setVisibility(View.GONE);
  }

  /**
   * A tap on the header bar maps the touch x position to a fraction of the study duration. Passing
   * creationDay plus that many days as now reruns the refresh with a simulated date.
   */
  protected void setupProgressDebugSetting() {
    this.headerProgress.setOnTouchListener((view, event) -> {
      if (event.getAction() == MotionEvent.ACTION_UP) {
        float touchX = event.getX();
        float progressWidth = headerProgress.getWidth();
        float percentage = touchX / progressWidth;

        DateTime createdOn = BpDataProvider.getInstance().getParticipantCreatedOn();
        if (createdOn == null) {
          BpMainApplication.showErrorAlert(getActivity(), "We could not find the date your account was created.  Please try to login to the app again.");
          return false;
        }

        // Example: a tap at x=300 on a 600-pixel bar with a 28-day study gives 14 days, which is
        // WEEK3. Any result above 18 jumps to 30 days, giving 4 weeks and DONE.
        int days = (int) (BpDataProvider.getInstance().getStudyDurationInDays() * percentage);
        if (days > 18) days = 30;
        refreshInsightState(createdOn.plusDays(days));
      }

      // Returning false leaves the touch unconsumed, so the bar still gets its normal touch
      // handling.
      return false;
    });
  }

  /**
   * The states are listed in the order the elapsed whole weeks reach them. DONE covers week 3
   * onward, and it also covers any negative week count.
   */
  public enum InsightsState {
    WEEK1,
    WEEK2,
    WEEK3,
    DONE
  }
}
