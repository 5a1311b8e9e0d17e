/*
 * Parses a date-time string with Joda's DateTime.parse, returning null instead of throwing for
 * null, empty or unparseable input.
 */
package org.callatra.bridge.researchstack;

import android.support.annotation.Nullable;

import com.google.common.base.Strings;

import org.joda.time.DateTime;

/**
 * This class contains utility functions for parsing DateTimes
 */
public class DateTimeUtils {

    @Nullable
    public static DateTime parseDateTime(String dateTimeString) {
        if (Strings.isNullOrEmpty(dateTimeString)) {
            return null;
        }
        try {
            return DateTime.parse(dateTimeString);
        } catch (IllegalArgumentException iae) {
            return null;
        }
    }
}
