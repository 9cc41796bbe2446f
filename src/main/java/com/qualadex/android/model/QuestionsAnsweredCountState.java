package com.qualadex.android.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * How many questions the active user answered per day, keyed by the day as yyyyMMdd.
 */
public class QuestionsAnsweredCountState extends BaseAsset {

    public static String getFormattedDate(long timestampMillis) {
        // Uses the device time zone; Locale.US keeps the digits ASCII. A new formatter is made on
        // each call because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(timestampMillis));
    }
}
