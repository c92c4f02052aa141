package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

/** Receives events of the audio cache. */
public interface CacheEventListener {
    interface CacheStatusListener {
        void onStatusChanged(String fileName, CacheItem.CacheState state);
    }
}
