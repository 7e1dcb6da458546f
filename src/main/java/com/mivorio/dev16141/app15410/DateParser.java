package com.mivorio.dev16141.app15410;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads feed dates and writes the stored form, UTC "yyyy-MM-dd HH:mm:ss", which sorts as text.
 */
final class DateParser {
    private static final String STORED = "yyyy-MM-dd HH:mm:ss";
    private static final String[] PATTERNS = {
            STORED, "EEE, d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm:ss z", "yyyy-MM-dd'T'HH:mm:ssXXX"};

    static String currentDateString() {
        return format(new Date());
    }

    static String format(Date date) {
        return formatter(STORED).format(date);
    }

    /**
     * The date in the stored form, an RFC 822 feed date or an ISO 8601 date; null for anything else.
     */
    static Date parse(String text) {
        for (String pattern : PATTERNS) {
            try {
                return formatter(pattern).parse(text.trim());
            } catch (ParseException e) {
                // Try the next form.
            }
        }
        return null;
    }

    /**
     * How long before now the date was, e.g. "5 minutes ago".
     */
    static String formatRelative(Date published, Date now) {
        return DateUtils.getRelativeTimeSpanString(published.getTime(), now.getTime(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }

    private static SimpleDateFormat formatter(String pattern) {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter;
    }
}
