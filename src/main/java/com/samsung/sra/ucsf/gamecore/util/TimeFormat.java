package com.samsung.sra.ucsf.gamecore.util;

import android.content.Context;
import android.text.format.DateFormat;

import com.samsung.sra.ucsf.gamecore.R;

import java.util.Locale;

public class TimeFormat {

    /**
     * hour is 0-23. In 12-hour form, 0 becomes 12 AM, 12 becomes 12 PM and 13 becomes 1 PM.
     */
    public static String formatTime(Context context, int hour, int minute) {
        if (DateFormat.is24HourFormat(context)) {
            return String.format(Locale.getDefault(), "%02d:%02d", hour, minute);
        } else {
            if (hour >= 12) {
                return String.format(Locale.getDefault(), "%d:%02d PM", hour != 12 ? hour - 12 : 12, minute);
            } else {
                return String.format(Locale.getDefault(), "%d:%02d AM", hour != 0 ? hour : 12, minute);
            }
        }
    }

    public static String formatDuration(Context context, int startHour, int startMinute, int endHour, int endMinute) {
        int totalDuration = minutesBetween(startHour, startMinute, endHour, endMinute);
        int[] duration = splitMinutes(totalDuration);
        if (duration[0] > 0) {
            if (duration[1] > 0) {
                // Example: 125 minutes gives "2 hr 05 min". Whole hours use the hour plural, and
                // under an hour uses only minutes, with zero giving "00".
                return String.format(Locale.getDefault(), "%d hr %02d min", duration[0], duration[1]);
            } else {
                return String.format(Locale.getDefault(), "%d %s", duration[0], context.getResources().getQuantityString(R.plurals.hour, duration[0]));
            }
        } else {
            return String.format(Locale.getDefault(), "%02d %s", duration[1], context.getResources().getQuantityString(R.plurals.minute, duration[1]));
        }
    }

    /**
     * calculate the total difference between the specified start and ends times in minutes.
     *
     * @param startHour   hour of the first time point
     * @param startMinute minute of the first time point
     * @param endHour     hour of the second time point
     * @param endMinute   minute of the second time point
     * @return elapsed minutes between the two time points.
     */
    public static int minutesBetween(int startHour, int startMinute, int endHour, int endMinute) {
        // an end hour before the start hour is taken to be on the following day
        if (endHour < startHour) {
            // Example: 22:30 to 01:15 gives 25:15 - 22:30 = 165 minutes. With equal hours and an
            // earlier end minute, the result is negative.
            endHour += 24;
        }
        return toMinutes(endHour, endMinute) - toMinutes(startHour, startMinute);
    }

    /**
     * split the input minutes into hours and minutes
     * given 615 minutes, return {10,15}
     */
    public static int[] splitMinutes(int minutes) {
        // wrap values outside a single day by 1440 minutes
        if (minutes < 0) {
            // A negative total from the same hour wraps here: -15 becomes 1425, which is {23, 45}.
            // Exactly 1440 wraps to {0, 0}, and only one wrap is applied.
            minutes += 1440;
        } else if (minutes >= 1440) {
            minutes -= 1440;
        }
        return new int[]{minutes / 60, minutes % 60};
    }

    public static int toMinutes(int hours, int minutes) {
        return hours * 60 + minutes;
    }
}
