/*
 * Converts between Date and epoch-millisecond Long in both directions and passes null through
 * unchanged. For example, 1000L becomes a Date one second after the epoch, and back.
 */
package com.lorrinex.autothink.database;

import com.google.gson.Gson;

import java.util.Date;

public class DateConverter {

    private static Gson gson = new Gson();

    public static Date toDate(Long timestamp) {
        return timestamp == null ? null : new Date(timestamp);
    }

    public static Long toTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }
}
