/*
 * Saves the audio cache in the background. IntentService hands each start intent in turn to
 * onHandleIntent on its worker thread. That method checks the extras, writes the map with
 * AudioCacheMap.write to FILENAME plus ".tmp", swaps that file in for the saved one and reports
 * the outcome through broadcast. onDestroy, on the main thread, sets the shared cancelled flag.
 */
package com.alvifen.sihr;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to FILENAME in the app's files, through a temporary file that is
 * renamed once written, so a failed save leaves the last saved cache in place. Broadcasts SAVED,
 * CANCELLED (when the service is stopped before the save completes) or ERROR, each with
 * FILENAME, to this app only.
 */
public class AudioCacheSaver extends IntentService {
    public static final String SAVED = "com.alvifen.sihr.AudioCacheSaver.broadcast.SAVED";
    public static final String CANCELLED = "com.alvifen.sihr.AudioCacheSaver.broadcast.CANCELLED";
    public static final String ERROR = "com.alvifen.sihr.AudioCacheSaver.broadcast.ERROR";
    public static final String AUDIO_CACHE = "com.alvifen.sihr.extra.AUDIO_CACHE";
    public static final String FILENAME = "com.alvifen.sihr.extra.FILENAME";

    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(AUDIO_CACHE);
        if (fileName == null || fileName.length() == 0 || cache == null) {
            broadcast(ERROR, fileName);
            return;
        }
        String tempName = fileName + ".tmp";
        try {
            // MODE_PRIVATE truncates any temporary file that an earlier interrupted save left
            // behind.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(tempName, Context.MODE_PRIVATE)));
            try {
                cache.write(out);
            } finally {
                // Closing flushes the buffered stream, so the whole map is on disk before the
                // rename below.
                out.close();
            }
            // The flag is read only after the write has finished, so a stop during the write still
            // lets it complete before the temporary file is dropped.
            if (cancelled) {
                deleteFile(tempName);
                broadcast(CANCELLED, fileName);
                return;
            }
            File file = getFileStreamPath(fileName);
            File tempFile = getFileStreamPath(tempName);
            // This reads as (exists && !delete) || !renameTo. The old file is deleted first
            // because renameTo may refuse to replace an existing file.
            if (file.exists() && !file.delete() || !tempFile.renameTo(file)) {
                throw new IOException("Unable to rename " + tempFile + " to " + file);
            }
            broadcast(SAVED, fileName);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Removes a partly written temporary file; does nothing when none was created.
            deleteFile(tempName);
            broadcast(ERROR, fileName);
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    private void broadcast(String action, String fileName) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra(FILENAME, fileName);
        sendBroadcast(intent);
    }
}
