/*
 * Formats and parses compact UTC stamps shaped yyyyMMdd'T'HH:mm:ss, and turns epoch milliseconds
 * into a readable local time.
 */
package com.pelronor.hybird.module.xmpp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Message times: the jabber:x:delay stamp (XEP-0091, UTC) and the local time shown to the page.
 */
public class DateUtil {

    /**
     * A new formatter on each call, so no SimpleDateFormat, which is not thread-safe, is shared
     * between callers.
     */
    private static SimpleDateFormat stampFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String getNowStrDate() {
        return stampFormat().format(new Date());
    }

    public static Date strToDate(String stamp) throws ParseException {
        return stampFormat().parse(stamp);
    }

    public static String datetimeToString(long time) {
        // Uses the device's default time zone, unlike the UTC stamps.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }
}
