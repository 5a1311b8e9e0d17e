/*
 * Holds fixed Bluetooth Low Energy identifiers, grouped in the nested Ble class: a device-name
 * prefix string and the UUIDs named for a blood pressure service, its feature, measurement and
 * date-time characteristics, and the client characteristic configuration descriptor.
 */
package org.callatra.research.bp.bluetooth;

import java.util.UUID;

public class Constants {
    public static class Ble {
        public static final String CUFF_PREFIX = "A&D_UA";

        public static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

        // A&D BLE Blood Pressure Service Feature
        public static final UUID UUID_BLOOD_PRESSURE_SERVICE            = UUID.fromString("00001810-0000-1000-8000-00805f9b34fb");
        public static final UUID UUID_BLOOD_PRESSURE_FEATURE            = UUID.fromString("00002a49-0000-1000-8000-00805f9b34fb");
        public static final UUID UUID_BLOOD_PRESSURE_MEASUREMENT        = UUID.fromString("00002a35-0000-1000-8000-00805f9b34fb");
        public static final UUID UUID_DATE_TIME                         = UUID.fromString("00002a08-0000-1000-8000-00805f9b34fb");
    }
}
