/*
 * Drives the main screen and the screens reached from it, with each test starting signed in. setUp
 * fixes the Joda clock at the last noon, starts a study server and signs in through the mailed
 * link; tearDown stops the server and returns the clock to system time. Most tests first pass a
 * baseline cuff reading to the main screen through mainScreenAfterBaseline. They then click
 * through views and route results back with onActivityResult or receiveResult, as the task
 * screens' callers would, idling the main looper while the server answers. Helpers find rows and
 * texts in view trees, answer form questions, and open a check-in at a chosen time or study day.
 */
package org.callatra.research.bp;

import static org.callatra.research.bp.AppTestSupport.await;
import static org.callatra.research.bp.AppTestSupport.idle;
import static org.callatra.research.bp.AppTestSupport.mainScreenAfterBaseline;
import static org.callatra.research.bp.AppTestSupport.put;
import static org.callatra.research.bp.AppTestSupport.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;


import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.researchstack.backbone.result.TaskResult;
import org.callatra.research.bp.step.BpFormStepLayout;
import org.callatra.research.bp.step.BpEnhanceCompletionStepLayout;
import org.callatra.research.cognition.CognitiveTaskStep;
import org.callatra.research.cognition.InterventionTaskStep;
import org.researchstack.backbone.factory.IntentFactory;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.task.NavigableOrderedTask;
import org.robolectric.annotation.Config;
import com.samsung.sra.ucsf.gamecore.activity.AnagramChallengeActivity;
import com.samsung.sra.ucsf.gamecore.activity.BreathingInterventionActivity;
import com.samsung.sra.ucsf.gamecore.activity.BreathingSleepInterventionActivity;
import com.samsung.sra.ucsf.gamecore.activity.ChallengePlayer;
import com.samsung.sra.ucsf.gamecore.activity.GamecoreTestSupport;
import com.samsung.sra.ucsf.gamecore.activity.IntroSleepInterventionActivity;
import com.samsung.sra.ucsf.gamecore.data.result.IntroSleepInterventionResult;
import org.researchstack.backbone.task.Task;
import org.researchstack.backbone.ui.ViewTaskActivity;
import android.view.View;
import android.widget.TextView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.callatra.bridge.researchstack.BpDataProvider;
import org.callatra.bridge.researchstack.BpMeasurement;
import org.callatra.bridge.researchstack.BpPrefs;
import org.callatra.studyserver.StudyServer;

/**
 * The main screens, each reached from the app's start after the mailed sign-in link.
 */
@RunWith(RobolectricTestRunner.class)
public class BpMainScreensTest {

    private static final String EMAIL = "participant@example.org";

    private StudyServer server;

    private Application app;

    @Before
    public void setUp() throws Exception {
        // The clock is fixed before sign-in so everything stamped during setUp sees noon. The
        // tearDown call to setCurrentMillisSystem undoes this, and so do the tests that move the
        // clock themselves.
        AppTestSupport.setClockToLastNoon();
        server = AppTestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        AppTestSupport.signIn(server, app, EMAIL);
    }

    @After
    public void tearDown() {
        server.stop();
        DateTimeUtils.setCurrentMillisSystem();
    }


    private static String nextActivity(Activity activity) throws InterruptedException {
        return AppTestSupport.nextStarted(activity).getComponent().getClassName();
    }

    /**
     * Clicks, then waits for the next started screen, because some clicks start it only after the
     * server answers. Each call removes that screen from the shadow's queue.
     */
    private static Intent click(Activity activity, View view) throws InterruptedException {
        view.performClick();
        return AppTestSupport.nextStarted(activity);
    }

    /**
     * The Task is read from the intent's serializable extra; an intent without one fails with a
     * null dereference here.
     */
    private static String task(Intent intent) {
        return ((Task) intent.getSerializableExtra(ViewTaskActivity.EXTRA_TASK)).getIdentifier();
    }

    @Test
    public void theMainScreenAsksForTheBaselineFirst() throws Exception {
        BpMainActivity main = mainScreenAfterBaseline();
        // mainScreenAfterBaseline has already routed and idled the baseline result, so the flag
        // must be stored by now.
        assertTrue(BpPrefs.getInstance().getHasSetBaseline());
        main.findViewById(R.id.bp_history_tab).performClick();
        // The history tab is page 1 of the pager; the notification test below finds the insights
        // tab at page 2.
        assertEquals(1, ((android.support.v4.view.ViewPager) main.findViewById(R.id.rsb_view_pager)).getCurrentItem());
        Intent onDemand = click(main, main.findViewById(R.id.bp_on_demand_pressure_button));
        assertEquals(BpOnDemandActivity.class.getName(), onDemand.getComponent().getClassName());

        // A fresh main screen built after the baseline is stored must start nothing, so the
        // baseline task is not asked for again.
        BpMainActivity again = Robolectric.buildActivity(BpMainActivity.class).setup().get();
        idle();
        assertEquals(null, shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void theMeasureTabRunsTheNextCheckInOrItsReminder() throws Exception {
        BpMainActivity main = mainScreenAfterBaseline();
        BpCheckInFragment checkIn = tab(main, BpCheckInFragment.class);
        // The title fills in only once the tab has its next check-in, so it is awaited as
        // non-empty text. At the fixed noon, that check-in is "Body and Mind".
        TextView title = await(() -> {
            TextView t = checkIn.getView().findViewById(R.id.bp_measure_title);
            return t.getText().length() > 0 ? t : null;
        });
        assertEquals(main.getString(R.string.bp_check_in_body_and_mind_title), title.getText().toString());
        Intent next = click(main, checkIn.getView().findViewById(R.id.bp_button_action));
        assertEquals(BpActiveTaskActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Body and Mind", task(next));
    }

    @Test
    public void theHistoryTabTogglesBetweenGraphAndFeed() throws Exception {
        BpMainActivity main = mainScreenAfterBaseline();
        BpHistoryFragment history = tab(main, BpHistoryFragment.class);
        View graph = history.getView().findViewById(R.id.bp_history_graph_viewgroup);
        View feed = history.getView().findViewById(R.id.bp_history_feed_viewgroup);
        // The graph is shown first; the toggle button shows the feed and hides the graph.
        assertEquals(View.VISIBLE, graph.getVisibility());
        history.getView().findViewById(R.id.bp_history_button_view).performClick();
        idle();
        assertEquals(View.VISIBLE, feed.getVisibility());
        assertEquals(View.GONE, graph.getVisibility());
    }

    @Test
    public void theInsightsTabInTheFirstWeekOpensTheBodyMapSummary() throws Exception {
        BpMainActivity main = mainScreenAfterBaseline();
        BpInsightsFragment insights = tab(main, BpInsightsFragment.class);
        main.findViewById(R.id.bp_insights_tab).performClick();
        idle();
        // Right after sign-up the account is in its first week, so the new-insights container
        // stays hidden while the body map summary still opens.
        assertEquals(View.GONE, insights.getView().findViewById(R.id.bp_insights_new_insights_container).getVisibility());
        Intent bodyMap = click(main, insights.getView().findViewById(R.id.bp_insights_body_map_container));
        assertEquals(BpBodyMapSummaryActivity.class.getName(), bodyMap.getComponent().getClassName());
    }

    @Test
    public void theProfileTabOpensItsThreeScreens() throws Exception {
        BpMainActivity main = mainScreenAfterBaseline();
        BpProfileFragment profile = tab(main, BpProfileFragment.class);
        idle();
        View root = profile.getView();
        // Each click waits for its own screen, so the three are taken from the shadow's queue in
        // order, one per click.
        Intent enhance = click(main, root.findViewById(R.id.bp_profile_enhance_button));
        assertEquals(BpEnhanceProfileActivity.class.getName(), enhance.getComponent().getClassName());
        Intent edit = click(main, root.findViewById(R.id.bp_profile_edit_button));
        assertEquals(BpEditProfileActivity.class.getName(), edit.getComponent().getClassName());
        Intent settings = click(main, root.findViewById(R.id.bp_profile_settings_button));
        assertEquals(BpSettingsActivity.class.getName(), settings.getComponent().getClassName());
    }

    @Test
    public void theEnhanceProfileListRunsAnUnfinishedSurvey() throws Exception {
        mainScreenAfterBaseline();
        BpEnhanceProfileActivity enhance = Robolectric.buildActivity(BpEnhanceProfileActivity.class).setup().get();
        // The RecyclerView binds rows only after measure and layout, done here by hand on a 1080
        // by 5000 area. This is retried until a first row exists, that is, until the surveys have
        // loaded.
        android.support.v7.widget.RecyclerView list = await(() -> {
            android.support.v7.widget.RecyclerView r = enhance.findViewById(R.id.recyclerView);
            r.measure(0, 0);
            r.layout(0, 0, 1080, 5000);
            return r.getChildCount() > 0 ? r : null;
        });
        Intent survey = click(enhance, list.getChildAt(0));
        assertEquals(BpViewTaskActivity.class.getName(), survey.getComponent().getClassName());
        assertNotNull(task(survey));

        BpViewTaskActivity form = Robolectric.buildActivity(BpViewTaskActivity.class, survey).setup().get();
        // The connections survey's Venn diagram: one row of circles a choice, rows between spacers.
        View firstRow = (View) form.findViewById(R.id.venn_circle_container).getParent();
        ((android.view.ViewGroup) firstRow.getParent()).getChildAt(4).performClick();
        // Next ends the one-step form. Its result code and intent are handed to the list screen
        // under 1492, the code used for this hand-off.
        form.findViewById(R.id.rsb_form_step_next).performClick();
        enhance.onActivityResult(1492, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        // The answer is looked for in the uploaded file's text, which arrives from the server's
        // thread.
        AppTestSupport.awaitUpload(server, "\"connections_with_others\":\"3\"");
    }

    @Test
    public void theEditProfileRowRunsItsBackgroundSurveyStepAndShowsTheAnswer() throws Exception {
        mainScreenAfterBaseline();
        BpEditProfileActivity edit = Robolectric.buildActivity(BpEditProfileActivity.class).setup().get();
        // More than one child in the container means the profile rows have been added.
        await(() -> {
            android.view.ViewGroup g = edit.findViewById(R.id.bp_edit_profile_container);
            return g.getChildCount() > 1 ? g : null;
        });
        // The weight row is found by its shown title and must open a single-step task for the
        // "weightForm" step.
        Intent step = click(edit, settingsRow(edit, R.id.bp_edit_profile_container, R.string.bp_weight));
        assertEquals(BpSingleStepViewTaskActivity.class.getName(), step.getComponent().getClassName());
        assertEquals("weightForm", task(step));

        // The weight body: a number in the unit its spinner shows, pounds at first, kept through a
        // switch to kilograms and back.
        BpSingleStepViewTaskActivity form = Robolectric.buildActivity(BpSingleStepViewTaskActivity.class, step).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((android.widget.EditText) form.findViewById(R.id.value)).setText("151");
        // Each selection is followed by a looper idle so the spinner's listener runs before the
        // next selection; the order 1 then 0 ends back on the starting unit.
        for (int unit : new int[] {1, 0}) {
            ((android.widget.Spinner) form.findViewById(R.id.bp_step_body_weight_spinner)).setSelection(unit);
            shadowOf(Looper.getMainLooper()).idle();
        }
        form.findViewById(R.id.rsb_form_step_next).performClick();
        // EDIT_PROFILE_TASK is the request code the edit screen handles for these rows.
        edit.onActivityResult(BpEditProfileActivity.EDIT_PROFILE_TASK, shadowOf(form).getResultCode(),
                shadowOf(form).getResultIntent());
        // Scans every row for a value view reading "151 lbs"; the last match is kept, and null
        // means the answer was not shown in that form.
        View shown = null;
        android.view.ViewGroup edited = edit.findViewById(R.id.bp_edit_profile_container);
        for (int i = 0; i < edited.getChildCount(); i++) {
            TextView value = edited.getChildAt(i).findViewById(R.id.bp_settings_row_value);
            shown = value != null && "151 lbs".equals(value.getText().toString()) ? value : shown;
        }
        assertNotNull(shown);
        edit.findViewById(R.id.bp_button_back).performClick();
        assertTrue(edit.isFinishing());
    }

    /**
     * Returns the first child of the container that holds a title or value view whose text equals
     * the string resource. Rows without those views are skipped. The error message names the
     * missing title.
     */
    private static View settingsRow(Activity settings, int containerId, int title) {
        android.view.ViewGroup rows = settings.findViewById(containerId);
        for (int i = 0; i < rows.getChildCount(); i++) {
            for (int id : new int[] {R.id.bp_settings_row_text, R.id.bp_settings_row_value}) {
                TextView text = rows.getChildAt(i).findViewById(id);
                if (text != null && settings.getString(title).equals(text.getText().toString())) {
                    return rows.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no row " + settings.getString(title));
    }

    @Test
    public void theSettingsSendTheDownloadRequestForTheWholeStudy() throws Exception {
        mainScreenAfterBaseline();
        BpSettingsActivity settings = Robolectric.buildActivity(BpSettingsActivity.class).setup().get();
        Intent download = click(settings, settingsRow(settings, R.id.bp_settings_container, R.string.bp_download_data));
        assertEquals("Download Data", task(download));
        // RESULT_OK is sent with the launch intent itself as the result data.
        settings.onActivityResult(BpSettingsActivity.SETTINGS_TASK, Activity.RESULT_OK, download);
        // The latest alert first shows the loading text. The wait skips that text and the time
        // before any dialog exists, and returns the next message, which must be the success text.
        assertEquals(settings.getString(R.string.bp_download_data_success), await(() -> {
            String message = ShadowAlertDialog.getLatestAlertDialog() == null ? null : latestAlertMessage();
            return settings.getString(R.string.rsb_loading_ellipses).equals(message) ? null : message;
        }));
    }

    /**
     * The message of the newest alert dialog, or null when it has no message.
     */
    private static String latestAlertMessage() {
        CharSequence message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
        return message == null ? null : message.toString();
    }

    @Test
    public void theSettingsFeedbackIsSentAsTheFeedbackActivity() throws Exception {
        mainScreenAfterBaseline();
        BpSettingsActivity settings = Robolectric.buildActivity(BpSettingsActivity.class).setup().get();
        Intent feedback = click(settings, settingsRow(settings, R.id.bp_settings_container, R.string.bp_feedback));
        BpSingleStepViewTaskActivity form = Robolectric.buildActivity(BpSingleStepViewTaskActivity.class, feedback).setup().get();
        ((android.widget.EditText) form.findViewById(R.id.value)).setText("The reminders help.");
        form.findViewById(R.id.rsb_form_step_next).performClick();
        settings.onActivityResult(BpSettingsActivity.SETTINGS_TASK, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        // Read right after the result without waiting, so the thank-you alert must be shown at
        // once; only the upload of the typed text is awaited.
        assertEquals(settings.getString(R.string.bp_feedback_thank_you), latestAlertMessage());
        AppTestSupport.awaitUpload(server, "The reminders help.");
    }

    @Test
    public void theInsightNotificationOpensTheInsightsTab() throws Exception {
        mainScreenAfterBaseline();
        android.app.AlarmManager alarms = (android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
        // Keeps the saved intent of the last scheduled alarm whose action is "WEEK1". If none
        // matches, null is what the receiver gets next.
        Intent week1 = null;
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            week1 = "WEEK1".equals(fired.getAction()) ? fired : week1;
        }
        // The receiver runs directly with that intent instead of waiting for the alarm to fire.
        new org.callatra.research.bp.reminder.BpAlarmReceiver().onReceive(app, week1);
        List<android.app.Notification> shown = shadowOf((android.app.NotificationManager)
                app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The newest notification is the last in the list.
        android.app.Notification notification = shown.get(shown.size() - 1);
        assertEquals(app.getString(R.string.bp_notification_insight_week_1), shadowOf(notification).getContentText());
        BpMainActivity opened = Robolectric.buildActivity(BpMainActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        // Opening the notification's content intent must land the pager on page 2, the insights
        // tab.
        assertEquals(2, ((android.support.v4.view.ViewPager) opened.findViewById(R.id.rsb_view_pager)).getCurrentItem());
    }

    @Test
    public void theSettingsDocumentsOpenTheirShippedPages() throws Exception {
        BpSettingsActivity settings = Robolectric.buildActivity(BpSettingsActivity.class).setup().get();
        // Runs without mainScreenAfterBaseline: each document row is opened in turn, reading one
        // started screen per click.
        for (int title : new int[] {R.string.bp_privacy_policy, R.string.bp_license_info, R.string.bp_copyright_info}) {
            Intent document = click(settings, settingsRow(settings, R.id.bp_settings_container, title));
            // The WebView is the first child of the content frame.
            android.view.ViewGroup content = Robolectric.buildActivity(org.researchstack.backbone.ui.ViewWebDocumentActivity.class,
                    document).setup().get().findViewById(android.R.id.content);
            String url = shadowOf((android.webkit.WebView) content.getChildAt(0)).getLastLoadedUrl();
            assertTrue(url, app.getAssets().open(url.replace("file:///android_asset/", "")).read() > 0);
        }
    }

    /** A measurement from the on-demand screen, routed back through the main screen as the app does. */
    private void measureOnDemand(BpMainActivity main, double systolic, double diastolic) throws Exception {
        // Builds the measurement's task result by hand with the given values stamped now, and
        // hands it to the on-demand screen under 1492. That screen must finish with result code
        // 13, which the main screen receives under 1520. The wait ends once the stored most recent
        // reading has this exact systolic value.
        BpOnDemandActivity onDemand = Robolectric.buildActivity(BpOnDemandActivity.class).setup().get();
        Intent measure = click(onDemand, onDemand.findViewById(R.id.bp_submit_bar_next));
        assertEquals(BpActiveTaskActivity.class.getName(), measure.getComponent().getClassName());
        TaskResult reading = new TaskResult(task(measure));
        put(reading, BpMeasurement.COMPLETION_SBP_VALUE_RESULT, systolic);
        put(reading, BpMeasurement.COMPLETION_DBP_VALUE_RESULT, diastolic);
        put(reading, BpMeasurement.COMPLETION_TIME_VALUE_RESULT, System.currentTimeMillis());
        onDemand.onActivityResult(1492, Activity.RESULT_OK,
                new Intent().putExtra(ViewTaskActivity.EXTRA_TASK_RESULT, reading));
        assertEquals(13, shadowOf(onDemand).getResultCode());
        main.onActivityResult(1520, 13, shadowOf(onDemand).getResultIntent());
        // The double comparison is exact; for example, 130 passed in must be stored as 130.0.
        await(() -> BpPrefs.getInstance().getMostRecentBloodPressure() != null
                && BpPrefs.getInstance().getMostRecentBloodPressure().systolic == systolic ? true : null);
    }

    @Test
    public void aReadingTypedWithoutTheSensorShowsInTheHistory() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.BODY_SENSORS);
        mainScreenAfterBaseline();
        // Typed values make the helper fill the camera step's dialog instead of feeding sensor
        // samples; 125 is the systolic and 82 the diastolic.
        BpActiveTaskActivity checkIn = checkInFromTheMeasureTab(DateTime.now(), "Body and Mind", "125", "82");
        // the rest of the check-in left unanswered
        checkIn.findViewById(R.id.bp_submit_bar_next).performClick();
        idle();
        next(checkIn);
        next(checkIn);
        finish(checkIn);
        // what the history graph is given, asked until the reading is there
        java.util.concurrent.atomic.AtomicReference<String> shown = new java.util.concurrent.atomic.AtomicReference<>();
        // The history is asked up to 50 times. The nested listeners wait for the baseline manager,
        // then the blood-pressure manager, and then ask for measurements from now. A reading with
        // systolic 125 sets its display string, and other readings keep whatever was found before.
        for (int i = 0; i < 50 && shown.get() == null; i++) {
            BpDataProvider.getInstance().waitForManagerInitialization((BpDataProvider.BaselineManagerInitializationListener) baseline ->
                    BpDataProvider.getInstance().waitForManagerInitialization((BpDataProvider.BloodPressureInitializationListener) history ->
                            history.getMeasurements(DateTime.now(), 1, false, baseline, (data, error) -> {
                                for (BpMeasurement reading : data.measurementList) {
                                    shown.set(reading.systolic == 125 ? reading.toDisplayString() : shown.get());
                                }
                            })));
            idle();
        }
        // The display string joins systolic and diastolic with " / ".
        assertEquals("125 / 82", shown.get());
    }

    @Test
    public void withACuffTheOnDemandScreenShowsAReadingAgainstTheBaseline() throws Exception {
        BpMainActivity main = mainScreenAfterBaseline();
        BpOnDemandActivity baselineOnly = Robolectric.buildActivity(BpOnDemandActivity.class).setup().get();
        idle();
        // With only the baseline stored, the screen shows its not-enough title.
        assertEquals(baselineOnly.getString(R.string.bp_on_demand_not_enough_title),
                ((TextView) baselineOnly.findViewById(R.id.bp_on_demand_title)).getText().toString());

        // After one reading of 130 over 85, a new on-demand screen must show the "your BP" title
        // and a previous text ending in the baseline's 120/80. It must also show the current
        // reading's container and hide the learn-how button.
        measureOnDemand(main, 130, 85);
        BpOnDemandActivity onDemand = Robolectric.buildActivity(BpOnDemandActivity.class).setup().get();
        idle();
        assertEquals(onDemand.getString(R.string.bp_on_demand_your_bp),
                ((TextView) onDemand.findViewById(R.id.bp_on_demand_title)).getText().toString());
        assertTrue(((TextView) onDemand.findViewById(R.id.bp_on_previous_text)).getText().toString().endsWith("120/80"));
        assertEquals(View.VISIBLE, onDemand.findViewById(R.id.bp_on_demand_current_container).getVisibility());
        assertEquals(View.GONE, onDemand.findViewById(R.id.bp_learn_how_button).getVisibility());
    }

    @Test
    public void theInsightsStateFollowsWholeWeeksAndTheNextInsightCountsDown() {
        DateTime createdOn = new DateTime(2026, 3, 2, 0, 0);
        // Whole weeks since creation decide the state: day 6 is still WEEK1, day 7 starts WEEK2,
        // day 14 WEEK3, and day 21 is DONE.
        assertEquals(BpInsightsFragment.InsightsState.WEEK1, BpInsightsFragment.getInsightsState(createdOn, createdOn.plusDays(6)));
        assertEquals(BpInsightsFragment.InsightsState.WEEK2, BpInsightsFragment.getInsightsState(createdOn, createdOn.plusDays(7)));
        assertEquals(BpInsightsFragment.InsightsState.WEEK3, BpInsightsFragment.getInsightsState(createdOn, createdOn.plusDays(14)));
        assertEquals(BpInsightsFragment.InsightsState.DONE, BpInsightsFragment.getInsightsState(createdOn, createdOn.plusDays(21)));
        // The count runs down to the next 7-day mark: 7 on day 0, 1 on day 6, and back to 7 on day
        // 7.
        assertEquals(7, BpInsightsFragment.getDaysUntilNextInsight(createdOn, createdOn));
        assertEquals(1, BpInsightsFragment.getDaysUntilNextInsight(createdOn, createdOn.plusDays(6)));
        assertEquals(7, BpInsightsFragment.getDaysUntilNextInsight(createdOn, createdOn.plusDays(7)));
    }

    @Test
    public void aRefreshOfTheLockedBodyMapSummaryStopsItsSpinner() throws Exception {
        mainScreenAfterBaseline();
        BpBodyMapSummaryActivity bodyMap = Robolectric.buildActivity(BpBodyMapSummaryActivity.class).setup().get();
        idle();
        // updateView is called by hand once the screen has settled, as a refresh would call it;
        // the swipe layout must not be left refreshing afterwards.
        bodyMap.updateView();
        idle();
        assertTrue(!((android.support.v4.widget.SwipeRefreshLayout) bodyMap.findViewById(R.id.swipe_container)).isRefreshing());
    }

    @Test
    public void theTrackerExtraOpensTheOnDemandScreenOnce() throws Exception {
        mainScreenAfterBaseline();
        org.robolectric.android.controller.ActivityController<BpMainActivity> tracker = Robolectric.buildActivity(
                BpMainActivity.class, new Intent().putExtra(BpMainActivity.EXTRA_START_ON_DEMAND_BP, true)).setup();
        BpMainActivity fromTracker = tracker.get();
        assertEquals(BpOnDemandActivity.class.getName(), nextActivity(fromTracker));
        // A pause and resume must not open the on-demand screen a second time.
        tracker.pause().resume();
        idle();
        assertEquals(null, shadowOf(fromTracker).getNextStartedActivity());
    }

    /** Picks a choice of a form question through its radio buttons. */
    private static void choose(BpFormStepLayout form, String question, int choice) {
        // The RadioGroup is taken to be the holder's last child; the choice is that group's child
        // at the given index, clicked as a user would.
        android.view.ViewGroup holder = (android.view.ViewGroup) form.getFormStepData(question).view.get();
        android.widget.RadioGroup group = (android.widget.RadioGroup) holder.getChildAt(holder.getChildCount() - 1);
        group.getChildAt(choice).performClick();
    }

    @Test
    public void aSettingsReminderRowSetsItsReminderAlarm() throws Exception {
        BpSettingsActivity settings = Robolectric.buildActivity(BpSettingsActivity.class).setup().get();
        android.view.ViewGroup rows = settings.findViewById(R.id.bp_settings_container);
        // Spacer and header, then the morning, body-and-mind and night rows.
        Intent reminder = click(settings, rows.getChildAt(4));
        assertEquals("reminder_evening", task(reminder));

        BpSingleStepViewTaskActivity taskScreen = Robolectric.buildActivity(
                BpSingleStepViewTaskActivity.class, reminder).setup().get();
        BpFormStepLayout form = (BpFormStepLayout) taskScreen.getCurrentStepLayout();
        // Frequency choice 1 and time choice 2 must yield an alarm repeating every 2 days at
        // 21:00, as asserted below.
        choose(form, "reminderFrequency", 1);
        choose(form, "reminderTime", 2);
        form.findViewById(R.id.rsb_form_step_next).performClick();
        idle();
        // receiveResult pairs the result with the intent the settings screen started, so the
        // screen sees the request code it used.
        shadowOf(settings).receiveResult(reminder, shadowOf(taskScreen).getResultCode(),
                shadowOf(taskScreen).getResultIntent());

        android.app.AlarmManager alarms = (android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm evening = null;
        // The last alarm whose saved intent carries the "EVENING" action is kept.
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if ("EVENING".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                evening = alarm;
            }
        }
        assertNotNull(evening);
        assertEquals(2 * android.app.AlarmManager.INTERVAL_DAY, evening.getIntervalMs());
        // DateTime reads the trigger time in the default time zone.
        assertEquals(21, new DateTime(evening.getTriggerAtMs()).getHourOfDay());
    }

    /**
     * Opens the main screen at the time given and runs the check-in its Measure tab offers, measured
     * by the sensor or, without one, typed into the dialog the camera step shows.
     */
    private BpActiveTaskActivity checkInFromTheMeasureTab(DateTime at, String checkIn, String... typed) throws Exception {
        // The clock is fixed first so the tab offers the check-in for that time; it stays fixed
        // after this method returns.
        DateTimeUtils.setCurrentMillisFixed(at.getMillis());
        BpMainActivity main = Robolectric.buildActivity(BpMainActivity.class).setup().get();
        BpCheckInFragment measureTab = tab(main, BpCheckInFragment.class);
        // The action button is returned only once the title has text, that is, once the tab knows
        // its check-in.
        View action = await(() -> {
            TextView title = measureTab.getView().findViewById(R.id.bp_measure_title);
            return title.getText().length() > 0 ? measureTab.getView().findViewById(R.id.bp_button_action) : null;
        });
        Intent intent = click(main, action);
        assertEquals(checkIn, task(intent));
        BpActiveTaskActivity checkInScreen = Robolectric.buildActivity(BpActiveTaskActivity.class, intent).setup().get();
        // past the quick instructions to the camera step
        checkInScreen.findViewById(R.id.button_go_forward).performClick();
        idle();
        // The dialog's custom view holds a group whose first two EditTexts take systolic, then
        // diastolic. The positive button accepts them.
        if (typed.length > 0) {
            android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
            android.view.ViewGroup fields = (android.view.ViewGroup) ((android.view.ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
            ((android.widget.EditText) fields.getChildAt(0)).setText(typed[0]);
            ((android.widget.EditText) fields.getChildAt(1)).setText(typed[1]);
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Without typed values, up to 3000 samples are fed until the Done button shows. The first
        // value alternates between 6000 and 5000 every 40 samples, a square wave with a period of
        // 80, and the looper is idled every 100 samples.
        com.samsung.bplibrary.PpgDevice device = new com.samsung.bplibrary.PpgDevice(app);
        for (int i = 0; typed.length == 0 && i < 3000 && checkInScreen.findViewById(R.id.bp_camera_done_button).getVisibility() != View.VISIBLE; i++) {
            device.sendSample(i % 80 < 40 ? 6000 : 5000, 3000, 4000, 2000);
            if (i % 100 == 0) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        idle();
        checkInScreen.findViewById(R.id.bp_camera_done_button).performClick();
        idle();
        // Done on the view of the reading
        checkInScreen.findViewById(R.id.bp_submit_bar_next).performClick();
        idle();
        // The who-with question is answered "No one"; find takes the last view whose text matches.
        BpFormStepLayout whoWith = (BpFormStepLayout) checkInScreen.getCurrentStepLayout();
        android.view.ViewGroup people = (android.view.ViewGroup) whoWith.getFormStepData("whoAreYouWith").view.get();
        find(people, "No one").performClick();
        next(checkInScreen);
        return checkInScreen;
    }

    /** Moves a time question's hour and AM/PM pickers as a user does. */
    private static void pickTime(BpFormStepLayout form, String question, int hour, int amPm) {
        // Sets the hour picker and the AM/PM picker, then calls each picker's change listener by
        // hand, because setValue does not fire it. Hour 11 with AM/PM 1 shows later in the feed as
        // "11:00 PM".
        View holder = form.getFormStepData(question).view.get();
        for (int[] picker : new int[][] {{R.id.bp_number_picker_1, hour}, {R.id.bp_number_picker_3, amPm}}) {
            android.widget.NumberPicker numberPicker = holder.findViewById(picker[0]);
            numberPicker.setValue(picker[1]);
            shadowOf(numberPicker).getOnValueChangeListener().onValueChange(numberPicker, 0, picker[1]);
        }
    }

    /**
     * Collects the text of every TextView in the tree, depth first, one per line, for substring
     * checks.
     */
    private static String texts(View view) {
        StringBuilder texts = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /**
     * findViewsWithText matches views whose text contains the string, ignoring case. The last
     * match is returned, and no match fails with an index error.
     */
    private static View find(View root, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(found.size() - 1);
    }

    /**
     * Unlike AppTestSupport.next, this runs idle() afterwards, so answers from the server can
     * arrive before the next step.
     */
    private static void next(Activity taskScreen) throws InterruptedException {
        taskScreen.findViewById(org.researchstack.backbone.R.id.rsb_form_step_next).performClick();
        idle();
    }

    /** Hands the finished check-in back to the main screen, as the task screen does. */
    private void finish(BpActiveTaskActivity checkInScreen) throws Exception {
        // The check-in must already be finishing. Its result goes to a new main screen under
        // REQUEST_TASK, the code the main screen uses for its task results.
        assertTrue(checkInScreen.isFinishing());
        BpMainActivity main = Robolectric.buildActivity(BpMainActivity.class).setup().get();
        main.onActivityResult(BpMainActivity.REQUEST_TASK, shadowOf(checkInScreen).getResultCode(),
                shadowOf(checkInScreen).getResultIntent());
        idle();
    }

    /**
     * The two sensor libraries are instrumented and given shadows of their native classes, so the
     * check-ins here measure from fed samples with no typed values.
     */
    @Test
    @org.robolectric.annotation.Config(instrumentedPackages = {"com.samsung.bplibrary", "com.samsung.bslibrary"},
            shadows = {com.samsung.bplibrary.ShadowBPSensorNative.class, com.samsung.bslibrary.ShadowBSSensorManagerNative.class})
    public void theDaysCheckInsAnsweredThroughTheirScreensShowInTheFeedAndTheInsights() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.BODY_SENSORS);
        mainScreenAfterBaseline();
        // Midnight of day 0. Each check-in below fixes the clock at an hour of it: 8 for the
        // morning, 12 for body and mind, 21 for the night, then 8 on the next day.
        DateTime day0 = DateTime.now().withTimeAtStartOfDay();

        BpActiveTaskActivity morning = checkInFromTheMeasureTab(day0.plusHours(8), "Morning");
        // Two body-map sides, each with three touch-downs at x 100, 120 and 400 on y 300, then
        // Next.
        for (int side = 0; side < 2; side++) {
            View bodyMap = morning.findViewById(R.id.bp_body_map_view);
            for (float x : new float[] {100, 120, 400}) {
                bodyMap.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, 300, 0));
            }
            morning.findViewById(R.id.bp_submit_bar_next).performClick();
            idle();
        }
        ((android.widget.SeekBar) ((BpFormStepLayout) morning.getCurrentStepLayout()).getFormStepData("stressNo3")
                .view.get().findViewById(R.id.seekbar)).setProgress(3);
        // Before this, the "stressNo3" seekbar is set to 3 on the form the body maps lead to.
        next(morning);
        finish(morning);

        BpActiveTaskActivity bodyAndMind = checkInFromTheMeasureTab(day0.plusHours(12), "Body and Mind");
        // Picking the negative-activated cell leads to a follow-up titled "You're feeling
        // stressed.".
        bodyAndMind.findViewById(R.id.bp_negative_activated_container).performClick();
        bodyAndMind.findViewById(R.id.bp_submit_bar_next).performClick();
        idle();
        assertEquals("You're feeling stressed.", ((TextView) bodyAndMind.findViewById(
                org.researchstack.backbone.R.id.rsb_form_step_title)).getText().toString());
        next(bodyAndMind);
        next(bodyAndMind);
        finish(bodyAndMind);

        BpActiveTaskActivity night = checkInFromTheMeasureTab(day0.plusHours(21), "Night");
        // Answering the night's first question with the last view containing "No" leads to the
        // how-much question checked next.
        find(night.getWindow().getDecorView(), "No").performClick();
        next(night);
        assertEquals("Today, how much did you have", ((TextView) night.findViewById(
                org.researchstack.backbone.R.id.rsb_form_step_title)).getText().toString());
        next(night);
        finish(night);

        // the next morning asks about the night
        BpActiveTaskActivity nextMorning = checkInFromTheMeasureTab(day0.plusDays(1).plusHours(8), "Morning");
        BpFormStepLayout sleep = (BpFormStepLayout) nextMorning.getCurrentStepLayout();
        // Asleep at 11 PM and awake at 7 AM, with 20 minutes to fall asleep, fairly bad quality
        // and sex last night.
        pickTime(sleep, "morningSleepTime", 11, 1);
        pickTime(sleep, "morningSleepWakeTime", 7, 0);
        ((android.widget.EditText) sleep.getFormStepData("morningSleepMinutes").view.get().findViewById(R.id.value)).setText("20");
        find(sleep.getFormStepData("morningSleepQuality").view.get(), "fairly bad").performClick();
        find(sleep.getFormStepData("sexLastNight").view.get(), "Yes").performClick();
        next(nextMorning);
        finish(nextMorning);

        BpMainActivity main = Robolectric.buildActivity(BpMainActivity.class).setup().get();
        BpHistoryFragment history = tab(main, BpHistoryFragment.class);
        // Switches to the feed, then lays out the RecyclerView by hand on a 20000-pixel-tall area
        // so the day's entries bind; this is retried until a first row exists.
        history.getView().findViewById(R.id.bp_history_button_view).performClick();
        android.support.v7.widget.RecyclerView feed = await(() -> {
            android.support.v7.widget.RecyclerView r = history.getView().findViewById(R.id.bp_history_recycler_view);
            r.measure(0, 0);
            r.layout(0, 0, 1080, 20000);
            return r.getChildCount() > 0 ? r : null;
        });
        // One string of every text in the feed, which also serves as the message of each failed
        // check below.
        String shown = texts(feed);
        // the answers under the identifiers the feed reads: body maps, the feeling grid's cell
        // with its follow-up, who with, the night's symptoms, the next morning's sleep
        assertTrue(shown, shown.contains(String.format(app.getString(R.string.bp_body_mapping_feed_front_ACTIVATION),
                app.getString(R.string.bp_low))));
        assertTrue(shown, shown.contains("Negative and Activated (A little)"));
        assertTrue(shown, shown.contains(String.format(app.getString(R.string.bp_with_who), "no one")));
        assertTrue(shown, shown.contains(app.getString(R.string.bp_evening_7_no_neg_msg)));
        assertTrue(shown, shown.contains(String.format(app.getString(R.string.bp_fell_asleep_at), "11:00 PM")));
        assertTrue(shown, shown.contains(String.format(app.getString(R.string.bp_sleep_quality), "Fairly bad")));
        assertTrue(shown, shown.contains(app.getString(R.string.bp_had_sex)));
        assertTrue(shown, shown.contains(String.format(app.getString(R.string.bp_emotion_stressed), "not at all")));
        assertTrue(shown, shown.contains(String.format(app.getString(R.string.bp_emotion_joy), "moderately")));

        // a week on, the emotion summary counts the day's feeling-grid cell
        DateTimeUtils.setCurrentMillisFixed(day0.plusDays(8).plusHours(12).getMillis());
        BpEmotionSummaryActivity emotions = Robolectric.buildActivity(BpEmotionSummaryActivity.class).setup().get();
        TextView stressedDays = await(() -> {
            TextView t = emotions.findViewById(R.id.bp_negative_activated_text);
            return t.getVisibility() == View.VISIBLE && t.getText().length() > 0 ? t : null;
        });
        assertEquals(app.getResources().getQuantityString(R.plurals.bp_insight_emotion_days, 1, 1), stressedDays.getText().toString());

        // after the study, the stress score: mornings 4 (2 on the first, where the calm emotions
        // add nothing, and 6 on the second, 2 of them for the fairly bad sleep), body and mind 3
        // (no appraisals answered), night 9 (defaults of the unanswered questions; no symptoms)
        DateTimeUtils.setCurrentMillisFixed(day0.plusDays(21).plusHours(12).getMillis());
        BpMainActivity later = Robolectric.buildActivity(BpMainActivity.class).setup().get();
        BpInsightsFragment insights = tab(later, BpInsightsFragment.class);
        later.findViewById(R.id.bp_insights_tab).performClick();
        await(() -> insights.getView().findViewById(R.id.bp_insights_stress_value).getVisibility() == View.VISIBLE ? true : null);
        // Adding the parts in the comment above gives 4 + 3 + 9 = 16, the progress asserted here.
        assertEquals(16, ((android.widget.ProgressBar) insights.getView().findViewById(R.id.bp_insights_stress_progress)).getProgress());
        // the unlocked graphs screen draws before their data has arrived
        Intent graphs = click(later, insights.getView().findViewById(R.id.bp_insights_new_insights_container));
        // Built with create() only, so the graph is drawn onto a 360 by 200 bitmap before any data
        // arrives; the check is that draw does not throw.
        BpInsightGraphsActivity graphsScreen = Robolectric.buildActivity(BpInsightGraphsActivity.class, graphs).create().get();
        graphsScreen.findViewById(R.id.bp_graph_insights_events_graph).draw(
                new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(360, 200, android.graphics.Bitmap.Config.ARGB_8888)));
    }

    /**
     * The check-in the measure tab opens on this study day (counted from 1), shown from its first
     * step of this type (the measurement and the day's survey before it are other tests' jobs).
     */
    private BpActiveTaskActivity checkInAt(BpMainActivity main, int studyDay, Class<? extends Step> stepType)
            throws Exception {
        // Moves the consent time back studyDay − 1 days so that today counts as that study day;
        // for day 2, that is one day ago.
        BpPrefs.getInstance().setHasSignedConsent(111, DateTime.now().minusDays(studyDay - 1).getMillis());
        BpCheckInFragment checkIn = tab(main, BpCheckInFragment.class);
        await(() -> ((TextView) checkIn.getView().findViewById(R.id.bp_measure_title)).length() > 0 ? true : null);
        // The click must start the check-in; its task is read from the intent so the screen can be
        // rebuilt at a later step.
        NavigableOrderedTask task = (NavigableOrderedTask) click(main, checkIn.getView()
                .findViewById(R.id.bp_button_action)).getSerializableExtra(ViewTaskActivity.EXTRA_TASK);
        // Empties the main screen's queue of starts for a result, so later reads of it see only
        // new starts.
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
            // the screens started so far, also kept as started for a result
        }
        Step step = null;
        // Keeps the first step of the given type; later matches do not replace it.
        for (Step each : task.getSteps()) {
            step = step == null && stepType.isInstance(each) ? each : step;
        }
        assertNotNull(step);
        // IntentFactory builds the task intent starting at the chosen step, skipping the
        // measurement and survey before it.
        return Robolectric.buildActivity(BpActiveTaskActivity.class,
                IntentFactory.INSTANCE.newTaskIntent(main, BpActiveTaskActivity.class, task, null, step)).setup().get();
    }

    /** Hands the played screen's result to the check-in, then the finished check-in to the main screen. */
    private void finish(BpActiveTaskActivity checkIn, Intent started, Activity game) throws Exception {
        // The game's result goes to the check-in under the intent the check-in started, then the
        // check-in is handed to the main screen.
        shadowOf(checkIn).receiveResult(started, shadowOf(game).getResultCode(), shadowOf(game).getResultIntent());
        idle();
        finish(checkIn);
    }

    @Test
    @Config(instrumentedPackages = "com.airbnb.lottie")
    public void theSecondStudyDaysCheckInPlaysItsChallengeAndUploadsTheResult() throws Exception {
        BpMainActivity main = mainScreenAfterBaseline();
        // Study day 2's check-in starts a game screen for its cognitive step; the test plays it by
        // starting, reading covers, counting down and skipping, then answering the survey.
        BpActiveTaskActivity checkIn = checkInAt(main, 2, CognitiveTaskStep.class);
        Intent started = shadowOf(checkIn).getNextStartedActivityForResult().intent;
        AnagramChallengeActivity anagram = ChallengePlayer.start(AnagramChallengeActivity.class, started);
        ChallengePlayer.click(anagram, com.samsung.sra.ucsf.gamecore.R.id.button_task_start);
        // Two blocks, each with a cover read and two skips; only the first block has a countdown.
        for (int block = 0; block < 2; block++) {
            ChallengePlayer.readCover(anagram, 1);
            if (block == 0) {
                ChallengePlayer.countdown(anagram);
            }
            ChallengePlayer.click(anagram, com.samsung.sra.ucsf.gamecore.R.id.button_task_skip);
            ChallengePlayer.click(anagram, com.samsung.sra.ucsf.gamecore.R.id.button_task_skip);
        }
        ChallengePlayer.answerSurvey(anagram, 1, 3);
        finish(checkIn, started, anagram);
        // The upload must name the challenge and carry its skips.
        AppTestSupport.awaitUpload(server, "ANAGRAM_1", "Cog_Test_Skips");
    }

    @Test
    @Config(instrumentedPackages = "com.airbnb.lottie")
    public void anInterventionDaysCheckInPlaysTheGroupsInterventionAndUploadsItWithTheGroup() throws Exception {
        // Opting in and setting the group before the main screen loads lets day 9's intervention
        // step start the breathing screen; the upload must carry the group name.
        BpPrefs.getInstance().setUsersInterventionOptInStatus(true);
        BpPrefs.getInstance().setUsersInterventionGroup("BREATHING_A_B");
        GamecoreTestSupport.registerVideos();
        BpMainActivity main = mainScreenAfterBaseline();
        BpActiveTaskActivity checkIn = checkInAt(main, 9, InterventionTaskStep.class);
        Intent started = shadowOf(checkIn).getNextStartedActivityForResult().intent;
        BreathingInterventionActivity breathing = ChallengePlayer.start(BreathingInterventionActivity.class, started);
        ChallengePlayer.click(breathing, com.samsung.sra.ucsf.gamecore.R.id.button_intervention_checkin_next);
        GamecoreTestSupport.clickTimes(breathing, com.samsung.sra.ucsf.gamecore.R.id.button_intervention_cover_next, 3);
        GamecoreTestSupport.watchVideo(breathing);
        GamecoreTestSupport.answerSurvey(breathing, 2);
        finish(checkIn, started, breathing);
        AppTestSupport.awaitUpload(server, "BREATHING_EXPERIMENTAL", "BREATHING_A_B");
    }

    @Test
    public void theNightCheckInOffersASleepModuleOnlyAfterItsIntro() throws Exception {
        // Nine hours after the fixed noon is 21:00, when the night check-in is open.
        DateTimeUtils.setCurrentMillisFixed(DateTime.now().plusHours(9).getMillis());
        BpPrefs.getInstance().setUsersSleepStudyOptInStatus(true);
        BpPrefs.getInstance().setUsersSleepStudyGroup("SLEEP_B_A");
        BpMainActivity main = mainScreenAfterBaseline();
        // day 8's module before the intro: nothing to start, the check-in goes on
        BpActiveTaskActivity early = checkInAt(main, 8, InterventionTaskStep.class);
        // With nothing to start, the step passes on and the check-in screen finishes.
        assertNull(shadowOf(early).getNextStartedActivityForResult());
        assertTrue(early.isFinishing());

        BpActiveTaskActivity introDay = checkInAt(main, 7, InterventionTaskStep.class);
        Intent intro = shadowOf(introDay).getNextStartedActivityForResult().intent;
        assertEquals(IntroSleepInterventionActivity.class.getName(), intro.getComponent().getClassName());
        // The intro's result, carrying day 7, is handed back under the intent it was started with.
        shadowOf(introDay).receiveResult(intro, Activity.RESULT_OK, new Intent().putExtra(
                "com.samsung.sra.ucsf.gamecore.EXTRA_TASK_RESULT", new IntroSleepInterventionResult(7, "INTERVENTION_VERSION_CONTROL")));

        BpActiveTaskActivity moduleDay = checkInAt(main, 8, InterventionTaskStep.class);
        Intent module = shadowOf(moduleDay).getNextStartedActivityForResult().intent;
        assertEquals(BreathingSleepInterventionActivity.class.getName(), module.getComponent().getClassName());
        // The module is started with sleep day count 8.
        assertEquals(8, module.getIntExtra("com.samsung.sra.ucsf.gamecore.EXTRA_INTERVENTION_SLEEP_DAY_COUNT", 0));
    }

    @Test
    public void theLastCheckInOfDayThreeOffersAProfileSurveyThatTheMainScreenOpensOnYesOnly() throws Exception {
        // Nine hours after the fixed noon, so day 3's last check-in is the one opened.
        DateTimeUtils.setCurrentMillisFixed(DateTime.now().plusHours(9).getMillis());
        BpMainActivity main = mainScreenAfterBaseline();
        BpActiveTaskActivity checkIn = checkInAt(main, 3, BpEnhanceCompletionStepLayout.Step.class);
        // the offer on a second screen, answered no by its bottom link: the check-in ends, no survey opens
        BpActiveTaskActivity declined = Robolectric.buildActivity(BpActiveTaskActivity.class, checkIn.getIntent()).setup().get();
        // The bottom link declines the offer. With that result, the main screen must start
        // nothing.
        TextView no = declined.findViewById(R.id.button_bottom_link);
        assertEquals(View.VISIBLE, no.getVisibility());
        assertEquals("No, not now", no.getText().toString());
        no.performClick();
        idle();
        main.onActivityResult(BpMainActivity.REQUEST_TASK, Activity.RESULT_OK, shadowOf(declined).getResultIntent());
        idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        // On the first screen, the forward button accepts the offer; with that result, the main
        // screen opens the physical-health profile survey.
        checkIn.findViewById(R.id.button_go_forward).performClick();
        idle();
        main.onActivityResult(BpMainActivity.REQUEST_TASK, Activity.RESULT_OK, shadowOf(checkIn).getResultIntent());
        assertEquals("enhance_profile_physical_health", task(AppTestSupport.nextStarted(main)));
    }
}
