package com.zenleto.songs.beehits;

import java.util.Locale;

final class TimeUtils {
    private TimeUtils() {
    }

    /**
     * Formats milliseconds as m:ss, or h:mm:ss from one hour on.
     */
    static String formatTime(final int millis) {
        // Integer division drops partial seconds: 59999 ms gives "0:59" and 3723000 ms gives
        // "1:02:03". Locale.US keeps the digits ASCII.
        final int seconds = millis / 1000;
        final int hours = seconds / 3600;
        return (hours > 0) ?
                String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60) :
                String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
