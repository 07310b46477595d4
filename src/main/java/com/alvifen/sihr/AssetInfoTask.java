package com.alvifen.sihr;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags (title, artist, album, year) of a bundled asset from its AssetFileDescriptor,
 * which it closes when done. The listener gets null when there are none or they can't be read.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, AudioItem> {
    private final TrackInfoTask.Listener listener;

    public AssetInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params != null && params.length > 0 ? params[0] : null;
        if (fd == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return isCancelled() ? null : readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(AudioItem tags) {
        if (!isCancelled() && listener != null) {
            listener.onInfoLoaded(tags);
        }
    }
}
