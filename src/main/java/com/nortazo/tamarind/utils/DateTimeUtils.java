/*
 * Formats instants as text and computes calendar boundaries. The current day, week, month and year
 * keys are formatted in the UTC_7 zone, while the start-of functions use the device's default zone
 * through Calendar, so the two can disagree near midnight when those zones differ.
 */
package com.nortazo.tamarind.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class DateTimeUtils {
    public static final String UTC_0 = "UTC0";
    /**
     * Holds a region zone ID, not an offset string; TimeZone resolves it to that region's rules.
     */
    public static final String UTC_7 = "Asia/Jakarta";

    public static String formatTime(long timeFrom, String format) {
        // Uses the device's default time zone and locale; a new formatter is built on each call,
        // so no SimpleDateFormat instance is shared between threads.
        SimpleDateFormat fmt = new SimpleDateFormat(format);
        String result = fmt.format(new Date(timeFrom));
        return result;
    }

    public static String formatTimeWithDefaultTimeZone(long timeFrom, String format) {
        SimpleDateFormat fmt = new SimpleDateFormat(format);
        fmt.setTimeZone(TimeZone.getTimeZone(UTC_7));
        String result = fmt.format(new Date(timeFrom));
        return result;
    }

    public static String formatTimeWithTimeZone(long timeFrom, String format, TimeZone timeZone) {
        SimpleDateFormat fmt = new SimpleDateFormat(format);
        fmt.setTimeZone(timeZone);
        String result = fmt.format(new Date(timeFrom));
        return result;
    }

    public static long getNowTime() {
        return System.currentTimeMillis();
    }

    public static String currentDay() {
        long nowTime = getNowTime();
        // Year, month and day digits with no separators.
        String letDay = formatTimeWithDefaultTimeZone(nowTime, "yyyyMMdd");
        return letDay;
    }

    public static String currentWeek() {
        long nowTime = getNowTime();
        // Week of year only, without the year, so the same value recurs every year.
        String letDay = formatTimeWithDefaultTimeZone(nowTime, "ww");
        return letDay;
    }

    public static String currentMonth() {
        long nowTime = getNowTime();
        String letDay = formatTimeWithDefaultTimeZone(nowTime, "yyyyMM");
        return letDay;
    }

    public static String currentYear() {
        long nowTime = getNowTime();
        String letDay = formatTimeWithDefaultTimeZone(nowTime, "yyyy");
        return letDay;
    }

    public static long getStartOfDay() {
        Calendar calendar = Calendar.getInstance();
        // Clearing minute, second and millisecond and setting hour 0 gives local midnight today in
        // the default zone.
        calendar.clear(Calendar.MILLISECOND);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MINUTE);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        return calendar.getTimeInMillis();
    }

    public static long getStartOfNextDay() {
        // Adds a fixed 24 hours to the start of today, not a calendar day.
        final long day = 24 * 60 * 60 * 1000L;
        long currentDay = getStartOfDay();
        return currentDay + day;
    }

    public static long getStartOfWeek() {
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.clear(Calendar.MILLISECOND);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MINUTE);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        // With Monday set as the first day, setting DAY_OF_WEEK to it moves the date to the Monday
        // of the week Calendar places it in.
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        return calendar.getTimeInMillis();
    }

    public static long getStartOfNextWeek() {
        final long week = 7 * 24 * 60 * 60 * 1000L;
        long currentWeek = getStartOfWeek();
        return currentWeek + week;
    }

    public static long getStartOfNextMonth() {
        Calendar calendar = Calendar.getInstance();
        // The month is read before other fields change; December plus one becomes month 12, which
        // the lenient Calendar rolls into January of the next year.
        int iMonth = calendar.get(Calendar.MONTH);
        calendar.clear(Calendar.MILLISECOND);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MINUTE);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, iMonth + 1);
        return calendar.getTimeInMillis();
    }

    public static long getStartOfNextYear() {
        Calendar calendar = Calendar.getInstance();
        int iYear = calendar.get(Calendar.YEAR);
        calendar.clear(Calendar.MILLISECOND);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MINUTE);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, 0);
        // Gives the first instant of the following year in the default zone.
        calendar.set(Calendar.YEAR, iYear + 1);
        return calendar.getTimeInMillis();
    }

}
