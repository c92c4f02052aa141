/*
 * Runs a subclass's fetch on AsyncTask's background thread and reports on the main thread. A null
 * result or any exception becomes onTrackInfoError, and cancellation becomes onTrackInfoCanceled
 * instead of onPostExecute.
 */
package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

import android.os.AsyncTask;

/** Fetches track info in the background and hands it to the listener. */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> implements TrackInfoLoader {
    private final TrackInfoListener listener;

    TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    abstract TrackMetadata fetch(P source) throws Exception;

    @SafeVarargs
    @Override protected final TrackMetadata doInBackground(P... sources) {
        try {
            // Only the first execute argument is read; calling execute with none throws inside the
            // try and ends as an error.
            return fetch(sources[0]);
        } catch (Exception e) {
            return null;
        }
    }

    @Override protected final void onPostExecute(TrackMetadata metadata) {
        if (metadata == null)
            listener.onTrackInfoError();
        else
            listener.onGotTrackInfo(metadata);
    }

    @Override protected final void onCancelled() {
        listener.onTrackInfoCanceled();
    }
}
