package org.callatra.research.bp;

import static org.callatra.research.bp.AppTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.researchstack.backbone.model.ConsentSignatureBody;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.Step;
import org.callatra.research.bp.step.BpFormStepLayout;
import org.callatra.research.bp.step.BpEnhanceCompletionStepLayout;
import org.callatra.research.bp.step.BpStartJourneyStep;
import org.callatra.research.cognition.CognitiveTaskStep;
import org.callatra.research.cognition.InterventionTaskStep;
import org.researchstack.backbone.factory.IntentFactory;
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
        signIn();
    }

    @After
    public void tearDown() {
        server.stop();
        DateTimeUtils.setCurrentMillisSystem();
    }


    private static String nextActivity(Activity activity) throws InterruptedException {
        return AppTestSupport.nextStarted(activity).getComponent().getClassName();
    }

    private void signIn() throws Exception {
        BpDataProvider dataProvider = BpDataProvider.getInstance();
        ConsentSignatureBody consent = new ConsentSignatureBody();
        consent.name = "Pat Doe";
        consent.scope = "all_qualified_researchers";
        dataProvider.saveLocalConsent(app, consent);
        dataProvider.signUp(app, EMAIL, EMAIL, null).toBlocking().single();
        List<String> mail = server.getMail(EMAIL);
        Activity link = Robolectric.buildActivity(BpAuthManagementActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(mail.get(mail.size() - 1)))).setup().get();
        assertEquals(BpMainActivity.class.getName(), nextActivity(link));
    }

    private static void put(TaskResult result, String id, Object value) {
        StepResult<Object> stepResult = new StepResult<>(new Step(id));
        stepResult.setResult(value);
        result.setStepResultForStepIdentifier(id, stepResult);
    }

    /** The main screen after its baseline task came back with a cuff reading. */
    private BpMainActivity mainScreenAfterBaseline() throws Exception {
        BpMainActivity main = Robolectric.buildActivity(BpMainActivity.class).setup().get();
        Intent baselineTask = AppTestSupport.nextStarted(main);
        assertEquals(BpBaselineTaskActivity.class.getName(), baselineTask.getComponent().getClassName());
        // the first baseline starts the journey
        assertTrue(((NavigableOrderedTask) baselineTask.getSerializableExtra(ViewTaskActivity.EXTRA_TASK))
                .getSteps().get(0) instanceof BpStartJourneyStep);
        TaskResult baseline = new TaskResult("Baseline");
        put(baseline, "cuff_type", "A&D");
        put(baseline, BpMeasurement.COMPLETION_SBP_VALUE_RESULT, 120.0);
        put(baseline, BpMeasurement.COMPLETION_DBP_VALUE_RESULT, 80.0);
        put(baseline, BpMeasurement.COMPLETION_TIME_VALUE_RESULT, System.currentTimeMillis());
        main.onActivityResult(1500, Activity.RESULT_OK,
                new Intent().putExtra(ViewTaskActivity.EXTRA_TASK_RESULT, baseline));
        idle();
        return main;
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
        Robolectric.buildActivity(BpBodyMapSummaryActivity.class, bodyMap).setup();
        Robolectric.buildActivity(BpInsightGraphsActivity.class).setup();
        Robolectric.buildActivity(BpEmotionSummaryActivity.class).setup();
        idle();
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
        TaskResult result = new TaskResult(task(feedback));
        put(result, "feedback", "The reminders help.");
        int uploads = server.getReceivedUploads().size();
        settings.onActivityResult(BpSettingsActivity.SETTINGS_TASK, Activity.RESULT_OK,
                new Intent().putExtra(ViewTaskActivity.EXTRA_TASK_RESULT, result));
        assertEquals(settings.getString(R.string.bp_feedback_thank_you), latestAlertMessage());
        await(() -> server.getReceivedUploads().size() > uploads ? true : null);
    }

    @Test
    public void theOnDemandScreenMeasuresThroughTheBloodPressureTask() throws Exception {
        mainScreenAfterBaseline();
        BpOnDemandActivity onDemand = Robolectric.buildActivity(BpOnDemandActivity.class).setup().get();
        idle();
        Intent measure = click(onDemand, onDemand.findViewById(R.id.bp_submit_bar_next));
        assertEquals(BpActiveTaskActivity.class.getName(), measure.getComponent().getClassName());
        assertNotNull(task(measure));
    }

    /** A measurement from the on-demand screen, routed back through the main screen as the app does. */
    private void measureOnDemand(BpMainActivity main, double systolic, double diastolic) throws Exception {
        BpOnDemandActivity onDemand = Robolectric.buildActivity(BpOnDemandActivity.class).setup().get();
        Intent measure = click(onDemand, onDemand.findViewById(R.id.bp_submit_bar_next));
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

    /**
     * The check-in the measure tab opens on this study day (counted from 1), shown from its first
     * step of this type (the measurement and the day's survey before it are other tests' jobs).
     */
    private BpActiveTaskActivity checkInAt(BpMainActivity main, int studyDay, Class<? extends Step> stepType)
            throws Exception {
        BpPrefs.getInstance().setHasSignedConsent(111, DateTime.now().minusDays(studyDay - 1).getMillis());
        BpCheckInFragment checkIn = tab(main, BpCheckInFragment.class);
        await(() -> ((TextView) checkIn.getView().findViewById(R.id.bp_measure_title)).length() > 0 ? true : null);
        NavigableOrderedTask task = (NavigableOrderedTask) click(main, checkIn.getView()
                .findViewById(R.id.bp_button_action)).getSerializableExtra(ViewTaskActivity.EXTRA_TASK);
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
            // the screens started so far, also kept as started for a result
        }
        Step step = null;
        for (Step each : task.getSteps()) {
            step = step == null && stepType.isInstance(each) ? each : step;
        }
        assertNotNull(step);
        return Robolectric.buildActivity(BpActiveTaskActivity.class,
                IntentFactory.INSTANCE.newTaskIntent(main, BpActiveTaskActivity.class, task, null, step)).setup().get();
    }

    /** Hands the played screen's result to the check-in, and the finished check-in to the main screen. */
    private static void finishCheckIn(BpMainActivity main, BpActiveTaskActivity checkIn, Intent started, Activity game)
            throws Exception {
        shadowOf(checkIn).receiveResult(started, shadowOf(game).getResultCode(), shadowOf(game).getResultIntent());
        idle();
        assertTrue(checkIn.isFinishing());
        main.onActivityResult(BpMainActivity.REQUEST_TASK, Activity.RESULT_OK, shadowOf(checkIn).getResultIntent());
    }

    /** The text of the first uploaded file that holds all these words. */
    private String uploaded(String... words) throws Exception {
        return await(() -> {
            for (StudyServer.ReceivedUpload upload : server.getReceivedUploads()) {
                for (byte[] file : upload.files.values()) {
                    String text = new String(file, java.nio.charset.StandardCharsets.UTF_8);
                    boolean all = true;
                    for (String word : words) {
                        all &= text.contains(word);
                    }
                    if (all) {
                        return text;
                    }
                }
            }
            return null;
        });
    }

    @Test
    @Config(instrumentedPackages = "com.airbnb.lottie")
    public void theFirstStudyDaysCheckInPlaysItsChallengeAndUploadsTheResult() throws Exception {
        BpMainActivity main = mainScreenAfterBaseline();
        BpActiveTaskActivity checkIn = checkInAt(main, 1, CognitiveTaskStep.class);
        Intent started = shadowOf(checkIn).getNextStartedActivityForResult().intent;
        AnagramChallengeActivity anagram = ChallengePlayer.start(AnagramChallengeActivity.class, started);
        ChallengePlayer.click(anagram, com.samsung.sra.ucsf.gamecore.R.id.button_task_start);
        for (int block = 0; block < 2; block++) {
            ChallengePlayer.readCover(anagram, 1);
            if (block == 0) {
                ChallengePlayer.countdown(anagram);
            }
            ChallengePlayer.click(anagram, com.samsung.sra.ucsf.gamecore.R.id.button_task_skip);
            ChallengePlayer.click(anagram, com.samsung.sra.ucsf.gamecore.R.id.button_task_skip);
        }
        ChallengePlayer.answerSurvey(anagram, 1, 3);
        finishCheckIn(main, checkIn, started, anagram);
        uploaded("ANAGRAM_1", "ANAGRAM");
    }

    @Test
    @Config(instrumentedPackages = "com.airbnb.lottie")
    public void anInterventionDaysCheckInPlaysTheGroupsInterventionAndUploadsItWithTheGroup() throws Exception {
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
        finishCheckIn(main, checkIn, started, breathing);
        uploaded("BREATHING_EXPERIMENTAL", "BREATHING_A_B");
    }

    @Test
    public void theNightCheckInOffersASleepModuleOnlyAfterItsIntro() throws Exception {
        DateTimeUtils.setCurrentMillisFixed(DateTime.now().plusHours(9).getMillis());
        BpPrefs.getInstance().setUsersSleepStudyOptInStatus(true);
        BpPrefs.getInstance().setUsersSleepStudyGroup("SLEEP_B_A");
        BpMainActivity main = mainScreenAfterBaseline();
        // day 8's module before the intro: nothing to start, the check-in goes on
        BpActiveTaskActivity early = checkInAt(main, 8, InterventionTaskStep.class);
        assertNull(shadowOf(early).getNextStartedActivityForResult());
        assertTrue(early.isFinishing());

        BpActiveTaskActivity introDay = checkInAt(main, 7, InterventionTaskStep.class);
        Intent intro = shadowOf(introDay).getNextStartedActivityForResult().intent;
        assertEquals(IntroSleepInterventionActivity.class.getName(), intro.getComponent().getClassName());
        shadowOf(introDay).receiveResult(intro, Activity.RESULT_OK, new Intent().putExtra(
                "com.samsung.sra.ucsf.gamecore.EXTRA_TASK_RESULT", new IntroSleepInterventionResult(7, "INTERVENTION_VERSION_CONTROL")));

        BpActiveTaskActivity moduleDay = checkInAt(main, 8, InterventionTaskStep.class);
        Intent module = shadowOf(moduleDay).getNextStartedActivityForResult().intent;
        assertEquals(BreathingSleepInterventionActivity.class.getName(), module.getComponent().getClassName());
        assertEquals(8, module.getIntExtra("com.samsung.sra.ucsf.gamecore.EXTRA_INTERVENTION_SLEEP_DAY_COUNT", 0));
    }

    @Test
    public void theLastCheckInOfDayThreeOffersAProfileSurveyThatTheMainScreenOpens() throws Exception {
        DateTimeUtils.setCurrentMillisFixed(DateTime.now().plusHours(9).getMillis());
        BpMainActivity main = mainScreenAfterBaseline();
        BpActiveTaskActivity checkIn = checkInAt(main, 3, BpEnhanceCompletionStepLayout.Step.class);
        checkIn.findViewById(R.id.button_go_forward).performClick();
        idle();
        main.onActivityResult(BpMainActivity.REQUEST_TASK, Activity.RESULT_OK, shadowOf(checkIn).getResultIntent());
        assertEquals("enhance_profile_physical_health", task(AppTestSupport.nextStarted(main)));
    }
}
