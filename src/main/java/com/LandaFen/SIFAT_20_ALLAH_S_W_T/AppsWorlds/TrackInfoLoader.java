package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

/** A running fetch of track info that can be cancelled. */
public interface TrackInfoLoader {
    boolean cancel(boolean mayInterruptIfRunning);
}
