package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

/** One entry of the audio cache: where the file of a URI lies and how far it got. */
public class CacheItem {
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    boolean keep;
    CacheState status = CacheState.NONE;
    String fileName = "";
    int fileLength;

    static CacheItem empty() {
        return new CacheItem();
    }
}
