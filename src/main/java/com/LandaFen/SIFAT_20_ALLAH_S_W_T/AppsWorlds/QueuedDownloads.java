package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

/** Whether downloads left queued by an earlier run are started again. */
final class QueuedDownloads {
    static boolean shouldResume() {
        return true;
    }
}
