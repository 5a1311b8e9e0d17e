package org.callatra.research.bp;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.util.List;
import java.util.function.Supplier;

import org.callatra.bridge.android.manager.BridgeManagerProvider;
import org.callatra.bridge.researchstack.BpDataProvider;
import org.callatra.bridge.researchstack.BpMeasurement;
import org.callatra.research.bp.step.BpStartJourneyStepLayout;
import org.callatra.research.bp.step.BpStartTaskStepLayout;
import org.callatra.studyserver.StudyServer;
import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.researchstack.backbone.model.ConsentSignatureBody;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.ViewTaskActivity;
import org.robolectric.Robolectric;

/** What the tests of the app's screens share: the stand-in study server, and waiting while it answers. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Starts the stand-in study server on a free loopback port and points the app's client at it. */
    public static StudyServer startServer() throws Exception {
        StudyServer server = StudyServer.start(0);
        BridgeManagerProvider.getInstance().getBridgeConfig().setBaseUrl(server.getBaseUrl());
        return server;
    }

    /** The body-and-mind check-in is open at noon: the clock is set to the last noon passed. */
    public static void setClockToLastNoon() {
        DateTime noon = DateTime.now().withTimeAtStartOfDay().plusHours(12);
        DateTimeUtils.setCurrentMillisFixed((noon.isAfterNow() ? noon.minusDays(1) : noon).getMillis());
    }

    /** Runs the main looper until the condition holds, while the server answers on other threads. */
    public static <T> T await(Supplier<T> condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    /** The next screen the activity starts, once it has started one. */
    public static Intent nextStarted(Activity activity) throws InterruptedException {
        return await(() -> shadowOf(activity).getNextStartedActivity());
    }

    /** Joins as the registration does: the consent signed on the device, then the sign-up. */
    public static void join(Application app, String email) {
        BpDataProvider dataProvider = BpDataProvider.getInstance();
        ConsentSignatureBody consent = new ConsentSignatureBody();
        consent.name = "Pat Doe";
        consent.scope = "all_qualified_researchers";
        dataProvider.saveLocalConsent(app, consent);
        dataProvider.signUp(app, email, email, null).toBlocking().single();
    }

    /** Opens the last link mailed to the address; returns the link's screen. */
    public static BpAuthManagementActivity openTheMailedLink(StudyServer server, String email) {
        List<String> mail = server.getMail(email);
        return Robolectric.buildActivity(BpAuthManagementActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(mail.get(mail.size() - 1)))).setup().get();
    }

    /** Joins as the registration does, then opens the mailed link; returns the link's screen. */
    public static BpAuthManagementActivity openTheMailedSignInLink(StudyServer server, Application app, String email) {
        join(app, email);
        return openTheMailedLink(server, email);
    }

    /** Signs in through the mailed link, which leads to the main screen. */
    public static void signIn(StudyServer server, Application app, String email) throws Exception {
        Activity link = openTheMailedSignInLink(server, app, email);
        assertEquals(BpMainActivity.class.getName(), nextStarted(link).getComponent().getClassName());
    }

    public static void put(TaskResult result, String id, Object value) {
        StepResult<Object> stepResult = new StepResult<>(new Step(id));
        stepResult.setResult(value);
        result.setStepResultForStepIdentifier(id, stepResult);
    }

    /** The main screen after its baseline task came back with a cuff reading. */
    public static BpMainActivity mainScreenAfterBaseline() throws Exception {
        BpMainActivity main = Robolectric.buildActivity(BpMainActivity.class).setup().get();
        assertEquals(BpBaselineTaskActivity.class.getName(), nextStarted(main).getComponent().getClassName());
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

    /** Runs the main looper a while, letting the server's answers come in. */
    public static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The main screen's tab of this type. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T tab(BpMainActivity main, Class<T> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (T) fragment;
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /** The next button of a form. */
    public static void next(Activity activity) {
        activity.findViewById(org.researchstack.backbone.R.id.rsb_form_step_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next button of an instruction screen. */
    public static void forward(Activity activity) {
        activity.findViewById(R.id.button_go_forward).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for an uploaded file that holds all these words; returns its text. */
    public static String awaitUpload(StudyServer server, String... words) throws InterruptedException {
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

    /** The baseline the main screen starts for a user who has none, past the journey and its start, at its cuff question. */
    public static BpBaselineTaskActivity baselineAtTheCuffQuestion(BpMainActivity main) throws InterruptedException {
        Intent intent = nextStarted(main);
        assertEquals(BpBaselineTaskActivity.class.getName(), intent.getComponent().getClassName());
        BpBaselineTaskActivity baseline = Robolectric.buildActivity(BpBaselineTaskActivity.class, intent).setup().get();
        // the journey's four pages first, the last one's button starts it
        assertTrue(baseline.getCurrentStepLayout() instanceof BpStartJourneyStepLayout);
        for (int page = 1; page <= 4; page++) {
            baseline.findViewById(R.id.bp_submit_bar_next).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(baseline.getCurrentStepLayout() instanceof BpStartTaskStepLayout);
        forward(baseline);
        return baseline;
    }
}
