package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

/** Track info: the stream title and, for a live stream, its server's figures. */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    private final String streamTitle;
    int serverStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    TrackMetadata(String streamTitle) {
        this.streamTitle = streamTitle == null ? "" : streamTitle;
    }

    static TrackMetadata empty() {
        return EMPTY;
    }

    String getStreamTitle() {
        return streamTitle;
    }
}
