/*
 * Shows the participant's next check-in (morning, body and mind, or evening) as a card with a day
 * label, title, image, status text and action button. fetchData waits for the today's-activities
 * manager, then refreshUiWithActivityList asks the data provider for the next check-in. The card
 * either offers to start that check-in now or shows a countdown with a reminder action. While a
 * check-in is locked, a Handler timer refreshes again when it becomes due; the timer is cancelled
 * on pause, when the page is hidden, and before any new one is scheduled. The fragment also
 * listens for activity changes from the provider and redraws the card when one arrives.
 */
package org.callatra.research.bp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.UnknownHostException;
import java.util.Calendar;

import org.researchstack.backbone.factory.IntentFactory;
import org.researchstack.backbone.task.NavigableOrderedTask;
import org.researchstack.backbone.task.Task;
import org.researchstack.backbone.utils.LogExt;
import org.callatra.bridge.researchstack.BpCheckInManager;
import org.callatra.bridge.researchstack.BpDataProvider;
import org.callatra.bridge.researchstack.BpTaskFactory;
import org.callatra.bridge.rest.model.ScheduledActivity;
import org.callatra.research.bp.view.ViewHelper;

/**
 * A simple {@link Fragment} subclass.
 */
public class BpCheckInFragment extends Fragment implements BpDataProvider.BpActivitiesChangedListener {
    private static final String LOG_TAG = BpCheckInFragment.class.getCanonicalName();

    protected SwipeRefreshLayout swipeContainer;
    protected ViewGroup measureContainer;
    protected TextView dayTextView;
    protected TextView titleTextView;
    protected TextView textTextView;
    protected TextView detailTextTextView;
    protected ImageView imageView;
    protected Button actionButton;
    protected Button setReminderButton;

    /**
     * Keeps repeated failed loads from showing the error alert again; a successful initialization
     * clears it.
     */
    protected boolean hasShownTodaysActivitiesSyncFailErrorAlert = false;

    protected BpTaskFactory taskFactory = new BpTaskFactory();

    /**
     * Non-null only while a refresh is scheduled. cancelTimer removes the pending refresher and
     * nulls this field.
     */
    protected Handler timer;
    /**
     * Calls refreshData rather than fetchData, so the listener registration is repeated before
     * reloading.
     */
    private Runnable refresher = () -> {
        Log.d(LOG_TAG, "Timer fired, refreshing...");
        BpCheckInFragment.this.refreshData();
    };

    /**
     * Overridable source of task intents used by startCheckInTask. setReminder uses
     * IntentFactory.INSTANCE directly instead.
     */
    protected IntentFactory getIntentFactory() {
        return IntentFactory.INSTANCE;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bp_fragment_checkin, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        // Pull-to-refresh reloads the data without re-registering the listener.
        this.swipeContainer.setOnRefreshListener(this::fetchData);

        this.measureContainer = (ViewGroup) view.findViewById(R.id.bp_measure_container);

        this.dayTextView = (TextView) view.findViewById(R.id.bp_measure_day_text);
        this.titleTextView = (TextView) view.findViewById(R.id.bp_measure_title);
        this.textTextView = (TextView) view.findViewById(R.id.bp_measure_text);
        this.detailTextTextView = (TextView) view.findViewById(R.id.bp_measure_detail_text);
        this.imageView = (ImageView) view.findViewById(R.id.bp_measure_image_view);
        this.actionButton = (Button) view.findViewById(R.id.bp_button_action);
        this.setReminderButton = (Button) view.findViewById(R.id.bp_button_setreminder);
        // Pads the existing label with two spaces on each side, then underlines the whole padded
        // string, spaces included.
        String set = "  " + this.setReminderButton.getText().toString() + "  ";
        SpannableString underlinedSet = new SpannableString(set);
        underlinedSet.setSpan(new UnderlineSpan(), 0, set.length(), 0);
        this.setReminderButton.setText(underlinedSet);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only refreshes while this page is visible; pages that become visible later are refreshed
        // through setUserVisibleHint.
        if (getUserVisibleHint()) {
            refreshData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        cancelTimer();
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // The swipeContainer check skips refreshes that arrive before onViewCreated has bound the
        // views that fetchData uses.
        if (visible && swipeContainer != null) {
            refreshData();
        }
        if (!visible) {
            cancelTimer();
        }
    }

    private void refreshData() {
        // Registers this fragment before loading, so later activity changes also redraw the card.
        BpDataProvider.getInstance().addActivitiesChangedLisener(this);
        fetchData();
    }

    protected void startCheckInTask(String taskId, @Nullable ScheduledActivity checkInScheduledActivity) {
        NavigableOrderedTask task = taskFactory.createCheckInTask(getActivity(), taskId);

        if (checkInScheduledActivity == null) {
            // TODO: Log an error here and remove the debug.
            LogExt.d(BpCheckInFragment.class, "Check-in task is null, we will not be able to save " +
                    "the users history, but we can run the task and at least upload the data to " +
                    "synapse later");
        }

        // A null activity is still stored here, and the task still launches.
        BpDataProvider.getInstance().setCurrentActivity(checkInScheduledActivity);

        // The result is delivered to the hosting activity under REQUEST_TASK, not to this
        // fragment.
        Intent pinCodeIntent = getIntentFactory().newTaskIntent(getActivity(), BpActiveTaskActivity
                .class, task);
        getActivity().startActivityForResult(pinCodeIntent, BpMainActivity.REQUEST_TASK);
    }

    public void fetchData() {

        // The spinner is stopped in both callbacks below.
        swipeContainer.setRefreshing(true);

        // Make sure that we are initialized before generating our UI
        BpDataProvider.getInstance().waitForManagerInitialization(getActivity(),
                new BpDataProvider.TodaysActivitiesManagerInitializationListener() {

                    @Override
                    public void onInitialized(BpCheckInManager manager) {

                        // The callback can arrive after the fragment was detached. The views and
                        // getString need an attached fragment, so it returns early.
                        if (getActivity() == null || !BpCheckInFragment.this.isAdded()) {
                            return;
                        }

                        hasShownTodaysActivitiesSyncFailErrorAlert = false;
                        swipeContainer.setRefreshing(false);
                        refreshUiWithActivityList();
                    }

                    @Override
                    public void onInitializationFailed(Throwable error) {

                        if (getActivity() == null || !BpCheckInFragment.this.isAdded()) {
                            return;
                        }

                        swipeContainer.setRefreshing(false);

                        String errorMessageBody = error.getLocalizedMessage();

                        // display the network error onscreen
                        String networkErrorMessage;
                        // An unknown host is reported with the hint to check the internet
                        // connection instead of the raw error message.
                        if (error instanceof UnknownHostException) {
                            networkErrorMessage = getString(R.string.bp_today_error) + " " +
                                    getString(R.string.bp_check_internet);
                        } else {
                            networkErrorMessage = getString(R.string.bp_today_error) + " " +
                                    errorMessageBody;
                        }
                        if (!hasShownTodaysActivitiesSyncFailErrorAlert) {
                            ViewHelper.showErrorMessage(getActivity(), networkErrorMessage);
                        }
                        hasShownTodaysActivitiesSyncFailErrorAlert = true;

                        // Even after a failure, the card is drawn from whatever check-in the
                        // provider returns.
                        refreshUiWithActivityList();
                    }
                });
    }

    public void refreshUiWithActivityList() {

        BpCheckInManager.CheckInHolder holder = BpDataProvider.getInstance().nextCheckIn();
        final String checkInTaskId = holder.taskId;
        final ScheduledActivity checkInTask = holder.task;

        // The value -1 marks a check-in that can start now. Any other value is used as the delay
        // in milliseconds until it unlocks, as startTimer passes it to postDelayed.
        boolean youCanStartNow = (holder.timeUntilScheduleTask == -1L);

        int dayTextRes;
        int titleTextRes;
        int detailTextRes;
        int imageRes;
        int actionTextRes;
        boolean showSetReminder;

        // Any id other than the two matched here, including "Night", gets the evening texts and
        // image.
        if ("Morning".equals(checkInTaskId)) {
            titleTextRes = R.string.bp_check_in_morning_title;
            detailTextRes = R.string.bp_check_in_morning_text;
            imageRes = R.drawable.bp_measure_check_in_morning;
        } else if ("Body and Mind".equals(checkInTaskId)) {
            titleTextRes = R.string.bp_check_in_body_and_mind_title;
            detailTextRes = R.string.bp_check_in_body_and_mind_text;
            imageRes = R.drawable.bp_measure_check_in_body_and_mind;
        } else {
            titleTextRes = R.string.bp_check_in_evening_title;
            detailTextRes = R.string.bp_check_in_evening_text;
            imageRes = R.drawable.bp_measure_check_in_night;
        }

        if (youCanStartNow) {
            actionTextRes = R.string.bp_get_started;
            textTextView.setText(R.string.bp_check_in_start_now);
            int color = ResourcesCompat.getColor(getResources(), R.color.bpBlue, null);
            textTextView.setTextColor(color);
            // There is nothing left to wait for, so any pending unlock refresh is dropped.
            cancelTimer();
            dayTextRes = R.string.bp_TODAY;
            showSetReminder = true;
        } else {
            // One minute is added before truncating to whole minutes, so the countdown never reads
            // lower than the real time. For example, 5,400,000 ms (90 minutes) becomes 91 minutes
            // and shows as 1 hour 31 minutes, while 30 seconds left shows 0 hours 1 minute.
            long diff = holder.timeUntilScheduleTask + 60000L;
            long diffMinutes = diff / (1000) / 60;
            int hours = (int) (diffMinutes / 60);
            long minutes = diffMinutes - (hours * 60);
            String text = getString(R.string.bp_check_in_unlocks_in);
            text = String.format(text, String.valueOf(hours), String.valueOf(minutes));
            textTextView.setText(text);
            int color = ResourcesCompat.getColor(getResources(), R.color.warmGrey, null);
            textTextView.setTextColor(color);

            // once the morning window is over, the next morning check-in is tomorrow
            Calendar calendar = Calendar.getInstance();
            int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
            // After MORNING_END_HOUR, a locked morning check-in is labelled tomorrow. Other
            // check-ins, and morning before that hour, are labelled today.
            if (currentHour > BpCheckInManager.MORNING_END_HOUR && "Morning".equals(checkInTaskId)) {
                dayTextRes = R.string.bp_TOMORROW;
            } else {
                dayTextRes = R.string.bp_TODAY;
            }

            // Schedules a refresh for the moment of unlock, using the raw remaining time without
            // the added minute.
            startTimer(holder.timeUntilScheduleTask);
            showSetReminder = false;
            actionTextRes = R.string.bp_set_a_reminder;
        }

        dayTextView.setText(dayTextRes);
        imageView.setImageResource(imageRes);
        titleTextView.setText(titleTextRes);
        detailTextTextView.setText(detailTextRes);
        actionButton.setText(actionTextRes);
        // The separate reminder link shows only when the main button starts the task; while the
        // check-in is locked, the main button sets the reminder itself.
        setReminderButton.setVisibility(showSetReminder ? View.VISIBLE : View.INVISIBLE);

        boolean finalYouCanStartNow = youCanStartNow;
        // The handler captures this render's state; a later redraw installs a new handler.
        actionButton.setOnClickListener(v -> {
            if (finalYouCanStartNow) {
                startCheckInTask(checkInTaskId, checkInTask);
            } else {
                setReminder(checkInTaskId);
            }
        });

        setReminderButton.setOnClickListener(v -> setReminder(checkInTaskId));

        measureContainer.setVisibility(View.VISIBLE);
    }

    private void startTimer(long time) {
        // Cancelling first keeps at most one refresh pending.
        cancelTimer();
        Log.d(LOG_TAG, "Scheduling timer: " + time);
        // The new Handler binds to the looper of the thread that calls startTimer.
        timer = new Handler();
        timer.postDelayed(refresher, time);
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.removeCallbacks(refresher);
            timer = null;
        }
    }

    /**
     * Maps each check-in id to its reminder task id: Morning to reminder_morning, Body and Mind to
     * reminder_body_and_mind, and Night to reminder_evening. The result goes to the hosting
     * activity under REQUEST_REMINDERS_TASK.
     */
    private void setReminder(String taskIdentifier) {
        String reminderTaskIdentifier = null;
        if ("Morning".equals(taskIdentifier)) {
            reminderTaskIdentifier = "reminder_morning";
        } else if ("Body and Mind".equals(taskIdentifier)) {
            reminderTaskIdentifier = "reminder_body_and_mind";
        } else if ("Night".equals(taskIdentifier)) {
            reminderTaskIdentifier = "reminder_evening";
        }

        Task task = taskFactory.createTask(getContext(), reminderTaskIdentifier);

        Intent intent = IntentFactory.INSTANCE.newTaskIntent(getActivity(), BpSingleStepViewTaskActivity.class, task);
        getActivity().startActivityForResult(intent, BpMainActivity.REQUEST_REMINDERS_TASK);
    }

    // <editor-fold desc="BpActivitiesChangedListener">

    @Override
    public void activitiesChanged(ScheduledActivity activity) {
        // Provider callbacks can arrive after the fragment is detached, so the card is redrawn
        // only while the fragment is attached.
        if (getActivity() == null || !BpCheckInFragment.this.isAdded()) {
            return;
        }
        refreshUiWithActivityList();
    }

    // </editor-fold>
}
