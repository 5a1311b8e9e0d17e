/*
 * Checks that an upload the server rejects stays queued on the device and is sent once the
 * participant signs in again. The test signs out, queues an archive that fails to send, signs back
 * in by the mailed link, and processes the queue twice. It checks that exactly one upload arrives,
 * under its queued name, so a second run sends nothing more.
 */
package org.callatra.bridge.android.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.callatra.bridge.android.BridgeApplication;
import org.callatra.bridge.android.manager.upload.SchemaKey;
import org.callatra.bridge.data.Archive;
import org.callatra.bridge.data.JsonArchiveFile;

@RunWith(RobolectricTestRunner.class)
@Config(application = BridgeApplication.class)
public class UploadManagerTest {

  private static final String EMAIL = "participant@example.org";

  private StudyServerFixture fixture;

  private UploadManager uploads;

  @Before
  public void setUp() throws Exception {
    fixture = new StudyServerFixture();
    fixture.signUpAndSignIn(EMAIL);
    // Taken after sign-in, from the same provider the fixture points at the local server.
    uploads = fixture.provider.getUploadManager();
  }

  @After
  public void tearDown() {
    fixture.stop();
  }

  private static Archive morningArchive(SchemaKey schema) {
    // The archive carries the schema's id and revision, so the server can file it under that
    // schema.
    return Archive.builder(schema.getId(), schema.getRevision())
        .addDataFile(new JsonArchiveFile("answers", DateTime.now(),
            Collections.singletonMap("sleepQuality", 4)))
        .build();
  }

  @Test
  public void aFailedUploadStaysQueuedAndIsSentLater() {
    // The "Morning" task's schema comes from the app config's task-to-schema map.
    SchemaKey schema = fixture.provider.getBridgeConfig().getTaskToSchemaMap().get("Morning");
    // Signing out first makes the server refuse the upload.
    fixture.provider.getAuthenticationManager().signOut().await();
    try {
      // The queue call fails, yet the test expects the file to stay queued for later.
      uploads.queueUpload("Morning-2.zip", morningArchive(schema)).await();
      fail();
    } catch (RuntimeException expected) {
      // signed out: the server refuses the upload
    }
    // Nothing may reach the server while signed out.
    assertTrue(fixture.server.getReceivedUploads().isEmpty());

    // Signing in again means requesting a link, then following the last link mailed.
    fixture.provider.getAuthenticationManager().requestEmailSignIn(EMAIL).await();
    fixture.signInByLastLink(EMAIL);
    // Processing the queue resends the upload that failed earlier.
    uploads.processUploadFiles().await();

    assertEquals(1, fixture.server.getReceivedUploads().size());
    assertEquals("Morning-2.zip", fixture.server.getReceivedUploads().get(0).name);
    // nothing is left to send
    uploads.processUploadFiles().await();
    assertEquals(1, fixture.server.getReceivedUploads().size());
  }
}
