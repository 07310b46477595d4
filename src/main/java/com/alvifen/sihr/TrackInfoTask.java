package com.alvifen.sihr;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the background lookups behind the track info dialog. The activity holds the running
 * one in a single field and stops it with cancel(true).
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Receives the tags read from a track, or null when it has none or they could not be read.
     * Called on the main thread, and not at all once the task is cancelled.
     */
    public interface Listener {
        void onInfoLoaded(AudioItem tags);
    }

    /**
     * Reads title, artist, album and year from a retriever whose data source is set. Returns an
     * item holding them (a missing tag is ""), or null when none of them is there.
     */
    static AudioItem readTags(MediaMetadataRetriever retriever) {
        String title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (title.length() == 0 && artist.length() == 0 && album.length() == 0 && year.length() == 0) {
            return null;
        }
        AudioItem tags = new AudioItem();
        tags.title = title;
        tags.artist = artist;
        tags.album = album;
        tags.year = year;
        return tags;
    }

    /** Releases a retriever, ignoring any failure to do so. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Nothing more can be done with it.
        }
    }

    /** One tag's text, trimmed; "" when the tag is missing. */
    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value.trim() : "";
    }
}
