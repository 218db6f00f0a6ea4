package com.ralmeto.sdk.trainer;

import java.util.Locale;

/**
 * Formats alert times for the table, in the default time zone.
 */
public class DateParser {

    /**
     * Day, month, hour and minute, e.g. "07/03 14:05" for 7 March at 14:05.
     */
    public static String format(CalendarHelper calendar) {
        return String.format(Locale.US, "%02d/%02d %02d:%02d", calendar.getDayOfMonth(), calendar.getMonth() + 1,
                calendar.getHourOfDay(), calendar.getMinute());
    }

    public static String formatTime(long timeMillis) {
        return format(new CalendarHelper(timeMillis));
    }
}
