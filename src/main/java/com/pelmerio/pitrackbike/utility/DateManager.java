package com.pelmerio.pitrackbike.utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats and parses dates with one shared format, which setFormat changes for every later call.
 */
public class DateManager {

    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    public static synchronized void setFormat(String format) {
        dateFormat = new SimpleDateFormat(format, Locale.getDefault());
    }

    public static synchronized String dateToString(Date date) {
        return dateFormat.format(date);
    }

    /**
     * Returns null where the text does not match the current format.
     */
    public static synchronized Date stringToDate(String text) {
        try {
            return dateFormat.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
