/*
 * Fetches a remote media file's title tag by URL and wraps it as track metadata, giving the empty
 * metadata when the tag is absent.
 */
package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads a remote file's title tag; a file without one gives the empty metadata. */
final class RemoteTrackInfoTask extends TrackInfoTask<String> {
    RemoteTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override TrackMetadata fetch(String url) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            return title == null ? TrackMetadata.empty() : new TrackMetadata(title);
        } finally {
            // Released in finally, so a failing setDataSource still frees the retriever.
            retriever.release();
        }
    }
}
