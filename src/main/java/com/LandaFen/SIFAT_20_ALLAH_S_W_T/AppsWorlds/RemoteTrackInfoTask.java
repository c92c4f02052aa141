package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads a remote file's title tag. */
final class RemoteTrackInfoTask extends TrackInfoTask<String> {
    RemoteTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override TrackMetadata fetch(String url) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            return new TrackMetadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } finally {
            retriever.release();
        }
    }
}
