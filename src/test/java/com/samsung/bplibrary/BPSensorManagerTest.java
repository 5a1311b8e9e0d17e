/*
 * Exercises BPSensorManager under Robolectric, with ShadowBPSensorNative installed as a shadow and
 * samples fed through a PpgDevice. Each test registers the shared listener with a features array
 * and a mode, then pushes samples. It checks the collected events, which channels the device is
 * sensing and the features the shadow last recorded. received and sqi grow together, one entry per
 * event, and start empty in each test because JUnit makes a new instance for every test method.
 */
package com.samsung.bplibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The BP sensor job as a caller runs it: manager, default sensor, registration, events, unregistration. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.samsung.bplibrary",
        shadows = ShadowBPSensorNative.class)
public class BPSensorManagerTest {
    private PpgDevice device;
    private BPSensorManager manager;
    private BPSensor sensor;
    private final List<float[]> received = new ArrayList<>();
    private final List<Integer> sqi = new ArrayList<>();
    /**
     * Each event's values are copied, so the stored arrays keep what was delivered even if the
     * array is reused.
     */
    private final BPSensorEventListener listener = event -> {
        received.add(event.values.clone());
        sqi.add(event.SQI);
    };

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // The body-sensor permission is granted before the device and manager are built.
        shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS);
        device = new PpgDevice(app);
        manager = new BPSensorManager(app);
        // setUp fails here if no default sensor of this type is offered.
        sensor = manager.getDefaultSensor(BPSensor.TYPE_BPSENSOR);
        assertNotNull(sensor);
    }

    /** Readings, every channel well above the IR threshold, until the algorithm has run once; the last event. */
    private float[] measureOneWindow() {
        // lastSeededFeatures is static, so it is cleared first; otherwise a value left by an
        // earlier call or test would end the loop before any sample is sent.
        ShadowBPSensorNative.lastSeededFeatures = null;
        for (int i = 0; ShadowBPSensorNative.lastSeededFeatures == null; i++) {
            // The first channel stays at 5000 and the other three rise by one per sample, so the
            // last event shows when the run happened: an expected 3080 means i = 80, the 81st
            // sample.
            device.sendSample(5000, 3000 + i, 4000 + i, 2000 + i);
        }
        return received.get(received.size() - 1);
    }

    @Test
    public void estimationWithRedAndBlueReportsTheReadingAfterTheFourChannels() {
        double[] features = {0.5, 1.5, 2.5, 3.5};
        // Mode 0x41 with four features; registration succeeds and at first turns on the IR channel
        // but not green.
        assertTrue(manager.registerListener(listener, sensor, features, 0x41));
        assertTrue(device.isSensing(PpgDevice.IR));
        assertFalse(device.isSensing(PpgDevice.GREEN));

        float[] values = measureOneWindow();

        assertTrue(device.isSensing(PpgDevice.GREEN));
        assertArrayEquals(features, ShadowBPSensorNative.lastSeededFeatures, 0);
        // Indexes 0 to 3 repeat the four channels of the last sample, in the order they were sent.
        assertEquals(5000, values[0], 0);
        assertEquals(3080, values[1], 0);
        assertEquals(4080, values[2], 0);
        assertEquals(2080, values[3], 0);
        // The next nine values are the expected estimate block; the four in the middle are the
        // seeded features, each raised by one.
        assertArrayEquals(new float[] {118, 76, 64, 1.5f, 2.5f, 3.5f, 4.5f, 10, 1}, Arrays.copyOfRange(values, 4, 13), 0);
        // The last event's quality is 3, against 1 before any reading in the test further down.
        assertEquals(3, (int) sqi.get(sqi.size() - 1));

        // After unregistering, both channels are off and a further sample produces no event, so
        // the count stays the same.
        manager.unregisterListener(listener, sensor);
        assertFalse(device.isSensing(PpgDevice.IR));
        assertFalse(device.isSensing(PpgDevice.GREEN));
        int count = received.size();
        device.sendSample(5000, 3000, 4000, 2000);
        assertEquals(count, received.size());
    }

    @Test
    public void aMeasurementWithoutRedAndBlueAfterOneWithThemPutsTheReadingFromSlotTwo() {
        // A 0x40 registration is made and dropped first, so the mode 0 registration below comes
        // after it.
        assertTrue(manager.registerListener(listener, sensor, new double[4], 0x40));
        manager.unregisterListener(listener, sensor);

        assertTrue(manager.registerListener(listener, sensor, new double[4], 0));
        float[] values = measureOneWindow();

        // Here index 1 holds the third channel (4080), and the three estimate values start at
        // index 2 instead of 4.
        assertEquals(4080, values[1], 0);
        assertArrayEquals(new float[] {118, 76, 64}, Arrays.copyOfRange(values, 2, 5), 0);
        assertArrayEquals(new double[4], ShadowBPSensorNative.lastSeededFeatures, 0);
    }

    @Test
    public void beforeTheFingerIsOnTheSensorEventsCarryNoReadingAndLowQuality() {
        manager.registerListener(listener, sensor, new double[4], 0x40);
        // Registering the same listener a second time returns false.
        assertFalse(manager.registerListener(listener, sensor, new double[4], 0x40));
        // One IR value of 0 produces exactly one event, with quality 1 and 25 values all zero.
        device.send(PpgDevice.IR, 0);

        assertEquals(1, received.size());
        assertEquals(1, (int) sqi.get(0));
        assertArrayEquals(new float[25], received.get(0), 0);
    }

    @Test
    public void anUnknownModeIsRefused() {
        try {
            // Mode 2 is rejected with IllegalArgumentException, and the IR channel is not left on.
            manager.registerListener(listener, sensor, new double[4], 2);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertFalse(device.isSensing(PpgDevice.IR));
    }
}
