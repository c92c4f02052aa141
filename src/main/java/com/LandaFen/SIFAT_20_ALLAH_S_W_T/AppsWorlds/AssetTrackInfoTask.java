/*
 * Extracts an asset's title tag with MediaMetadataRetriever for the shared track-info task.
 */
package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads an asset's title tag; a file without one gives the empty metadata. */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    AssetTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override TrackMetadata fetch(AssetFileDescriptor fd) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length pick the asset's bytes out of the packed file it lives in.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            return title == null ? TrackMetadata.empty() : new TrackMetadata(title);
        } finally {
            retriever.release();
            fd.close();
        }
    }
}
