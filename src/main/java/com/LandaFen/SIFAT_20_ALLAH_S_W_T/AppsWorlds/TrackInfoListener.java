/*
 * Receives the outcome of a track-info fetch: metadata, cancellation or failure.
 */
package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

public interface TrackInfoListener {
    void onGotTrackInfo(TrackMetadata metadata);

    void onTrackInfoCanceled();

    void onTrackInfoError();
}
