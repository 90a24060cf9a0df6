/*
 * Static helpers that turn Dates into display strings and read server timestamps. They cover
 * relative "time ago" text built from string resources, fixed patterns in the device time zone,
 * and ISO timestamps with milliseconds and a Z suffix in UTC. getTimeAgo picks a unit from the
 * elapsed seconds and leaves the wording to formatRelativeTime. Each formatter builds its own
 * SimpleDateFormat per call.
 */
package com.lorrinex.autothink.util;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorrinex.autothink.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

    /**
     * Turns the time since date into text. Under a minute it uses seconds, and a date that is now
     * or in the future (0 or negative seconds) gives few_seconds_ago. Under an hour it uses
     * minutes, under a day hours, up to seven days days, and older dates become an absolute
     * dd/MMM/yyyy date. E.g. 7,200 seconds is under 86,400, so Hours gives 2 plus hours_ago. A
     * null date or any exception gives null.
     */
    public static String getTimeAgo(Date date, Context context) {
        try {
            if (date != null) {
                String relativeDate;
                // Integer division truncates, so 59,900 milliseconds counts as 59 seconds.
                long seconds = (new Date().getTime() - date.getTime()) / 1000;
                if (seconds < 60) {
                    if (seconds > 0) {
                        relativeDate = formatRelativeTime(seconds, "Seconds", context);
                    } else {
                        relativeDate = context.getResources().getString(R.string.few_seconds_ago);
                    }
                } else if (seconds < 60 * 60) {
                    relativeDate = formatRelativeTime(seconds, "Minutes", context);
                } else if (seconds < 24 * 60 * 60) {
                    relativeDate = formatRelativeTime(seconds, "Hours", context);
                } else if (seconds <= 60 * 60 * 24 * 7) {
                    // The seven-day bound is inclusive: exactly 604,800 seconds still reads as 7
                    // days.
                    relativeDate = formatRelativeTime(seconds, "Days", context);
                } else {
                    @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MMM/yyyy");
                    relativeDate = simpleDateFormat.format(date);
                }
                return relativeDate;
            }
        } catch (Exception e) {
            e.getMessage();
        }
        return null;
    }

    /**
     * Formats a calendar date as yyyy-MM-dd in the device time zone; date must be non-null.
     */
    public static String formatDate(Date date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        return simpleDateFormat.format(date);
    }

    /**
     * Formats in UTC with a literal Z, the same pattern parseUtcToLocal reads. Null input or a
     * formatting exception gives null.
     */
    @Nullable
    public static String formatUtcTimestamp(Date date) {
        String result = null;
        if (date != null) {
            try {
                SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                outputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                result = outputFormat.format(date);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return result;

    }

    /**
     * Gives the abbreviated month, day, year, 12-hour time and AM/PM marker in the device zone. A
     * null date gives an empty string rather than null.
     */
    @SuppressLint("SimpleDateFormat")
    public static String formatDateTime(Date utcDate) {
        String converted = "";
        if (utcDate != null) {
            DateFormat targetFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
            targetFormat.setTimeZone(TimeZone.getDefault());
            converted = targetFormat.format(utcDate);
        }
        return converted;
    }

    /**
     * Divides the interval by the unit's length in seconds. It uses the singular resource when the
     * quotient is exactly 1; otherwise it puts the number before the plural resource. E.g. 90
     * seconds as Minutes gives 90 / 60 = 1 and minute_ago, while 150 gives 2 and "2 " plus
     * minutes_ago. requiredUnit must be one of the four case labels, which are the only units
     * getTimeAgo passes.
     */
    private static String formatRelativeTime(long timeIntervalInSeconds, @NonNull String requiredUnit, Context context) {
        int timeValueInSeconds = 0, singularResId = 0, pluralResId = 0;
        int value;
        switch (requiredUnit) {
            case "Seconds":
                timeValueInSeconds = 1;
                singularResId = R.string.second_ago;
                pluralResId = R.string.seconds_ago;
                break;

            case "Minutes":
                timeValueInSeconds = 60;
                singularResId = R.string.minute_ago;
                pluralResId = R.string.minutes_ago;
                break;

            case "Hours":
                timeValueInSeconds = 60 * 60;
                singularResId = R.string.hour_ago;
                pluralResId = R.string.hours_ago;
                break;

            case "Days":
                timeValueInSeconds = 60 * 60 * 24;
                singularResId = R.string.day_ago;
                pluralResId = R.string.days_ago;
                break;
        }
        value = (int) (timeIntervalInSeconds / timeValueInSeconds);
        return (value == 1) ? context.getResources().getString(singularResId) : value + " " + context.getResources().getString(pluralResId);
    }

    /**
     * Day, abbreviated month and four-digit year in the device zone; a null date gives an empty
     * string.
     */
    @SuppressLint("SimpleDateFormat")
    public static String formatDayMonthYear(Date utcDate) {
        String converted = "";
        if (utcDate != null) {
            SimpleDateFormat targetFormat = new SimpleDateFormat("dd MMM yyyy");
            targetFormat.setTimeZone(TimeZone.getDefault());
            converted = targetFormat.format(utcDate);
        }
        return converted;
    }

    /**
     * Reads a UTC ISO timestamp with milliseconds and a Z suffix and formats it in the device time
     * zone; null or unparsable input gives null.
     */
    public static String parseUtcToLocal(String utcDateTime) {
        Date utcDate = null;
        String converted = null;
        if (utcDateTime != null) {

            DateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                utcDate = utcFormat.parse(utcDateTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // This pattern has two spaces between the year and the hour, unlike formatDateTime.
            @SuppressLint("SimpleDateFormat") DateFormat targetFormat = new SimpleDateFormat("MMM dd, yyyy  hh:mm a");
            targetFormat.setTimeZone(TimeZone.getDefault());
            converted = utcDate == null ? null : targetFormat.format(utcDate);
        }
        return converted;
    }
}
