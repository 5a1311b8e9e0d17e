/*
 * Lists the profile-enhancement activities in a pull-to-refresh list, shows overall completion as
 * a percentage and launches an unfinished activity as a survey task when tapped. Each resume or
 * swipe asks the data provider for the enhance-profile manager, then sorts its activity list by
 * label and binds it through ActivityAdapter and ViewHolder. The static startActivity turns an
 * activity's task id into a task, records it as the provider's current activity and starts the
 * task screen under request code 1492. An OK result for that code is passed to
 * BpMainActivity.taskComplete.
 */
package org.callatra.research.bp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.researchstack.backbone.factory.IntentFactory;
import org.researchstack.backbone.task.Task;
import org.researchstack.backbone.utils.TextUtils;
import org.callatra.bridge.researchstack.BpDataProvider;
import org.callatra.bridge.researchstack.BpEnhanceProfileManager;
import org.callatra.bridge.researchstack.BpTaskFactory;
import org.callatra.bridge.rest.model.ScheduledActivity;

public class BpEnhanceProfileActivity extends Activity {

    private static final String LOG_TAG = BpEnhanceProfileActivity.class.getCanonicalName();

    protected SwipeRefreshLayout mSwipeContainer;
    protected RecyclerView mRecycler;
    protected ProgressBar mProgress;
    protected TextView mProgressText;
    private BpEnhanceProfileManager manager;
    private BpTaskFactory taskFactory = new BpTaskFactory();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextUtils.adjustFontScale(getResources().getConfiguration(), this, 1.3f);
        setContentView(R.layout.bp_activity_enhance_profile);

        mSwipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mRecycler = (RecyclerView) findViewById(R.id.recyclerView);
        mProgress = (ProgressBar) findViewById(R.id.bp_profile_enhance_progress);
        mProgressText = (TextView) findViewById(R.id.bp_profile_enhance_progress_text);

        LinearLayoutManager mgr = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecycler.setLayoutManager(mgr);

        // A swipe reruns the same load that onResume uses.
        mSwipeContainer.setOnRefreshListener(() -> BpEnhanceProfileActivity.this.refreshData());

        findViewById(R.id.bp_button_back).setOnClickListener(view -> BpEnhanceProfileActivity.this.finish());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on every resume picks up the new state after returning from a task screen.
        refreshData();
    }

    private void refreshData() {
        // The spinner stays on until refreshActivities runs from the manager callback.
        mSwipeContainer.setRefreshing(true);

        BpDataProvider.getInstance()
                .waitForManagerInitialization((BpDataProvider.EnhanceProfileManagerInitializationListener) manager -> {
                    BpEnhanceProfileActivity.this.manager = manager;

                    refreshActivities(this.manager.getActivityList());
                });
    }

    private void refreshActivities(List<ScheduledActivity> activities) {
        mSwipeContainer.setRefreshing(false);

        // Sort Alphabetically
        Collections.sort(activities, new Comparator<ScheduledActivity>() {
            @Override
            public int compare(ScheduledActivity lhs, ScheduledActivity rhs) {
                return lhs.getActivity()
                        .getLabel()
                        .compareTo(rhs.getActivity()
                                .getLabel());
            }
        });

        // A new adapter on each refresh replaces the previous rows.
        ActivityAdapter adapter = new ActivityAdapter(this, activities);
        mRecycler.setAdapter(adapter);

        // Completion is a fraction scaled to a whole percent. For example, 0.375 becomes 37.5,
        // rounds to 38 and shows as 38%. Locale.US fixes the digit format.
        int percent = Math.round(manager.getCompletionPercent() * 100f);
        mProgressText.setText(String.format(Locale.US, "%d%%", percent));
        mProgress.setProgress(percent);
    }

    private void runEnhanceProfileActivity(ScheduledActivity scheduledActivity) {
        // A false return from any of startActivity's failure paths shows a short load-error toast.
        if (!startActivity(this, scheduledActivity,
                BpDataProvider.getTaskId(scheduledActivity), taskFactory)) {
            Toast.makeText(this, R.string.rsb_local_error_load_task, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Public and static so another screen can start a task the same way. The result returns to the
     * passed activity's onActivityResult under request code 1492.
     */
    public static boolean startActivity(Activity activity, ScheduledActivity scheduledActivity, String taskId,
            BpTaskFactory taskFactory) {
        if (taskId == null) {
            Log.w(LOG_TAG, "Could not find task id for activity " + scheduledActivity.toString());
            return false;
        }

        Log.d(LOG_TAG, "Clicked task: " + taskId);

        Task task;

        try {
            // Task ids are normalised before lookup, so "Sleep Habits" becomes "sleep_habits".
            task = taskFactory.createTask(activity, taskId.replace(" ", "_")
                    .toLowerCase());
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }

        if (task == null) {
            Log.w(LOG_TAG, "Could not find task json for activity " + scheduledActivity.toString());
            return false;
        }

        // Recorded before launch, so the provider holds this scheduled activity while its task
        // runs.
        BpDataProvider.getInstance()
                .setCurrentActivity(scheduledActivity);

        Intent intent = IntentFactory.INSTANCE.newTaskIntent(activity, BpViewTaskActivity.class, task);
        activity.startActivityForResult(intent, 1492);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request code 1492 is handed on. Any other result is dropped here
        // without reaching the superclass.
        if (resultCode == Activity.RESULT_OK && requestCode == 1492) {
            BpMainActivity.taskComplete(this, data);
        }
    }

    /**
     * Shows one row per scheduled activity, in the order of the list it was given.
     */
    public class ActivityAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        protected LayoutInflater inflater;
        List<ScheduledActivity> mActivities;

        public ActivityAdapter(Context context, List<ScheduledActivity> activities) {
            mActivities = activities;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return mActivities.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.bp_view_enhance_profile_row, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ScheduledActivity sa = mActivities.get(position);
            ((ViewHolder) holder).bind(sa);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        ImageView iconView;
        ImageView arrowView;
        View rootView;

        public ViewHolder(View view) {
            super(view);
            rootView = view;
            nameView = (TextView) view.findViewById(R.id.bp_enhance_profile_text);
            iconView = (ImageView) view.findViewById(R.id.bp_enhance_profile_icon);
            arrowView = (ImageView) view.findViewById(R.id.bp_enhance_profile_chevron);
        }

        void bind(ScheduledActivity sa) {
            nameView.setText(sa.getActivity()
                    .getLabel());

            // An unfinished activity gets a chevron, an open circle and a click handler. A
            // finished one gets a checkmark and no handler.
            if (sa.getFinishedOn() == null) {
                arrowView.setVisibility(View.VISIBLE);
                iconView.setImageResource(R.drawable.bp_activity_circle);
                rootView.setOnClickListener(view -> BpEnhanceProfileActivity.this.runEnhanceProfileActivity(sa));
            } else {
                arrowView.setVisibility(View.GONE);
                iconView.setImageResource(R.drawable.bp_ic_checkmark);
                // Clearing the listener matters because RecyclerView reuses holders. A holder last
                // bound to an unfinished activity would otherwise keep launching it.
                rootView.setOnClickListener(null);
            }
        }
    }
}
