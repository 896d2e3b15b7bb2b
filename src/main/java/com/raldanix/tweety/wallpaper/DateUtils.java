/*
 * Formats the current time and parses stored or feed date text by trying each pattern in FORMATS
 * in turn.
 */
package com.raldanix.tweety.wallpaper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as now() writes them and as RSS pubDates give them.
 */
public final class DateUtils {
    private static final String[] FORMATS = {"yyyy-MM-dd HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm:ss Z"};

    public static String now() {
        // Locale.US keeps day and month names English whatever the device locale, and a new
        // formatter on each call means no SimpleDateFormat, which is not thread-safe, is shared.
        return new SimpleDateFormat(FORMATS[0], Locale.US).format(new Date());
    }

    /**
     * Returns null when no format reads the text.
     */
    public static Date parse(String text) {
        for (String format : FORMATS) {
            try {
                // The first format is tried first, so text from now() reads back; an RSS pubDate
                // fails it and falls to the second.
                return new SimpleDateFormat(format, Locale.US).parse(text);
            } catch (ParseException e) { /*try the next format*/ }
        }
        return null;
    }

    public static String getRelativeTime(Date date, Date now) {
        // Minutes are the smallest unit the span is expressed in.
        return android.text.format.DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
