/*
 * Fetches a live stream server's status page and turns its comma-separated line into a
 * TrackMetadata. It runs as the background step of TrackInfoTask, so any exception thrown here
 * reaches the listener as an error.
 */
package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status line from its server's /7.html page:
 * current listeners, status, peak, max, unique listeners, bitrate, stream title.
 */
final class StreamInfoTask extends TrackInfoTask<String> {
    StreamInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override TrackMetadata fetch(String streamUrl) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        String body;
        try (InputStream in = connection.getInputStream()) {
            body = new String(FileUtils.readBytes(in, 0), "UTF-8");
        }
        body = body.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps any commas in the title inside the last field. For example,
        // "3,1,9,100,5,128,Song Title" gives six numbers and "Song Title". Fewer fields, or a
        // field that is not a number, throws.
        String[] fields = body.split(",", 7);
        TrackMetadata metadata = new TrackMetadata(fields[6]);
        metadata.currentListeners = Integer.parseInt(fields[0].trim());
        metadata.serverStatus = Integer.parseInt(fields[1].trim());
        metadata.peakListeners = Integer.parseInt(fields[2].trim());
        metadata.maxListeners = Integer.parseInt(fields[3].trim());
        metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
        metadata.bitrate = Integer.parseInt(fields[5].trim());
        return metadata;
    }
}
