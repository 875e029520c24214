/*
 * Turns milliseconds into clock text, dropping the leftover milliseconds and adding an hours field
 * only from one hour up.
 */
package com.miritix.dollyparton;

import java.util.Locale;

/**
 * Formats a player position or duration.
 */
public class TimeFormatter
{
    // 95000 gives "1:35"; 3725000 gives "1:02:05".
    public static String format(final int ms)
    {
        final int seconds = ms / 1000;
        final int hours = seconds / 3600;
        if (hours > 0)
        {
            // seconds / 60 % 60 keeps only the minutes within the current hour.
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
