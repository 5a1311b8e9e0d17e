/*
 * Hosts the app's main four-tab screen and routes the results of every task it launches. onCreate
 * builds the tab bar, starts the baseline task when it has not been done, uploads any saved
 * onboarding result and handles insight or watch intents; onNewIntent and onResume handle intents
 * that arrive later. Results from baseline, reminder, on-demand and generic tasks come back
 * through onActivityResult, which hands them to BpDataProvider managers and to the watch task
 * launcher. The isDoingBaseline field is shared by these paths: it stops the baseline check from
 * starting another baseline task, and it keeps onNewIntent from running watch tasks while it is
 * set.
 */
package org.callatra.research.bp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;
import org.researchstack.backbone.DataProvider;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.ui.MainActivity;
import org.researchstack.backbone.utils.LogExt;
import org.researchstack.backbone.utils.TextUtils;
import org.callatra.bridge.android.util.ScheduledActivityUtil;
import org.callatra.bridge.researchstack.BpDataProvider;
import org.callatra.bridge.researchstack.BpPrefs;
import org.callatra.bridge.researchstack.BpTaskFactory;
import org.callatra.bridge.rest.model.ScheduledActivity;
import org.callatra.research.bp.reminder.BpReminderManager;
import org.callatra.research.bp.wearable.BpWatchTaskLauncher;

public class BpMainActivity extends MainActivity {

    /**
     * Upper bound for the font scale, used by this activity in onCreate and by BpMainApplication
     * on configuration changes; for example, a system scale of 1.5 is reduced to 1.30.
     */
    public static final float MAX_FONT_SCALE = 1.30f;
    /**
     * Request codes must stay distinct from BpDataProvider.BASELINE_REQUEST_CODE and
     * BpOnDemandActivity.ACTIVITY_REQUEST_CODE, which onActivityResult also matches.
     */
    public static final int REQUEST_REMINDERS_TASK = 1493;
    /**
     * Only RESULT_OK results for this code are handled, through taskCompletePrivate; any other
     * result code for it falls through to the superclass.
     */
    public static final int REQUEST_TASK = 1492;
    /**
     * Only the presence of this extra is checked, never its value; when present, onResume opens
     * the on-demand measurement screen.
     */
    public static final String EXTRA_START_ON_DEMAND_BP = "start_on_demand_bp";
    /**
     * Only the presence of this extra is checked in onNewIntent; the whole intent is then handed
     * to the watch task launcher.
     */
    public static final String EXTRA_RUN_FROM_WATCH_TASK = "run_task_from_watch";

    /**
     * Created in the constructor and used both to start tasks requested from the watch and to
     * report each finished task back through completeTask.
     */
    private BpWatchTaskLauncher watchTaskLauncher;

    /**
     * Set by the floating button and cleared in onResume, so repeated taps before this activity
     * resumes open the on-demand screen only once.
     */
    private boolean onDemandLaunching = false;

    public BpMainActivity() {
        this.watchTaskLauncher = new BpWatchTaskLauncher();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextUtils.adjustFontScale(getResources().getConfiguration(), this, MAX_FONT_SCALE);

        setupTabLayout();
        // Tell the view pager it can pre-cache 4 pages
        viewPager.setOffscreenPageLimit(4);

        // Returns a flag object rather than a boolean because the second branch of the check can
        // set it later from a callback; read right away, it reflects only a baseline started
        // synchronously.
        AtomicBoolean didStartBaseline = checkIfUserNeedsToDoBaseline();
        checkIfUserNeedsToUploadProfile();

        scheduleInsightNotifications();
        checkForInsightDeepLink(getIntent());
        // Watch task intents are not run when a baseline task was just started.
        if (!didStartBaseline.get()) {
            watchTaskLauncher.checkIntentForRunTasksFromWatch(this, getIntent());
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        onDemandLaunching = false;

        // A signed-out user is sent to the overview screen and this activity is closed, so no
        // intent extras are handled.
        if (!DataProvider.getInstance().isSignedIn(this)) {
            startActivity(new Intent(this, BpOverviewActivity.class));
            finish();
        } else {
            // The intent is cleared after handling, so a later onResume, for example on returning
            // from the on-demand screen, does not open that screen again.
            if (getIntent() != null) {
                //handle intent extras of new Intents onResume
                if (getIntent().hasExtra(EXTRA_START_ON_DEMAND_BP)) {
                    onDemandBpTabSelected();
                }
                //No need to hold intent once handled.
                setIntent(null);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent == null) {
            return;
        }

        if (intent.hasExtra(EXTRA_START_ON_DEMAND_BP)) {
            //save intent for handling onResume
            setIntent(intent);
        }

        // A new intent can arrive while a baseline is already running, so the field is checked
        // here rather than a fresh baseline check.
        if (!isDoingBaseline && intent.hasExtra(EXTRA_RUN_FROM_WATCH_TASK)) {
            watchTaskLauncher.checkIntentForRunTasksFromWatch(this, intent);
        }
    }

    /**
     * The stored result is cleared only after the profile manager has taken it, so each saved
     * result is uploaded once; while it stays stored, the next onCreate tries the upload again.
     */
    protected void checkIfUserNeedsToUploadProfile() {
        // If there is an onboarding result, upload it to the profile manager (only once)
        if (BpPrefs.getInstance().getOnboardingTaskResult() != null) {
            LogExt.d(BpMainActivity.class, "Uploading users profile data from onboarding");
            TaskResult taskResult = BpPrefs.getInstance().getOnboardingTaskResult();
            Activity activity = this;
            BpDataProvider.getInstance().waitForManagerInitialization((BpDataProvider.ProfileManagerInitializationListener) mgr -> {
                mgr.setInitialOnboardingResult(activity, taskResult);
                BpPrefs.getInstance().setOnboardingTaskResult(null);
            });
        }
    }

    /**
     * True from the moment this activity starts a baseline task until a successful baseline result
     * arrives; it is an instance field and is not saved across activity recreation.
     */
    private boolean isDoingBaseline;

    @NonNull
    protected AtomicBoolean checkIfUserNeedsToDoBaseline() {
        AtomicBoolean didStartBaseline = new AtomicBoolean(false);
        // The preference says no baseline was ever set, so the task starts right away and the
        // returned flag is set before this method returns.
        if (!isDoingBaseline && !BpPrefs.getInstance().getHasSetBaseline()) {
            // The user has not done a baseline.
            LogExt.d(BpMainActivity.class, "User needs to do baseline task");

            isDoingBaseline = true;
            BpDataProvider.getInstance().startBaselineTask(this);
            didStartBaseline.set(true);
        } else if (!isDoingBaseline) {
            // The baseline is marked as done but no baseline measurement exists,
            // so the baseline task is started again.
            final Activity activity = this;
            // This branch waits for the baseline manager, so the flag and isDoingBaseline may be
            // set after onCreate has already read the flag as false.
            BpDataProvider.getInstance().waitForManagerInitialization((BpDataProvider.BaselineManagerInitializationListener) baseline -> {
                if (baseline != null && baseline.getBaselineMeasurement() == null) {
                    LogExt.e(BpMainActivity.class, "App is in a bad state with no baseline measurement, require the user to do it again");
                    isDoingBaseline = true;
                    BpDataProvider.getInstance().startBaselineTask(activity);
                    didStartBaseline.set(true);
                }
            });
        }
        return didStartBaseline;
    }

    /**
     * Unregisters storage access, authenticates with the fixed pin from BpMainApplication without
     * prompting the user, then continues through the superclass's onDataReady.
     */
    @Override
    public void onDataAuth() {
        storageAccessUnregister();
        BpMainApplication.mockAuthenticate(this);
        super.onDataReady();
    }

    /**
     * The result comes back to onActivityResult under BpOnDemandActivity.ACTIVITY_REQUEST_CODE;
     * the transition override must follow the start call to apply to this launch.
     */
    protected void onDemandBpTabSelected() {
        Intent onDemandIntent = new Intent(this, BpOnDemandActivity.class);
        this.startActivityForResult(onDemandIntent, BpOnDemandActivity.ACTIVITY_REQUEST_CODE);
        this.overridePendingTransition(R.anim.slide_up, R.anim.stay);
    }

    /**
     * Pager indices 0 to 3 follow the tab order measure, history, insights, profile wired in
     * setupTabLayout.
     */
    protected void measureTabSelected() {
        viewPager.setCurrentItem(0);
    }

    protected void historyTabSelected() {
        viewPager.setCurrentItem(1);
    }

    protected void insightsTabSelected() {
        viewPager.setCurrentItem(2);
    }

    protected void profileTabSelected() {
        viewPager.setCurrentItem(3);
    }

    /**
     * Each tab container's click recolors the tabs and then switches the pager page. Highlighting
     * the measure tab at the end matches the pager's first page.
     */
    protected void setupTabLayout() {
        TextView measureText = (TextView)findViewById(R.id.bp_measure_tab_text);
        ImageView measureImage = (ImageView)findViewById(R.id.bp_measure_tab_image);
        View measureLayout = findViewById(R.id.bp_measure_tab);

        TextView historyText = (TextView)findViewById(R.id.bp_history_tab_text);
        ImageView historyImage = (ImageView)findViewById(R.id.bp_history_tab_image);
        View historyLayout = findViewById(R.id.bp_history_tab);

        TextView insightsText = (TextView)findViewById(R.id.bp_insights_tab_text);
        ImageView insightsImage = (ImageView)findViewById(R.id.bp_insights_tab_image);
        View insightsLayout = findViewById(R.id.bp_insights_tab);

        TextView profileText = (TextView)findViewById(R.id.bp_profile_tab_text);
        ImageView profileImage = (ImageView)findViewById(R.id.bp_profile_tab_image);
        View profileLayout = findViewById(R.id.bp_profile_tab);

        // All four listeners share these arrays, so each selection can grey every tab before it
        // highlights one.
        ImageView[] bpIcons = {measureImage, historyImage, insightsImage, profileImage };
        TextView[] bpTexts = {measureText, historyText, insightsText, profileText };
        measureLayout.setOnClickListener(v -> {
            selectTab(measureImage, measureText, bpIcons, bpTexts);
            measureTabSelected();
        });
        historyLayout.setOnClickListener(v -> {
            selectTab(historyImage, historyText, bpIcons, bpTexts);
            historyTabSelected();
        });
        insightsLayout.setOnClickListener(v -> {
            selectTab(insightsImage, insightsText, bpIcons, bpTexts);
            insightsTabSelected();
        });
        profileLayout.setOnClickListener(v -> {
            selectTab(profileImage, profileText, bpIcons, bpTexts);
            profileTabSelected();
        });

        // On demand button
        FloatingActionButton onDemand = (FloatingActionButton)findViewById(R.id.bp_on_demand_pressure_button);
        onDemand.setScaleType(ImageView.ScaleType.CENTER);
        onDemand.setOnClickListener(v-> {
            if (!onDemandLaunching) {
                onDemandLaunching = true;
                onDemandBpTabSelected();
            }
        });

        selectTab(measureImage, measureText, bpIcons, bpTexts);
    }

    /**
     * Greys every icon and label, then paints the chosen pair blue, so exactly one tab looks
     * selected as long as the chosen views are in the arrays.
     */
    protected void selectTab(ImageView image, TextView text, ImageView[] bpIcons, TextView[] bpTexts) {
        int grey = ContextCompat.getColor(this, R.color.coolGrey);

        for (ImageView img : bpIcons) {
            img.setColorFilter(grey);
        }
        for(TextView txt: bpTexts) {
            txt.setTextColor(grey);
        }


        int blue = ContextCompat.getColor(this, R.color.greenyBlue);
        image.setColorFilter(blue);
        text.setTextColor(blue);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == BpDataProvider.BASELINE_REQUEST_CODE) {
            baselineTaskComplete(resultCode, data);
        } else if (requestCode == REQUEST_REMINDERS_TASK) {
            onReminderTaskComplete(resultCode, data);
        } else if (requestCode == BpOnDemandActivity.ACTIVITY_REQUEST_CODE) {
            // Only result code 13 is handled for the on-demand screen; any other result, including
            // a cancel, is ignored and not passed to the superclass.
            if (resultCode == 13) {
                // baseline tasks come back on same path as on demand tasks...
                TaskResult res = (TaskResult)data.getSerializableExtra("ViewTaskActivity.ExtraTaskResult");
                // A baseline finished from this screen goes to the baseline manager without
                // setting the baseline preference or clearing isDoingBaseline; every other task
                // takes the normal completion path.
                if ("Baseline".equals(res.getIdentifier())) {
                    baselineManagerCompleteTask(data);
                } else {
                    taskCompletePrivate(this, data);
                }
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_TASK) {
            taskCompletePrivate(this, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * On success the preference is set first, so a later onCreate takes the missing-measurement
     * branch instead of starting a new baseline; then the result is stored and insight
     * notifications are scheduled. On failure or cancel, a dialog that cannot be dismissed
     * restarts the baseline task and isDoingBaseline stays true.
     */
    protected void baselineTaskComplete(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            BpPrefs.getInstance().setHasSetBaseline();
            baselineManagerCompleteTask(data);
            scheduleInsightNotifications();
            isDoingBaseline = false;
        } else {
            Activity activity = this;
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(R.string.bp_baseline_error)
                    .setPositiveButton(R.string.rsb_BUTTON_OK, (dialog, which) -> {
                        BpDataProvider.getInstance().startBaselineTask(activity);
                    }).create().show();
        }
    }

    /**
     * The watch launcher is told right away, but the baseline manager gets the result only once it
     * has initialized.
     */
    protected void baselineManagerCompleteTask(Intent data) {
        watchTaskLauncher.completeTask(this, data);
        TaskResult taskResult = (TaskResult)data.getSerializableExtra("ViewTaskActivity.ExtraTaskResult");
        final Activity activity = this;
        BpDataProvider.getInstance().waitForManagerInitialization((BpDataProvider.BaselineManagerInitializationListener) baseline -> {
            baseline.completeBaselineTask(activity, taskResult);
        });
    }

    private void taskCompletePrivate(Activity activity, Intent data) {
        watchTaskLauncher.completeTask(activity, data);
        taskComplete(activity, data);
    }

    /**
     * Static, so it needs only an Activity and the result intent; unlike taskCompletePrivate, it
     * does not notify the watch launcher.
     */
    public static void taskComplete(Activity activity, Intent data) {
        TaskResult taskResult = (TaskResult)data.getSerializableExtra("ViewTaskActivity.ExtraTaskResult");
        BpDataProvider.getInstance().completeActivity(activity, taskResult);
        runEnhanceProfileActivityIfApplicable(activity, taskResult);
    }

    /**
     * The factory maps the finished result to the identifier of a follow-up task, or null for
     * none. The loop keeps the last scheduled activity whose task identifier matches; if none
     * matches, null is set as the current activity and passed on.
     */
    private static void runEnhanceProfileActivityIfApplicable(Activity activity, TaskResult taskResult) {
        BpTaskFactory factory = new BpTaskFactory();
        String nextIdentifier = factory.enhanceCompletionActivityToRunNext(taskResult);
        if (nextIdentifier != null) {
            BpDataProvider.getInstance().waitForManagerInitialization((BpDataProvider.EnhanceProfileManagerInitializationListener) manager -> {
                ScheduledActivity sa = null;
                for (ScheduledActivity test : manager.getActivityList()) {
                    String id = ScheduledActivityUtil.TO_TASK_IDENTIFIER.apply(test);
                    if (nextIdentifier.equals(id)) {
                        sa = test;
                    }
                }
                BpDataProvider.getInstance().setCurrentActivity(sa);
                BpEnhanceProfileActivity.startActivity(activity, sa, nextIdentifier, factory);
            });
        }
    }

    /**
     * The result identifier picks the time slot saved for the home reminders: reminder_evening
     * gives evening, reminder_body_and_mind gives body_and_mind, and any other identifier gives
     * morning. A result other than OK saves nothing.
     */
    protected void onReminderTaskComplete(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            TaskResult taskResult = (TaskResult)data.getSerializableExtra("ViewTaskActivity.ExtraTaskResult");

            String time = "morning";
            if ("reminder_evening".equals(taskResult.getIdentifier())) {
                time = "evening";
            } else if ("reminder_body_and_mind".equals(taskResult.getIdentifier())) {
                time = "body_and_mind";
            }

            BpDataProvider.getInstance().getReminderManager().saveRemindersOnBridge(this, "home", time);
        }
    }

    /**
     * Skipped while the participant's creation time is unknown; it is called in onCreate and again
     * after a successful baseline.
     */
    private void scheduleInsightNotifications() {
        DateTime createdOn = BpDataProvider.getInstance().getParticipantCreatedOn();
        if (createdOn != null) {
            BpDataProvider.getInstance().getReminderManager();
            BpReminderManager.scheduleInsightNotifications(this, createdOn);
        }
    }

    /**
     * Only the intent action is checked: the names WEEK1, WEEK2 and WEEK3 switch the pager to
     * insights, and the tab highlight is left as it was.
     */
    private void checkForInsightDeepLink(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }

        String action = intent.getAction();
        if (action.equals(BpInsightsFragment.InsightsState.WEEK1.name())
                || action.equals(BpInsightsFragment.InsightsState.WEEK2.name())
                || action.equals(BpInsightsFragment.InsightsState.WEEK3.name())) {
            insightsTabSelected();
        }
    }

}
