package org.callatra.research.bp.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BleBloodPressureParserTest {

    /** SFLOAT with exponent 0: the value in the low 12 bits, little-endian. */
    private static byte[] sfloat(int value) {
        return new byte[]{(byte) (value & 0xFF), (byte) ((value >> 8) & 0x0F)};
    }

    private static byte[] measurement(int flags, byte[]... fields) {
        int length = 1;
        for (byte[] field : fields) {
            length += field.length;
        }
        byte[] value = new byte[length];
        value[0] = (byte) flags;
        int offset = 1;
        for (byte[] field : fields) {
            System.arraycopy(field, 0, value, offset, field.length);
            offset += field.length;
        }
        return value;
    }

    private static byte[] stamp(Calendar calendar) {
        return BleBloodPressureParser.parseDateTimeInput(calendar);
    }

    @Test
    public void parsesAllFieldsOfAnAndDCuffReading() {
        Calendar taken = Calendar.getInstance();
        taken.set(2019, Calendar.MARCH, 14, 7, 45, 30);
        taken.set(Calendar.MILLISECOND, 0);
        // Flags: timestamp, pulse, user id and measurement status present; status bit 2 = irregular pulse.
        byte[] value = measurement(0x1E, sfloat(128), sfloat(84), sfloat(99), stamp(taken), sfloat(71),
                new byte[]{1}, new byte[]{0x04, 0x00});

        DbCuffMeasurement result = BleBloodPressureParser.parseMeasuredBloodPressure(value);

        assertEquals(128, result.getSystolic());
        assertEquals(84, result.getDiastolic());
        assertEquals(71, result.getPulse());
        // The cuff sends whole seconds; the milliseconds are the phone clock's.
        assertEquals(taken.getTimeInMillis() / 1000, result.getTimestamp() / 1000);
        assertTrue(result.isIrregularPulseDetected());
    }

    @Test
    public void readingWithoutOptionalFieldsTakesThePhoneTime() {
        long before = System.currentTimeMillis();
        DbCuffMeasurement result = BleBloodPressureParser.parseMeasuredBloodPressure(
                measurement(0x00, sfloat(117), sfloat(76), sfloat(90)));

        assertEquals(117, result.getSystolic());
        assertEquals(76, result.getDiastolic());
        assertEquals(0, result.getPulse());
        assertFalse(result.isIrregularPulseDetected());
        // Flag 0 has its timestamp bit clear, so the phone's time is used.
        assertTrue(result.getTimestamp() >= before);

        // Flag bit 2 only: bit 1 is visited, is clear, and the phone's time is used.
        result = BleBloodPressureParser.parseMeasuredBloodPressure(
                measurement(0x04, sfloat(117), sfloat(76), sfloat(90), sfloat(64)));
        assertEquals(64, result.getPulse());
        assertTrue(result.getTimestamp() >= before);
    }
}
