/*
 * Exercises BridgeDataProvider against a StudyServer started fresh for each test. The tests cover
 * sign-up, sign-in through the email and token of the mailed link, sign-out, and the upload of a
 * task result that carries a file. setUp points the shared BridgeManagerProvider's config at the
 * server before the provider is built, so the provider's requests go there, and tearDown stops the
 * server. Each test saves a local consent first, then signs up and signs in through the
 * mailed-link helper before checking anything.
 */
package org.callatra.bridge.researchstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.researchstack.backbone.AppPrefs;
import org.researchstack.backbone.model.ConsentSignatureBody;
import org.researchstack.backbone.result.FileResult;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.Step;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.callatra.bridge.android.BridgeApplication;
import org.callatra.bridge.android.manager.BridgeManagerProvider;
import org.callatra.studyserver.StudyServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = BridgeApplication.class)
public class BridgeDataProviderTest {

    /**
     * Used as both the account's email and its password in signUp, and as the key for reading the
     * server's mail.
     */
    private static final String EMAIL = "participant@example.org";

    private StudyServer server;

    private Context context;

    private BridgeDataProvider dataProvider;

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed and the server's real address is read back through getBaseUrl, which
        // has to be set on the config before any request is made.
        server = StudyServer.start(0);
        BridgeManagerProvider provider = BridgeManagerProvider.getInstance();
        provider.getBridgeConfig().setBaseUrl(server.getBaseUrl());
        context = RuntimeEnvironment.getApplication();
        // The returned instance is discarded; the call is made so AppPrefs exists for this context
        // before the provider is built.
        AppPrefs.getInstance(context);
        // The app's data provider names the study's required consent as its default one.
        dataProvider = new BridgeDataProvider(provider) {
            @Override
            protected String getDefaultConsentSubpopulationGuid() {
                return "samsung-blood-pressure";
            }

            // Overridden with an empty body so an initial task result triggers nothing; neither
            // test passes one.
            @Override
            public void processInitialTaskResult(Context context, TaskResult taskResult) {
            }
        };
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Signs up with EMAIL and waits for it through the blocking call. It then takes the newest
     * mail the server holds for that address, parses it as a URI, and signs in with its email and
     * token query parameters, again blocking until the sign-in completes. The last entry is used
     * so the newest link wins if more than one was mailed; an empty mailbox fails at get(-1).
     */
    private void signUpAndSignInByTheMailedLink() {
        dataProvider.signUp(context, EMAIL, EMAIL, null).toBlocking().single();
        List<String> mail = server.getMail(EMAIL);
        Uri link = Uri.parse(mail.get(mail.size() - 1));
        BridgeManagerProvider.getInstance().getAuthenticationManager()
                .signInViaEmailLink(link.getQueryParameter("email"), link.getQueryParameter("token"))
                .toBlocking().value();
    }

    @Test
    public void signOutEndsTheSessionOnTheDeviceAtOnceAndDropsTheLocalConsent() {
        ConsentSignatureBody consent = new ConsentSignatureBody();
        consent.name = "Pat Doe";
        dataProvider.saveLocalConsent(context, consent);
        signUpAndSignInByTheMailedLink();
        assertTrue(dataProvider.isSignedIn(context));

        // Nothing waits or idles the looper between signOut and the checks, so the session and the
        // saved consent must both be gone when signOut returns.
        dataProvider.signOut(context);
        assertFalse(dataProvider.isSignedIn(context));
        assertEquals(null, dataProvider.loadLocalConsent(context));
    }

    @Test
    public void taskResultIsUploadedUnderItsSchemaAndItsRecordingIsLetGo() throws Exception {
        ConsentSignatureBody consent = new ConsentSignatureBody();
        consent.name = "Pat Doe";
        dataProvider.saveLocalConsent(context, consent);
        signUpAndSignInByTheMailedLink();

        // The recording lives in the app's files directory; the end of the test expects the
        // provider to delete it once the upload is done.
        File recording = new File(context.getFilesDir(), "recording.json");
        try (FileOutputStream out = new FileOutputStream(recording)) {
            out.write("[1,2,3]".getBytes("UTF-8"));
        }
        // One step, "measure", holds a FileResult under the identifier "recorder"; the server is
        // expected to receive the file's bytes under that same name.
        StepResult<FileResult> measurement = new StepResult<>(new Step("measure"));
        measurement.setResultForIdentifier("recorder", new FileResult("recorder", recording, "application/json"));
        // The task identifier contains a space: the upload name must start with "Blood_Pressure-",
        // the space turned into an underscore and followed by a dash.
        TaskResult result = new TaskResult("Blood Pressure");
        result.setStepResultForStepIdentifier("measure", measurement);

        dataProvider.uploadTaskResult(context, result);

        // Polls up to 100 times, 50 ms apart (about 5 seconds), because the upload completes off
        // this thread; if nothing arrives, get(0) fails.
        for (int i = 0; i < 100 && server.getReceivedUploads().isEmpty(); i++) {
            Thread.sleep(50);
        }
        StudyServer.ReceivedUpload upload = server.getReceivedUploads().get(0);
        assertTrue(upload.name, upload.name.startsWith("Blood_Pressure-"));
        assertEquals("[1,2,3]", new String(upload.files.get("recorder"), "UTF-8"));
        assertTrue(new String(upload.files.get("info.json"), "UTF-8").contains("\"item\":\"Blood Pressure\""));

        // Deletion is awaited the same way, and the main looper is idled on each pass so work
        // posted to it can run.
        for (int i = 0; i < 100 && recording.exists(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(recording.exists());
    }
}
