package com.alvifen.sihr;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags (title, artist, album, year) of a remote file from its address. The listener
 * gets null when there are none or they can't be read.
 */
public class RemoteInfoTask extends TrackInfoTask<String, AudioItem> {
    private final TrackInfoTask.Listener listener;

    public RemoteInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(String... params) {
        String uri = params != null && params.length > 0 ? params[0] : null;
        if (uri == null || uri.trim().length() == 0) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uri.trim(), new HashMap<String, String>());
            return isCancelled() ? null : readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(AudioItem tags) {
        if (!isCancelled() && listener != null) {
            listener.onInfoLoaded(tags);
        }
    }
}
