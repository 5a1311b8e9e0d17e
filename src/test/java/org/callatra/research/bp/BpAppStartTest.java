/*
 * Starts the app as the manifest declares it and follows where the overview screen leads in three
 * cases: signed out, signed in without the most recent required consent, and on a phone model that
 * needs a watch. Each test gets a new study server from AppTestSupport, stopped in tearDown.
 * Screens are built with Robolectric, and the next started screen is read from the activity's
 * shadow, waiting through AppTestSupport when the server must answer first.
 */
package org.callatra.research.bp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.researchstack.backbone.DataProvider;
import org.researchstack.backbone.task.OrderedTask;
import org.researchstack.backbone.ui.ViewTaskActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.callatra.bridge.researchstack.BpDataProvider;
import org.callatra.studyserver.StudyServer;

/**
 * The app as Robolectric starts it from the manifest: BpMainApplication, then the launcher screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BpAppStartTest {

    /**
     * The address the sign-in link is mailed to and then read back from.
     */
    private static final String EMAIL = "participant@example.org";

    private StudyServer server;

    private Application app;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }


    /**
     * Waits through AppTestSupport.nextStarted, which tries 200 times 25 ms apart and then fails
     * with "timed out".
     */
    private static String nextActivity(Activity activity) throws InterruptedException {
        return AppTestSupport.nextStarted(activity).getComponent().getClassName();
    }

    @Test
    public void signedOutTheOverviewStaysAndSignInOpensTheLoginOnboarding() throws Exception {
        // No application or provider is set up here: both checks rely on the manifest and the
        // app's start.
        assertTrue(app instanceof BpMainApplication);
        assertTrue(DataProvider.getInstance() instanceof BpDataProvider);

        BpOverviewActivity overview = Robolectric.buildActivity(BpOverviewActivity.class).setup().get();
        // Runs the looper for 20 passes, 10 ms apart, so any screen the overview would start has
        // time to appear before asserting that none did.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNull(shadowOf(overview).getNextStartedActivity());

        overview.findViewById(R.id.bp_overview_sign_in_button).performClick();
        // Read without waiting, so the click must start the login screen at once.
        Intent login = shadowOf(overview).getNextStartedActivity();
        assertEquals(BpOnboardingTaskActivity.class.getName(), login.getComponent().getClassName());
        // The task travels as a serializable extra; its first step must be the email login, which
        // tells this onboarding apart from other tasks the same screen could run.
        OrderedTask task = (OrderedTask) login.getSerializableExtra(ViewTaskActivity.EXTRA_TASK);
        assertEquals("bpEmailLogin", task.getSteps().get(0).getIdentifier());
    }

    private BpAuthManagementActivity openTheMailedSignInLink() {
        return AppTestSupport.openTheMailedSignInLink(server, app, EMAIL);
    }

    @Test
    public void withTheLatestConsentNotRecordedTheOverviewAsksTheServerBeforeTheMainScreen() throws Exception {
        BpDataProvider dataProvider = BpDataProvider.getInstance();
        // Waits until the link's screen moves on, so sign-in has finished before the consent flag
        // is cleared.
        nextActivity(openTheMailedSignInLink());
        dataProvider.setHasNotSignedMostRecentRequiredConsent();

        BpOverviewActivity overview = Robolectric.buildActivity(BpOverviewActivity.class).setup().get();
        assertEquals(BpOverviewReconsentActivity.class.getName(), nextActivity(overview));

        // Built fresh rather than from the overview's intent; it has to reach the main screen and
        // leave the flag set again once the server has answered.
        BpOverviewReconsentActivity reconsent =
                Robolectric.buildActivity(BpOverviewReconsentActivity.class).setup().get();
        assertEquals(BpMainActivity.class.getName(), nextActivity(reconsent));
        assertTrue(dataProvider.hasSignedMostRecentRequiredConsent());
    }

    @Test
    public void onAWatchOnlyPhoneWithoutAWatchTheOverviewAsksForOne() throws Exception {
        // Robolectric's Build.MODEL is set to a model the overview treats as needing a watch, and
        // no watch is set up in this test.
        ShadowBuild.setModel("SM-N970F");

        BpOverviewActivity overview = Robolectric.buildActivity(BpOverviewActivity.class).setup().get();
        assertEquals(BpWatchRequiredActivity.class.getName(), nextActivity(overview));

        BpWatchRequiredActivity watchRequired =
                Robolectric.buildActivity(BpWatchRequiredActivity.class).setup().get();
        watchRequired.findViewById(R.id.learn_more_button).performClick();
        assertEquals(BpViewTaskActivity.class.getName(), nextActivity(watchRequired));
    }
}
