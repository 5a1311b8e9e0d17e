package org.callatra.research.bp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.function.Supplier;

import org.callatra.bridge.android.manager.BridgeManagerProvider;
import org.callatra.studyserver.StudyServer;

/** What the tests of the app's screens share: the stand-in study server, and waiting while it answers. */
final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Starts the stand-in study server on a free loopback port and points the app's client at it. */
    static StudyServer startServer() throws Exception {
        StudyServer server = StudyServer.start(0);
        BridgeManagerProvider.getInstance().getBridgeConfig().setBaseUrl(server.getBaseUrl());
        return server;
    }

    /** Runs the main looper until the condition holds, while the server answers on other threads. */
    static <T> T await(Supplier<T> condition) throws InterruptedException {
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
    static Intent nextStarted(Activity activity) throws InterruptedException {
        return await(() -> shadowOf(activity).getNextStartedActivity());
    }
}
