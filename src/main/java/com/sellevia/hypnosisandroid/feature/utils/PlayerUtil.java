package com.sellevia.hypnosisandroid.feature.utils;

import java.util.Locale;

public class PlayerUtil {

    /**
     * Formats a time in milliseconds as m:ss, or h:mm:ss past the hour
     */
    public static String milliSecondsToTimer(long milliseconds) {
        // For example, 3,725,000 ms gives 1:02:05, and 65,000 ms gives 1:05.
        int hours = (int) (milliseconds / (1000 * 60 * 60));
        int minutes = (int) (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);
        if (hours > 0) {
            return String.format(Locale.ENGLISH, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.ENGLISH, "%d:%02d", minutes, seconds);
    }

    /**
     * Progress (0 - 100) of the current position, both in milliseconds
     */
    public static int getProgressPercentage(long currentDuration, long totalDuration) {
        // Both values are cut to whole seconds. A total under 1000 ms gives a zero divisor: 0 for
        // a current of 0, otherwise Integer.MAX_VALUE.
        long currentSeconds = currentDuration / 1000;
        long totalSeconds = totalDuration / 1000;
        return (int) ((((double) currentSeconds) / totalSeconds) * 100);
    }

    /**
     * Position in milliseconds for a progress (0 - 100) of a duration in milliseconds
     */
    public static int progressToTimer(int progress, int totalDuration) {
        int totalSeconds = totalDuration / 1000;
        // For example, progress 50 of 125,500 ms gives 125 s, then 62 s, then 62,000 ms.
        int currentSeconds = (int) ((((double) progress) / 100) * totalSeconds);
        return currentSeconds * 1000;
    }

    /**
     * Seek bar progress (0 - 100) for a volume (0 - 1)
     */
    public static int getVolProgressSeekbar(float volume) {
        return Math.round(volume * 100);
    }

    /**
     * Progress (0 - 100) from which a fade out of fadeOutDuration seconds ends with a track of
     * totalDuration milliseconds
     */
    public static int getFadeOutStartingProgressPercentage(int fadeOutDuration, int totalDuration) {
        long totalSeconds = totalDuration / 1000;
        // For example, a 10 s fade on 200,000 ms gives 190 / 200, which is 95.
        return (int) ((((double) (totalSeconds - fadeOutDuration)) / totalSeconds) * 100);
    }
}
