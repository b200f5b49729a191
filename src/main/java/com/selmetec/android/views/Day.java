package com.selmetec.android.views;

/**
 * A day of ExtendedCalendarView; the month is 0-based, as in Calendar.MONTH.
 */
public class Day {

    private final int day;
    private final int month;
    private final int year;

    public Day(int day, int month, int year) {
        this.day = day;
        this.month = month;
        this.year = year;
    }

    public int getDay() {
        return day;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }
}
