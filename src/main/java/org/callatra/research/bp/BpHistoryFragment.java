/*
 * Shows blood pressure history either as a graph or as a paged feed, switched by a button. It
 * reloads whichever view is active when the fragment is created, resumed, made visible or swiped,
 * and when BpDataProvider reports changed activities. Every load goes through refreshData, which
 * waits for the baseline manager and then for either the blood pressure manager or the app data
 * manager before fetching. Each asynchronous callback first checks that the fragment is still
 * attached, since it can arrive after the view is gone. historyState decides both which fetch runs
 * and how setIsRefreshing enables the swipe and toggle controls.
 */
package org.callatra.research.bp;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;
import org.researchstack.backbone.factory.IntentFactory;
import org.researchstack.backbone.task.Task;
import org.callatra.bridge.researchstack.BpAppDataManager;
import org.callatra.bridge.researchstack.BpBaselineManager;
import org.callatra.bridge.researchstack.BpBloodPressureManager;
import org.callatra.bridge.researchstack.BpDataProvider;
import org.callatra.bridge.researchstack.BpTaskFactory;
import org.callatra.bridge.rest.model.ScheduledActivity;
import org.callatra.research.bp.view.BpHistoryFeedViewGroup;
import org.callatra.research.bp.view.BpHistoryGraphViewGroup;

public class BpHistoryFragment extends Fragment implements BpDataProvider.BpActivitiesChangedListener {
    /**
     * Token of the current chunked all-data load. Chunk callbacks carrying a different token are
     * dropped, and it is set to null when a callback finds the fragment detached or hidden.
     */
    private String allDataRequestUuid;

    enum HistoryState {
        GRAPH, FEED
    }
    /**
     * Starts in GRAPH, matching onViewCreated, where the feed view is hidden and the graph view is
     * shown.
     */
    private HistoryState historyState = HistoryState.GRAPH;

    protected SwipeRefreshLayout swipeContainer;
    protected BpHistoryGraphViewGroup graphViewGroup;
    protected BpHistoryFeedViewGroup feedViewGroup;

    protected Toolbar toolbar;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        this.getActivity().setTitle(this.getString(R.string.bp_history_title));
        return inflater.inflate(R.layout.bp_fragment_history, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.swipeContainer = view.findViewById(R.id.swipe_container);
        // Pull-to-refresh clears the feed first when in FEED state, then reloads like every other
        // trigger.
        this.swipeContainer.setOnRefreshListener(this::onSwipeRefreshData);

        this.graphViewGroup = view.findViewById(R.id.bp_history_graph_viewgroup);
        this.graphViewGroup.setOnRefreshDataListener(this::refreshData);
        this.graphViewGroup.setLearnHowListener(this::showLearnHowTask);

        this.feedViewGroup = view.findViewById(R.id.bp_history_feed_viewgroup);
        this.feedViewGroup.setOnRefreshDataListener(this::refreshData);
        this.feedViewGroup.setVisibility(View.GONE);

        this.historyStateImageView = view.findViewById(R.id.bp_history_state_image_view);

        this.historyButtonView = view.findViewById(R.id.bp_history_button_view);
        // Toggles between graph and feed, and the image shows the icon of the state the next press
        // switches to. Leaving the feed clears its data so it reloads from scratch next time, and
        // both directions end in a fresh refreshData for the new state.
        this.historyButtonView.setOnClickListener(button -> {
            if (historyState == HistoryState.GRAPH) {
                // Swipe is enabled on entering the feed because the feed may always be swipe
                // refreshed; setIsRefreshing keeps that rule afterwards.
                this.swipeContainer.setEnabled(true);
                historyState = HistoryState.FEED;
                historyStateImageView.setImageResource(R.drawable.bp_ic_history_graph);
                graphViewGroup.setVisibility(View.GONE);
                feedViewGroup.setVisibility(View.VISIBLE);
            } else {
                historyState = HistoryState.GRAPH;
                historyStateImageView.setImageResource(R.drawable.bp_ic_history_list);
                graphViewGroup.setVisibility(View.VISIBLE);
                feedViewGroup.setVisibility(View.GONE);
                feedViewGroup.clearData();

            }
            this.refreshData();
        });

        this.refreshData();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Inside a pager the fragment can resume while off screen, so only the visible one loads.
        if (this.getUserVisibleHint()) {
            this.refreshData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the feed from paging in more data while paused; refreshFeedData turns paging back
        // on at the next feed load.
        this.feedViewGroup.setAutomaticallyPage(false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // This hint can arrive before onViewCreated, while swipeContainer and the view groups are
        // still null, so loading waits for the view, and onViewCreated then loads anyway.
        if (isVisibleToUser && this.swipeContainer != null) {
            this.refreshData();
        }

        // Hiding the fragment drops the feed data and stops paging, so the feed reloads fresh when
        // shown again.
        if (!isVisibleToUser) {
            if (this.feedViewGroup != null) {
                this.feedViewGroup.setAutomaticallyPage(false);
                this.feedViewGroup.clearData();
            }
        }
    }

    protected void onSwipeRefreshData() {
        if (this.historyState == HistoryState.FEED) {
            this.feedViewGroup.clearData();
        }

        this.refreshData();
    }

    protected void refreshData() {
        // Registers on every refresh so that later activity changes reach activitiesChanged.
        BpDataProvider.getInstance().addActivitiesChangedLisener(this);

        this.setIsRefreshing(true);

        // Both branches nest two waits, first for the baseline manager and then for the manager
        // the current state needs, and they re-check attachment after each wait.
        if (this.historyState == HistoryState.GRAPH) {
            BpDataProvider.getInstance().waitForManagerInitialization((BpDataProvider.BaselineManagerInitializationListener) manager -> {
                if (this.getActivity() == null || !this.isAdded()) {
                    // Callback came after we lost this context
                    return;
                }
                BpDataProvider.getInstance().waitForManagerInitialization((BpDataProvider.BloodPressureInitializationListener) bloodPressureManager -> {
                    if (this.getActivity() == null || !this.isAdded()) {
                        // Callback came after we lost this context
                        return;
                    }
                    this.refreshBloodPressureData(manager, bloodPressureManager);
                });
            });
        } else {
            BpDataProvider.getInstance().waitForManagerInitialization((BpDataProvider.BaselineManagerInitializationListener) manager -> {
                if (this.getActivity() == null || !this.isAdded()) {
                    // Callback came after we lost this context
                    return;
                }
                BpDataProvider.getInstance().waitForManagerInitialization((BpDataProvider.AppDataInitializationListener) appDataManager -> {
                    if (this.getActivity() == null || !this.isAdded()) {
                        // Callback came after we lost this context
                        return;
                    }
                    this.refreshFeedData(manager, appDataManager);
                });
            });
        }
    }

    @Override
    public void activitiesChanged(ScheduledActivity lastCompleted) {
        // Clears the feed so that newly completed activities are fetched anew rather than added to
        // pages already loaded.
        this.feedViewGroup.clearData();
        this.refreshData();
    }

    protected void refreshBloodPressureData(BpBaselineManager manager, BpBloodPressureManager bloodPressureManager) {
        // With all data selected, the range is loaded in growing chunks. Otherwise one request
        // covers the selected start date and day count, and its result is drawn even when error is
        // set, before the error toast.
        if (this.graphViewGroup.isAllDataSelected()) {
            this.startGettingAllData(manager, bloodPressureManager);
        } else {
            bloodPressureManager.getMeasurements(this.graphViewGroup.getStartDateData(), this.graphViewGroup.getNumberOfDaysData(), false, manager, (data, error) -> {
                if (this.getActivity() == null || !this.isAdded()) {
                    // Callback came after we lost this context
                    return;
                }

                this.setIsRefreshing(false);

                this.graphViewGroup.refreshGraphContent(manager, bloodPressureManager, data);

                if (error != null) {
                    BpMainApplication.showErrorToast(this.getActivity(), error);
                }
            });
        }
    }

    protected void startGettingAllData(BpBaselineManager manager, BpBloodPressureManager bloodPressureManager) {
        // A new random token makes any chunk chain still running from an earlier call stop at its
        // next callback.
        this.allDataRequestUuid = UUID.randomUUID().toString();

        this.getNextAllDataChunk(manager, bloodPressureManager, this.allDataRequestUuid, new AtomicInteger());
    }

    /**
     * Loads the range in steps growing by 28 days, redrawing after each chunk. Each request ends
     * at the start date plus the day count and reaches further back. For a 60-day range the
     * requests are 28 days from day 32, then 56 days from day 4, then 84 days from day -24.
     * daysLoaded is then 84, above 60, so the next call ends the refresh. The AtomicInteger
     * carries the count across callbacks.
     */
    protected void getNextAllDataChunk(BpBaselineManager manager, BpBloodPressureManager bloodPressureManager, String allDataRequestUuid, AtomicInteger daysLoaded) {
        if (daysLoaded.get() > this.graphViewGroup.getNumberOfDaysData()) {
            this.setIsRefreshing(false);
            return;
        }

        daysLoaded.set(daysLoaded.get() + 28);

        bloodPressureManager.getMeasurements(this.graphViewGroup.getStartDateData().plusDays(this.graphViewGroup.getNumberOfDaysData() - daysLoaded.get()), daysLoaded.get(), false, manager, (data, error) -> {
            // Visibility is checked too, so a hidden fragment stops the chain instead of loading
            // every chunk.
            if (this.getActivity() == null || !this.isAdded() || !this.getUserVisibleHint()) {
                // Callback came after we lost this context
                this.allDataRequestUuid = null;
                return;
            }

            if (!allDataRequestUuid.equals(this.allDataRequestUuid)) {
                // Callback came after we started another call
                return;
            }

            if (error == null) {
                this.graphViewGroup.refreshGraphContent(manager, bloodPressureManager, data);

                // Recurses only after a chunk succeeds; an error ends the refresh and shows a
                // toast.
                this.getNextAllDataChunk(manager, bloodPressureManager, allDataRequestUuid, daysLoaded);
            } else {
                this.setIsRefreshing(false);
                BpMainApplication.showErrorToast(this.getActivity(), error);
            }
        });
    }

    protected void refreshFeedData(BpBaselineManager manager, BpAppDataManager appDataManager) {

        // Feed pages loaded on an earlier date are dropped before loading when isDateStale reports
        // it.
        if (this.feedViewGroup.isDateStale()) {
            this.feedViewGroup.clearData();
        }

        this.feedViewGroup.setAutomaticallyPage(true);

        // The account creation date bounds how far back the feed may page. Without it the feed
        // cannot be built, so the refresh ends with an alert.
        DateTime createdOn = BpDataProvider.getInstance().getParticipantCreatedOn();
        if (createdOn == null) {
            // Show an error and do nothing else.
            String toastText = "We could not find the date your account was created.  Please try " +
                    "to login to the app again.";
            this.setIsRefreshing(false);
            BpMainApplication.showErrorAlert(this.getActivity(), toastText);
            return;
        }

        this.feedViewGroup.setMaxFeedPage(createdOn);

        // Fetches app data starting at the start date of the current feed page. addAppData appends
        // the result to the feed rather than replacing it.
        DateTime startDate = this.feedViewGroup.startDateForPage(this.feedViewGroup.getFeedPage());

        appDataManager.getAppData(this.getContext(), startDate, 15, manager, (appData) -> {
            if (this.getActivity() == null || !this.isAdded()) {
                // Callback came after we lost this context
                return;
            }
            this.setIsRefreshing(false);

            this.feedViewGroup.addAppData(appData);
        });
    }

    /**
     * Keeps the swipe and toggle controls in step with loading. While loading, swipe stays on so
     * the spinner shows; an idle graph disables swipe, and the feed always allows it. The toggle
     * is disabled only while the graph is loading, so the state cannot change in the middle of a
     * graph load.
     */
    private void setIsRefreshing(boolean isRefreshing) {
        // Let refresh if we are refreshing
        if (isRefreshing) {
            this.swipeContainer.setEnabled(true);
        } else if (this.historyState == HistoryState.GRAPH) {
            // Graph state can not be swipe refreshed when idle
            this.swipeContainer.setEnabled(false);
        } else {
            // Feed state can always be swipe refreshed
            this.swipeContainer.setEnabled(true);
        }
        this.swipeContainer.setRefreshing(isRefreshing);

        // Only allowed to switch state when you are in the feed view
        // or when there is not a current refresh in progress
        if (this.historyState == HistoryState.FEED) {
            this.historyButtonView.setEnabled(true);
        } else {
            this.historyButtonView.setEnabled(!isRefreshing);
        }
    }

    protected ImageView historyStateImageView;
    protected View historyButtonView;

    /***
     * Custom Listener used to refresh data when the Graph / Legend has
     * a callback to refresh data.
     */
    public interface OnRefreshDataListener {
        void onRefreshData();
    }

    /**
     * Builds the task named learn_how_to_get_actual_bp_values and opens it in BpViewTaskActivity.
     * The graph view group calls this through its learn-how listener, and it needs the fragment to
     * have an activity.
     */
    public void showLearnHowTask() {
        Task task = new BpTaskFactory().createTask(this.getActivity(), "learn_how_to_get_actual_bp_values");
        this.getActivity().startActivity(IntentFactory.INSTANCE.newTaskIntent(this.getActivity(), BpViewTaskActivity.class, task));
    }
}
