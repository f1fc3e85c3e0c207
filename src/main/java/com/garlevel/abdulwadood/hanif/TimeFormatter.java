package com.garlevel.abdulwadood.hanif;

import java.util.Locale;

/** Player times (ms) as m:ss; unknown (negative) times show as 0:00. */
public class TimeFormatter {

    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
