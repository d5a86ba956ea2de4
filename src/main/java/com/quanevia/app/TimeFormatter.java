/*
 * Integer division drops the leftover milliseconds: 61999 ms is 61 seconds, shown as "1:01".
 */
package com.quanevia.app;

import java.util.Locale;

/**
 * Formats a position or duration in milliseconds as "m:ss" (minutes are not capped at 59).
 */
public class TimeFormatter {

    public static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
