/*
 * Holds a track's non-null title and its SHOUTcast figures, which stay 0 unless a parser sets
 * them; the empty instance is a shared singleton.
 */
package com.mivorio.dev230101.app279713;

/**
 * What a metadata task found for a track: the title that the stream or file carries and, for a
 * live SHOUTcast stream, its server's figures. {@link #empty()} stands for "nothing found" and is
 * recognised by reference.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    private final String streamTitle;
    int streamStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    TrackMetadata(String streamTitle) {
        // A null title is stored as an empty string, so getStreamTitle never returns null.
        this.streamTitle = (streamTitle != null) ? streamTitle : "";
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
