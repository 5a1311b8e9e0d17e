/*
 * Drives BSSensorManager as a caller would: grant BODY_SENSORS, build the simulated PPG device,
 * get the sensor, register, feed samples, read the BP and stress arrays, then unregister. The
 * native calls are answered by the configured shadows, so each processed window yields the
 * shadow's fixed reading. The second test covers the two ways in which setup fails.
 */
package com.samsung.bslibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.samsung.bplibrary.PpgDevice;
import com.samsung.bplibrary.ShadowBPSensorNative;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The blood-pressure and stress sensor job as a caller runs it, on the BP sensor and the stress processor. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = {"com.samsung.bplibrary", "com.samsung.bslibrary"},
        shadows = {ShadowBPSensorNative.class, ShadowBSSensorManagerNative.class})
public class BSSensorManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<float[]> bp = new ArrayList<>();
    private final List<float[]> stress = new ArrayList<>();
    // Copies each array, so the recorded history does not change if the event's arrays are reused
    // for later events.
    private final BSSensorEventListener listener = event -> {
        bp.add(event.bpvalues.clone());
        stress.add(event.stressvalues.clone());
    };

    @Test
    public void aMeasurementCountsToFiftyAndEndsWithTheLastReadingAndTheBeatIntervals() {
        shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS);
        PpgDevice device = new PpgDevice(app);
        BSSensorManager manager = new BSSensorManager(app);
        BSSensor sensor = manager.getDefaultSensor(BSSensor.TYPE_BSSENSOR);
        assertNotNull(sensor);

        assertTrue(manager.registerListener(listener, sensor, new double[4], 0x40));
        // Registering the same listener a second time is refused.
        assertFalse(manager.registerListener(listener, sensor, new double[4], 0x40));
        // A pulse every 80 readings (800 ms at the PPG sensor's 100 a second).
        for (int i = 0; i < 2000 && (bp.isEmpty() || bp.get(bp.size() - 1)[11] < 50); i++) {
            // IR switches between 6000 and 5000 every 40 samples, while red, green and blue stay
            // constant.
            device.sendSample(i % 80 < 40 ? 6000 : 5000, 3000, 4000, 2000);
        }

        float[] last = bp.get(bp.size() - 1);
        assertEquals(50, last[11], 0);
        // Indices 4 to 6 carry the fixed 118/76 and 64 bpm that the shadow's algorithm writes.
        assertArrayEquals(new float[] {118, 76, 64}, Arrays.copyOfRange(last, 4, 7), 0);
        assertEquals(1, last[12], 0);
        assertEquals(0, last[18], 0);
        assertEquals(0, last[19], 0);
        assertTrue(bp.stream().anyMatch(values -> values[11] == 7));
        // An 80-sample period at 100 samples a second is 800 ms, the beat interval expected in
        // stress index 1.
        assertTrue(stress.stream().anyMatch(values -> values[1] == 800));
        float[] lastStress = stress.get(stress.size() - 1);
        assertTrue(lastStress[4] >= 3);
        assertEquals(0, lastStress[3], 0);

        manager.unregisterListener(listener, sensor);
        assertFalse(device.isSensing(PpgDevice.IR));
        int count = bp.size();
        // Once the listener is unregistered, a further sample produces no event.
        device.sendSample(6000, 3000, 4000, 2000);
        assertEquals(count, bp.size());
    }

    @Test
    public void aPhoneWithoutThePpgSensorsOrThePermissionGivesNoSensor() {
        // Before BODY_SENSORS is granted, construction throws SecurityException.
        try {
            new BSSensorManager(app);
            fail();
        } catch (SecurityException expected) {
        }

        shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS);
        BSSensorManager manager = new BSSensorManager(app);
        // The permission alone is not enough: no PpgDevice was built here, so the PPG sensors are
        // absent, no sensor is returned and a toast says so.
        assertNull(manager.getDefaultSensor(BSSensor.TYPE_BSSENSOR));
        assertEquals("BSSen : This device is not supported.", ShadowToast.getTextOfLatestToast());
    }
}
