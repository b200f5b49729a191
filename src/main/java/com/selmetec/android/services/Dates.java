/*
 * Formats dates using Android's locale-aware formats, which follow the user's 12/24-hour setting;
 * each call builds its formatter anew.
 */
package com.selmetec.android.services;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates and times in the user's locale and 12/24 hour setting.
 */
public class Dates {

    public static String dateString(Context context, Date date) {
        return DateFormat.getDateFormat(context).format(date);
    }

    public static String timeString(Context context, Date date) {
        return DateFormat.getTimeFormat(context).format(date);
    }

    public static String dateTimeString(Context context, Date date) {
        // Date and time joined by one space, each in the context's format.
        return dateString(context, date) + " " + timeString(context, date);
    }

    /** e.g. "Monday, 5 May 2025" as the locale writes it. */
    public static String dateWeekdayString(Context context, Date date) {
        // This one uses the default locale, not the context.
        Locale locale = Locale.getDefault();
        // getBestDateTimePattern puts the weekday, day, month and year fields into the locale's
        // order and punctuation.
        String pattern = DateFormat.getBestDateTimePattern(locale, "EEEEdMMMMyyyy");
        return new SimpleDateFormat(pattern, locale).format(date);
    }
}
