package org.callatra.research.bp;

import static org.callatra.research.bp.AppTestSupport.await;
import static org.callatra.research.bp.AppTestSupport.mainScreenAfterBaseline;
import static org.callatra.research.bp.AppTestSupport.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import org.researchstack.backbone.task.Task;
import org.researchstack.backbone.ui.ViewTaskActivity;
import android.support.v4.app.Fragment;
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
        // The body-and-mind check-in is open at noon; the clock is set to the last noon passed.
        DateTime noon = DateTime.now().withTimeAtStartOfDay().plusHours(12);
        DateTimeUtils.setCurrentMillisFixed((noon.isAfterNow() ? noon.minusDays(1) : noon).getMillis());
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

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T tab(BpMainActivity main, Class<T> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (T) fragment;
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    private static Intent click(Activity activity, View view) throws InterruptedException {
        view.performClick();
        return AppTestSupport.nextStarted(activity);
    }

    private static String task(Intent intent) {
        return ((Task) intent.getSerializableExtra(ViewTaskActivity.EXTRA_TASK)).getIdentifier();
    }

    @Test
    public void theMainScreenAsksForTheBaselineFirst() throws Exception {
        BpMainActivity main = mainScreenAfterBaseline();
        assertTrue(BpPrefs.getInstance().getHasSetBaseline());
        main.findViewById(R.id.bp_history_tab).performClick();
        assertEquals(1, ((android.support.v4.view.ViewPager) main.findViewById(R.id.rsb_view_pager)).getCurrentItem());
        Intent onDemand = click(main, main.findViewById(R.id.bp_on_demand_pressure_button));
        assertEquals(BpOnDemandActivity.class.getName(), onDemand.getComponent().getClassName());

        BpMainActivity again = Robolectric.buildActivity(BpMainActivity.class).setup().get();
        idle();
        assertEquals(null, shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void theMeasureTabRunsTheNextCheckInOrItsReminder() throws Exception {
        BpMainActivity main = mainScreenAfterBaseline();
        BpCheckInFragment checkIn = tab(main, BpCheckInFragment.class);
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
        ((android.widget.EditText) form.findViewById(R.id.value)).setText("Mostly calm.");
        form.findViewById(R.id.rsb_form_step_next).performClick();
        int uploads = server.getReceivedUploads().size();
        enhance.onActivityResult(1492, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        await(() -> server.getReceivedUploads().size() > uploads
                && uploaded(server.getReceivedUploads().get(uploads)).contains("Mostly calm.") ? true : null);
    }

    @Test
    public void theEditProfileRowRunsItsBackgroundSurveyStepAndShowsTheAnswer() throws Exception {
        mainScreenAfterBaseline();
        BpEditProfileActivity edit = Robolectric.buildActivity(BpEditProfileActivity.class).setup().get();
        android.view.ViewGroup rows = await(() -> {
            android.view.ViewGroup g = edit.findViewById(R.id.bp_edit_profile_container);
            return g.getChildCount() > 1 ? g : null;
        });
        View sexRow = null;
        for (int i = rows.getChildCount() - 1; i >= 0; i--) {
            sexRow = rows.getChildAt(i).hasOnClickListeners() ? rows.getChildAt(i) : sexRow;
        }
        Intent step = click(edit, sexRow);
        assertEquals(BpSingleStepViewTaskActivity.class.getName(), step.getComponent().getClassName());
        assertEquals("sexForm", task(step));

        TaskResult answer = new TaskResult("sexForm");
        put(answer, "sex", "Female");
        edit.onActivityResult(BpEditProfileActivity.EDIT_PROFILE_TASK, Activity.RESULT_OK,
                new Intent().putExtra(ViewTaskActivity.EXTRA_TASK_RESULT, answer));
        View shown = null;
        android.view.ViewGroup edited = edit.findViewById(R.id.bp_edit_profile_container);
        for (int i = 0; i < edited.getChildCount(); i++) {
            TextView value = edited.getChildAt(i).findViewById(R.id.bp_settings_row_value);
            shown = value != null && "Female".equals(value.getText().toString()) ? value : shown;
        }
        assertNotNull(shown);
        edit.findViewById(R.id.bp_button_back).performClick();
        assertTrue(edit.isFinishing());
    }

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
        settings.onActivityResult(BpSettingsActivity.SETTINGS_TASK, Activity.RESULT_OK, download);
        assertEquals(settings.getString(R.string.bp_download_data_success), await(() -> {
            String message = ShadowAlertDialog.getLatestAlertDialog() == null ? null : latestAlertMessage();
            return settings.getString(R.string.rsb_loading_ellipses).equals(message) ? null : message;
        }));
    }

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
        int uploads = server.getReceivedUploads().size();
        settings.onActivityResult(BpSettingsActivity.SETTINGS_TASK, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertEquals(settings.getString(R.string.bp_feedback_thank_you), latestAlertMessage());
        await(() -> server.getReceivedUploads().size() > uploads
                && uploaded(server.getReceivedUploads().get(uploads)).contains("The reminders help.") ? true : null);
    }

    private static String uploaded(StudyServer.ReceivedUpload upload) {
        StringBuilder text = new StringBuilder();
        for (byte[] file : upload.files.values()) {
            text.append(new String(file, java.nio.charset.StandardCharsets.UTF_8));
        }
        return text.toString();
    }

    @Test
    public void theInsightNotificationOpensTheInsightsTab() throws Exception {
        mainScreenAfterBaseline();
        android.app.AlarmManager alarms = (android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
        Intent week1 = null;
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            week1 = "WEEK1".equals(fired.getAction()) ? fired : week1;
        }
        new org.callatra.research.bp.reminder.BpAlarmReceiver().onReceive(app, week1);
        List<android.app.Notification> shown = shadowOf((android.app.NotificationManager)
                app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications();
        android.app.Notification notification = shown.get(shown.size() - 1);
        assertEquals(app.getString(R.string.bp_notification_insight_week_1), shadowOf(notification).getContentText());
        BpMainActivity opened = Robolectric.buildActivity(BpMainActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        assertEquals(2, ((android.support.v4.view.ViewPager) opened.findViewById(R.id.rsb_view_pager)).getCurrentItem());
    }

    @Test
    public void theSettingsDocumentsOpenTheirShippedPages() throws Exception {
        BpSettingsActivity settings = Robolectric.buildActivity(BpSettingsActivity.class).setup().get();
        for (int title : new int[] {R.string.bp_privacy_policy, R.string.bp_license_info, R.string.bp_copyright_info}) {
            Intent document = click(settings, settingsRow(settings, R.id.bp_settings_container, title));
            android.view.ViewGroup content = Robolectric.buildActivity(org.researchstack.backbone.ui.ViewWebDocumentActivity.class,
                    document).setup().get().findViewById(android.R.id.content);
            String url = shadowOf((android.webkit.WebView) content.getChildAt(0)).getLastLoadedUrl();
            assertTrue(url, app.getAssets().open(url.replace("file:///android_asset/", "")).read() > 0);
        }
    }

    /** A measurement from the on-demand screen, routed back through the main screen as the app does. */
    private void measureOnDemand(BpMainActivity main, double systolic, double diastolic) throws Exception {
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
        await(() -> BpPrefs.getInstance().getMostRecentBloodPressure() != null
                && BpPrefs.getInstance().getMostRecentBloodPressure().systolic == systolic ? true : null);
    }

    @Test
    public void aReadingTypedWithoutTheSensorShowsInTheHistory() throws Exception {
        BpMainActivity main = mainScreenAfterBaseline();
        shadowOf(app).grantPermissions(android.Manifest.permission.BODY_SENSORS);
        BpOnDemandActivity onDemand = Robolectric.buildActivity(BpOnDemandActivity.class).setup().get();
        Intent measure = click(onDemand, onDemand.findViewById(R.id.bp_submit_bar_next));
        BpActiveTaskActivity task = Robolectric.buildActivity(BpActiveTaskActivity.class, measure).setup().get();
        // past the quick instructions to the camera step
        task.findViewById(R.id.button_go_forward).performClick();
        idle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.view.ViewGroup fields = (android.view.ViewGroup) ((android.view.ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        ((android.widget.EditText) fields.getChildAt(0)).setText("125");
        ((android.widget.EditText) fields.getChildAt(1)).setText("82");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        task.findViewById(R.id.bp_camera_done_button).performClick();
        idle();
        // Done on the view of the reading
        task.findViewById(R.id.bp_submit_bar_next).performClick();
        idle();
        onDemand.onActivityResult(1492, shadowOf(task).getResultCode(), shadowOf(task).getResultIntent());
        main.onActivityResult(1520, shadowOf(onDemand).getResultCode(), shadowOf(onDemand).getResultIntent());
        // what the history graph is given, asked until the reading is there
        java.util.concurrent.atomic.AtomicReference<String> shown = new java.util.concurrent.atomic.AtomicReference<>();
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
        assertEquals("125 / 82", shown.get());
    }

    @Test
    public void withACuffTheOnDemandScreenShowsAReadingAgainstTheBaseline() throws Exception {
        BpMainActivity main = mainScreenAfterBaseline();
        BpOnDemandActivity baselineOnly = Robolectric.buildActivity(BpOnDemandActivity.class).setup().get();
        idle();
        assertEquals(baselineOnly.getString(R.string.bp_on_demand_not_enough_title),
                ((TextView) baselineOnly.findViewById(R.id.bp_on_demand_title)).getText().toString());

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
        assertEquals(BpInsightsFragment.InsightsState.WEEK1, BpInsightsFragment.getInsightsState(createdOn, createdOn.plusDays(6)));
        assertEquals(BpInsightsFragment.InsightsState.WEEK2, BpInsightsFragment.getInsightsState(createdOn, createdOn.plusDays(7)));
        assertEquals(BpInsightsFragment.InsightsState.WEEK3, BpInsightsFragment.getInsightsState(createdOn, createdOn.plusDays(14)));
        assertEquals(BpInsightsFragment.InsightsState.DONE, BpInsightsFragment.getInsightsState(createdOn, createdOn.plusDays(21)));
        assertEquals(7, BpInsightsFragment.getDaysUntilNextInsight(createdOn, createdOn));
        assertEquals(1, BpInsightsFragment.getDaysUntilNextInsight(createdOn, createdOn.plusDays(6)));
        assertEquals(7, BpInsightsFragment.getDaysUntilNextInsight(createdOn, createdOn.plusDays(7)));
    }

    @Test
    public void aRefreshOfTheLockedBodyMapSummaryStopsItsSpinner() throws Exception {
        mainScreenAfterBaseline();
        BpBodyMapSummaryActivity bodyMap = Robolectric.buildActivity(BpBodyMapSummaryActivity.class).setup().get();
        idle();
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
        tracker.pause().resume();
        idle();
        assertEquals(null, shadowOf(fromTracker).getNextStartedActivity());
    }

    /** Picks a choice of a form question through its radio buttons. */
    private static void choose(BpFormStepLayout form, String question, int choice) {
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
        choose(form, "reminderFrequency", 1);
        choose(form, "reminderTime", 2);
        form.findViewById(R.id.rsb_form_step_next).performClick();
        idle();
        shadowOf(settings).receiveResult(reminder, shadowOf(taskScreen).getResultCode(),
                shadowOf(taskScreen).getResultIntent());

        android.app.AlarmManager alarms = (android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm evening = null;
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if ("EVENING".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                evening = alarm;
            }
        }
        assertNotNull(evening);
        assertEquals(2 * android.app.AlarmManager.INTERVAL_DAY, evening.getIntervalMs());
        assertEquals(21, new DateTime(evening.getTriggerAtMs()).getHourOfDay());
    }
}
