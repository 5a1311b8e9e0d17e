/*
 * Converts between raw bytes and blood pressure data for the Bluetooth code.
 * parseMeasuredBloodPressure reads a flag byte at position 0, then walks its bits from the lowest
 * upward, and each set bit moves one shared offset past its field. Fields are read through
 * getIntValue and getFloatValue, which return null when a field would run past the array; the
 * caller then stores 0. Multi-byte integers are little-endian, and SFLOAT and FLOAT values are a
 * signed mantissa times a power of ten. parseDateTimeInput builds the seven date-time bytes that
 * BleManager writes to the device.
 */
package org.callatra.research.bp.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.util.Calendar;
import java.util.TimeZone;

public class BleBloodPressureParser {
    private static final String TAG = BleBloodPressureParser.class.getSimpleName();

    @SuppressLint("DefaultLocale")
    public static DbCuffMeasurement parseMeasuredBloodPressure(byte[] value) {
        DbCuffMeasurement dbCuffMeasurement = new DbCuffMeasurement();

        int flag = getIntValue(value, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        // toBinaryString has no leading zeros, so it is padded to at least two bits. Bits up to
        // the highest set bit, and always bits 0 and 1, are visited.
        String flagBinary = String.format("%2s", Integer.toBinaryString(flag)).replace(' ', '0');

        // The offset starts at the flag byte, and the bit 0 branch adds 1 to step past it before
        // reading systolic.
        int offset = 0;

        // Walks the flag bits of the blood pressure measurement, starting with the lowest bit.
        for (int i = flagBinary.length(); i > 0; i--) {
            // Bit 0 -> Units, followed by systolic, diastolic and mean arterial pressure
            if (i == flagBinary.length()) {
                String UNIT_mmHg = "0";
                String bit = flagBinary.substring(i - 1, i);
                // The unit is only logged; the values are stored as received, whatever the unit.
                String unit = (bit.equals(UNIT_mmHg)) ? "mmHg" : "kPa";
                Log.d(TAG, unit);
                offset += 1;

                Float systolic = getFloatValue(value, BluetoothGattCharacteristic.FORMAT_SFLOAT, offset);
                // intValue truncates, so 120.7 is stored as 120; a missing field is stored as 0.
                dbCuffMeasurement.setSystolic(systolic != null ? systolic.intValue() : 0);
                Log.d(TAG, "Systolic :" + String.format("%f", systolic));
                offset += 2;

                Float diastolic = getFloatValue(value, BluetoothGattCharacteristic.FORMAT_SFLOAT, offset);
                dbCuffMeasurement.setDiastolic(diastolic != null ? diastolic.intValue() : 0);
                Log.d(TAG, "Diastolic :" + String.format("%f", diastolic));
                offset += 2;

                // The mean arterial pressure is read only for the log, but its two bytes still
                // have to be skipped.
                Float map = getFloatValue(value, BluetoothGattCharacteristic.FORMAT_SFLOAT, offset);
                Log.d(TAG, "Mean Arterial Pressure :" + String.format("%f", map));
                offset += 2;
            } else if (i == (flagBinary.length() - 1)) {// Bit 1 -> Time stamp
                String TIME_STAMP_PRESENT = "1";
                String bit = flagBinary.substring(i - 1, i);
                if (bit.equals(TIME_STAMP_PRESENT)) {
                    // Calendar.getInstance starts from the current time in the default time zone.
                    // MILLISECOND is never set, so it keeps the current value.
                    Calendar calendar = Calendar.getInstance();

                    Integer year = getIntValue(value, BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                    calendar.set(Calendar.YEAR, year != null ? year : 0);
                    offset += 2;

                    Integer month = getIntValue(value, BluetoothGattCharacteristic.FORMAT_UINT8, offset);
                    // Calendar months start at 0, so the byte is reduced by 1; a missing month
                    // becomes 0, which is January.
                    calendar.set(Calendar.MONTH, month != null ? month - 1 : 0);
                    offset += 1;

                    Integer day = getIntValue(value, BluetoothGattCharacteristic.FORMAT_UINT8, offset);
                    calendar.set(Calendar.DAY_OF_MONTH, day != null ? day : 0);
                    offset += 1;

                    Integer hour = getIntValue(value, BluetoothGattCharacteristic.FORMAT_UINT8, offset);
                    calendar.set(Calendar.HOUR_OF_DAY, hour != null ? hour : 0);
                    offset += 1;

                    Integer minute = getIntValue(value, BluetoothGattCharacteristic.FORMAT_UINT8, offset);
                    calendar.set(Calendar.MINUTE, minute != null ? minute : 0);
                    offset += 1;

                    Integer second = getIntValue(value, BluetoothGattCharacteristic.FORMAT_UINT8, offset);
                    calendar.set(Calendar.SECOND, second != null ? second : 0);
                    offset += 1;

                    dbCuffMeasurement.setTimestamp(calendar.getTimeInMillis(), calendar.getTimeZone().getID());

                    Log.d(TAG, "Cuff date " + calendar.toString());
                } else {
                    Log.d(TAG, "System date");
                    // Bits 0 and 1 are always visited, so a measurement always gets a timestamp:
                    // from the cuff if bit 1 is set, otherwise from the phone clock.
                    dbCuffMeasurement.setTimestamp(System.currentTimeMillis(), TimeZone.getDefault().getID());
                }
            } else if (i == (flagBinary.length() - 2)) {// Bit 2 -> Pulse rate present
                if (flagBinary.substring(i - 1, i).equals("1")) {
                    Float pulse = getFloatValue(value, BluetoothGattCharacteristic.FORMAT_SFLOAT, offset);
                    dbCuffMeasurement.setPulse(pulse != null ? pulse.intValue() : 0);
                    Log.d(TAG, "Pulse :" + String.format("%f", pulse));
                    offset += 2;
                }
            } else if (i == (flagBinary.length() - 3)) {// Bit 3 -> User ID, one byte, not stored
                // The user id byte is skipped only to keep the offset right for the status field
                // that follows.
                if (flagBinary.substring(i - 1, i).equals("1")) {
                    offset += 1;
                }
            } else if (i == (flagBinary.length() - 4)) {// Bit 4 -> Measurement status
                int size = BluetoothGattCharacteristic.FORMAT_UINT16;
                int bStatusFlag = getIntValue(value, size, offset);
                String measurementStatusBits = Integer.toBinaryString(bStatusFlag);

                // The status bits are walked the same way as the flag bits, lowest first. Position
                // length-2 is status bit 2, so 0x0004 ("100") sets irregular pulse to true. A
                // status below 4 has fewer than three binary digits, so no position matches and
                // the flag stays unset.
                for (int g = measurementStatusBits.length(); g > 0; g--) {
                    String bit = measurementStatusBits.substring(g - 1, g);
                    if (g == (measurementStatusBits.length() - 2)) {// Bit 2 -> Irregular pulse detected
                        dbCuffMeasurement.setIrregularPulseDetected(bit.endsWith("1"));
                        break;
                    }
                }
            }
        }

        return dbCuffMeasurement;
    }

    /**
     * Produces year (little-endian, two bytes), month (1-12), day, hour, minute and second. For
     * example, a year of 513 (0x0201) gives 0x01 then 0x02.
     */
    public static byte[] parseDateTimeInput(Calendar calendar) {
        int year = calendar.get(Calendar.YEAR);
        byte yearLSB = (byte) (year & 0xFF);
        byte yearMSB = (byte) (year >> 8);
        byte month = (byte) (calendar.get(Calendar.MONTH) + 1);
        byte day = (byte) (calendar.get(Calendar.DAY_OF_MONTH));
        byte hour = (byte) (calendar.get(Calendar.HOUR_OF_DAY));
        byte minute = (byte) (calendar.get(Calendar.MINUTE));
        byte second = (byte) (calendar.get(Calendar.SECOND));

        byte[] value = new byte[7];

        // year - 2 byte
        value[0] = yearLSB;
        value[1] = yearMSB;

        // month - 1 byte
        value[2] = month;

        // day - 1 byte
        value[3] = day;

        // hour - 1 byte
        value[4] = hour;

        // minute - 1 byte
        value[5] = minute;

        // second - 1 byte
        value[6] = second;

        return value;
    }

    private static Float getFloatValue(byte[] value, int formatType, int offset) {
        // getTypeLen gives the field length in bytes. The check keeps every index read inside the
        // array, and the method returns null otherwise.
        if (offset + getTypeLen(formatType) > value.length) {
            return null;
        }

        switch (formatType) {
            case BluetoothGattCharacteristic.FORMAT_SFLOAT:
                return bytesToFloat(value[offset], value[offset + 1]);
            case BluetoothGattCharacteristic.FORMAT_FLOAT:
                return bytesToFloat(value[offset], value[offset + 1], value[offset + 2], value[offset + 3]);
        }

        // Formats other than SFLOAT and FLOAT give null.
        return null;
    }

    private static Integer getIntValue(byte[] value, int formatType, int offset) {
        if (offset + getTypeLen(formatType) > value.length) {
            return null;
        }

        switch (formatType) {
            case BluetoothGattCharacteristic.FORMAT_UINT8:
                return unsignedByteToInt(value[offset]);
            case BluetoothGattCharacteristic.FORMAT_UINT16:
                return unsignedBytesToInt(value[offset], value[offset + 1]);
            case BluetoothGattCharacteristic.FORMAT_UINT32:
                return unsignedBytesToInt(value[offset], value[offset + 1],
                        value[offset + 2], value[offset + 3]);
            case BluetoothGattCharacteristic.FORMAT_SINT8:
                return unsignedToSigned(unsignedByteToInt(value[offset]), 8);
            case BluetoothGattCharacteristic.FORMAT_SINT16:
                return unsignedToSigned(unsignedBytesToInt(value[offset], value[offset + 1]), 16);
            case BluetoothGattCharacteristic.FORMAT_SINT32:
                return unsignedToSigned(unsignedBytesToInt(value[offset], value[offset + 1],
                        value[offset + 2], value[offset + 3]), 32);
        }

        return null;
    }

    private static int unsignedByteToInt(byte b) {
        // The mask undoes sign extension, so (byte) 0xF0 becomes 240, not -16.
        return b & 0xFF;
    }

    private static int unsignedBytesToInt(byte b0, byte b1) {
        // Little-endian: the bytes 0x78, 0x01 give 120 + 256 = 376.
        return (unsignedByteToInt(b0) + (unsignedByteToInt(b1) << 8));
    }

    private static int unsignedBytesToInt(byte b0, byte b1, byte b2, byte b3) {
        return (unsignedByteToInt(b0) + (unsignedByteToInt(b1) << 8)) + (unsignedByteToInt(b2) << 16)
                + (unsignedByteToInt(b3) << 24);
    }

    private static int unsignedToSigned(int unsigned, int size) {
        // Two's complement over size bits. With 4094 (0xFFE) and size 12, bit 11 is set, so the
        // result is -(2048 - 2046) = -2.
        if ((unsigned & (1 << size - 1)) != 0) {
            unsigned = -1 * ((1 << size - 1) - (unsigned & ((1 << size - 1) - 1)));
        }

        return unsigned;
    }

    private int intToSignedBits(int i, int size) {
        if (i < 0) {
            i = (1 << size - 1) + (i & ((1 << size - 1) - 1));
        }
        return i;
    }

    private static float bytesToFloat(byte b0, byte b1) {
        // SFLOAT layout: the low byte plus the low nibble of b1 form a signed 12-bit mantissa, and
        // the high nibble of b1 is a signed 4-bit exponent. So 0x4B, 0xF0 gives mantissa 75 and
        // exponent -1, which is 7.5.
        int mantissa = unsignedToSigned(unsignedByteToInt(b0)
                + ((unsignedByteToInt(b1) & 0x0F) << 8), 12);
        int exponent = unsignedToSigned(unsignedByteToInt(b1) >> 4, 4);
        return (float) (mantissa * Math.pow(10, exponent));
    }

    private static float bytesToFloat(byte b0, byte b1, byte b2, byte b3) {
        int mantissa = unsignedToSigned(unsignedByteToInt(b0)
                + (unsignedByteToInt(b1) << 8)
                + (unsignedByteToInt(b2) << 16), 24);
        // b3 is a Java byte and so already signed; for example, 0xFE is an exponent of -2.
        return (float) (mantissa * Math.pow(10, b3));
    }

    private static int getTypeLen(int formatType) {
        // The low nibble of each BluetoothGattCharacteristic format constant is its length in
        // bytes: FORMAT_UINT8 (0x11) gives 1, FORMAT_SFLOAT (0x32) gives 2 and FORMAT_FLOAT (0x34)
        // gives 4.
        return formatType & 0xF;
    }
}
