package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

/** Hands out distinct request codes for PendingIntents. */
final class RequestCodes {
    private static int last = 100;

    static synchronized int next() {
        return ++last;
    }
}
