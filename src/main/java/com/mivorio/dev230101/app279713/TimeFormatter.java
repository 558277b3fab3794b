/*
 * Static helper that does not wrap minutes into hours, so 3,600,000 ms prints as "60:00".
 */
package com.mivorio.dev230101.app279713;

/**
 * Formats a playback position in milliseconds as minutes and seconds, for example 75,000 as
 * "1:15". A negative position reads as 0:00.
 */
final class TimeFormatter {
    private TimeFormatter() {}

    static String format(int milliseconds) {
        int seconds = Math.max(milliseconds, 0) / 1000;
        // Locale.US keeps ASCII digits whatever the device locale.
        return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
