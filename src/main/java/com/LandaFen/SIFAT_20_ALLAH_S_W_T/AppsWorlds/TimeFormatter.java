package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

final class TimeFormatter {
    /** Formats milliseconds as m:ss, or h:mm:ss from one hour on. */
    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format("%d:%02d", minutes, seconds % 60);
    }
}
