package com.melrolio.HCSBBibleFreeApp;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Text for playback times and download sizes.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on. Negative values count as 0.
     */
    public static String formatTime(int milliseconds) {
        long totalSeconds = Math.max(0, milliseconds) / 1000L;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds / 60) % 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * A duration in seconds (as a feed gives it), in the same format as formatTime.
     */
    public static String formatDuration(int seconds) {
        return formatTime((int) Math.min(Integer.MAX_VALUE, Math.max(0, seconds) * 1000L));
    }

    /**
     * Fills the format's two %s with the received and total sizes ("1.2 MB").
     */
    public static String formatDownloadProgress(Context context, long received, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, received), Formatter.formatShortFileSize(context, total));
    }

    /**
     * Fills the format's %s with the received size, when the total is unknown.
     */
    public static String formatDownloadProgress(Context context, long received, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, received));
    }

    /**
     * Bytes in ProgressBar units (KiB), so that file sizes fit in an int.
     */
    public static int toProgressUnits(long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, bytes) / 1024);
    }
}
