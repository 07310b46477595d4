package com.alvifen.sihr;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map that AudioCacheSaver wrote to FILENAME in the app's files. Broadcasts
 * LOADED with the map as AUDIO_CACHE (a new empty map when the file does not exist yet),
 * CANCELLED (when the service is stopped before the load completes) or ERROR for a file that
 * can't be read, each with FILENAME, to this app only.
 */
public class AudioCacheLoader extends IntentService {
    public static final String LOADED = "com.alvifen.sihr.AudioCacheLoader.broadcast.LOADED";
    public static final String CANCELLED = "com.alvifen.sihr.AudioCacheLoader.broadcast.CANCELLED";
    public static final String ERROR = "com.alvifen.sihr.AudioCacheLoader.broadcast.ERROR";
    public static final String AUDIO_CACHE = "com.alvifen.sihr.extra.AUDIO_CACHE";
    public static final String FILENAME = "com.alvifen.sihr.extra.FILENAME";

    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(FILENAME);
        if (fileName == null || fileName.length() == 0) {
            broadcast(ERROR, fileName, null);
            return;
        }
        try {
            AudioCacheMap cache;
            File file = getFileStreamPath(fileName);
            if (!file.exists()) {
                cache = new AudioCacheMap();
            } else {
                DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
                try {
                    cache = AudioCacheMap.read(in);
                } finally {
                    in.close();
                }
            }
            if (cancelled) {
                broadcast(CANCELLED, fileName, null);
                return;
            }
            broadcast(LOADED, fileName, cache);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            broadcast(ERROR, fileName, null);
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    private void broadcast(String action, String fileName, AudioCacheMap cache) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra(FILENAME, fileName);
        if (cache != null) {
            intent.putExtra(AUDIO_CACHE, cache);
        }
        sendBroadcast(intent);
    }
}
