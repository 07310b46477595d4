/*
 * Keeps an in-memory map of audio cache items keyed by source URI and runs the work around it:
 * downloads, deletions, and saving or loading the map to a named file. Most tracker methods
 * forward to the current map, which onCreate installs, a completed load replaces and onDestroy
 * drops. Downloads, saves and loads are handed to the FileDownloader, AudioCacheSaver and
 * AudioCacheLoader services through intents. Their results come back as broadcasts to three
 * receivers, which update the map and rebroadcast them as AudioCache actions. A load asked for
 * while a save is running waits in pendingFileName until that save ends.
 */
package com.alvifen.sihr;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Is itself a CacheStatusTracker, so bound clients can call the tracker methods on the service.
 * Each one forwards to cache. Once onDestroy has set cache to null, the getters return false,
 * NONE, an empty string or CacheItem.empty(), and the setters do nothing.
 */
public class AudioCacheService extends Service implements CacheStatusTracker {
    private Listener listener;
    /**
     * Name of the file the current map came from. It is set by a completed load, and onDestroy
     * uses it as the save target, so while it is empty the final save is skipped.
     */
    String loadedFileName = "";
    /**
     * A load asked for while a save is running; the saver receiver starts it once that save
     * succeeds, is cancelled or fails.
     */
    String pendingFileName = "";
    /**
     * Replaced in onCreate if null or the shared empty map, replaced wholesale by each completed
     * load, and set to null in onDestroy.
     */
    CacheStatusTracker cache = new AudioCacheMap();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Set when a save starts and cleared when its result arrives; loadCache checks it to decide
     * whether a load must wait.
     */
    private boolean saving;
    private boolean loading;
    /**
     * savingFileName and loadingFileName name the save and the load in progress, or are empty.
     * They drop duplicate requests and let the receivers ignore results for any other file.
     */
    private String savingFileName;
    private String loadingFileName;
    private final Handler handler = new Handler();

    @Override
    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public final boolean hasItem(String fromUri) {
        return cache != null && cache.hasItem(fromUri);
    }

    @Override
    public final void setItemProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setItemProgress(fromUri, progress);
        }
    }

    @Override
    public final void setItemStatusAt(String fromUri, int time, CacheItem.Status status) {
        if (cache != null) {
            cache.setItemStatusAt(fromUri, time, status);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final boolean isCached(String fromUri) {
        return cache != null && cache.isCached(fromUri);
    }

    @Override
    public final CacheItem.Status getStatus(String fromUri) {
        return cache != null ? cache.getStatus(fromUri) : CacheItem.Status.NONE;
    }

    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    @Override
    public final String getFilePath(String fromUri) {
        return cache != null ? cache.getFilePath(fromUri) : "";
    }

    @Override
    public final String getFileName(String fromUri) {
        return cache != null ? cache.getFileName(fromUri) : "";
    }

    @Override
    public final String getTempPath(String fromUri) {
        return cache != null ? cache.getTempPath(fromUri) : "";
    }

    @Override
    public final void setItemPath(String fromUri, String path) {
        if (cache != null) {
            cache.setItemPath(fromUri, path);
        }
    }

    @Override
    public final void setItemFlag(String fromUri, boolean completed) {
        if (cache != null) {
            cache.setItemFlag(fromUri, completed);
        }
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    /**
     * Returns true when the file is already on disk (after broadcasting ALREADY_IN_CACHE) or when
     * a download was handed to FileDownloader. Returns false for a missing URI, no map, or no
     * network. A true result does not mean the download succeeded; that outcome arrives later
     * through FileDownloaderReceiver.
     */
    public final boolean requestDownload(final String fromUri, boolean overwrite, final boolean autoplay) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // The download is skipped only when overwrite is false and the item is cached. Even then,
        // a cached entry whose file is gone from disk falls through and is downloaded again.
        if (overwrite || !cache.isCached(fromUri)) {
        } else {
            final String path = cache.getFilePath(fromUri);
            File file = new File(path);
            if (file.exists()) {
                // The status becomes READY and the broadcast carries the path and the autoplay
                // flag unchanged.
                cache.setStatus(fromUri, CacheItem.Status.READY);
                Intent intent = new Intent();
                intent.setAction("com.alvifen.sihr.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.alvifen.sihr.extra.FROM_URI", fromUri);
                intent.putExtra("com.alvifen.sihr.extra.TO_PATH", path);
                intent.putExtra("com.alvifen.sihr.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
                return true;
            }
        }
        // The network check comes after the on-disk check, so an item already on disk is served
        // even offline; when offline, the status is left untouched.
        if (!NetworkUtils.isAvailable()) {
            return false;
        }
        // QUEUED is set before the download service starts; FileDownloaderReceiver later moves it
        // to DOWNLOADING and then DOWNLOADED, CANCELLED or ERROR.
        cache.setStatus(fromUri, CacheItem.Status.QUEUED);
        String cacheDirectory = cache.getCacheDirectory();
        File dir = new File(cacheDirectory);
        // mkdirs creates the cache directory and any missing parents; its result is not checked,
        // and a directory that already exists is fine.
        dir.mkdirs();
        String tempPath = cache.getTempPath(fromUri);
        // The entry records the temporary path, while the FileDownloader intent gets the final
        // file path as TO_PATH.
        cache.setItemPath(fromUri, tempPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.alvifen.sihr.extra.FROM_URI", fromUri);
        intent.putExtra("com.alvifen.sihr.extra.TO_PATH", cache.getFilePath(fromUri));
        intent.putExtra("com.alvifen.sihr.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.alvifen.sihr.extra.AUTOPLAY", autoplay);
        intent.putExtra("com.alvifen.sihr.extra.OVERWRITE", overwrite);
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        intent.putStringArrayListExtra("com.alvifen.sihr.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        startService(intent);
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands back a binder holding this service, which is how bound clients reach setListener
        // and the tracker methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // The shared empty map must not be modified, so replace it with a fresh one
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Each status change the map reports is broadcast as STATUS_CHANGE and then passed to the
        // listener set through setListener, if any. The loader receiver attaches the same
        // forwarding to each newly loaded map.
        cache.setListener(new Listener() {
            @Override
            public void onStatusChanged(String fromUri, CacheItem.Status status) {
                broadcastStatusChange(fromUri, status);
                if (listener != null) {
                    listener.onStatusChanged(fromUri, status);
                }
            }
        });
        // Each receiver is created and registered only while its field is null, and onDestroy
        // unregisters it and clears the field, so registering and unregistering stay paired.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.alvifen.sihr.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.alvifen.sihr.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.alvifen.sihr.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.alvifen.sihr.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.alvifen.sihr.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.alvifen.sihr.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.alvifen.sihr.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, intentFilter);
                // Save and load state start out cleared, along with the receivers that report
                // their results.
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.alvifen.sihr.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.alvifen.sihr.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.alvifen.sihr.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, intentFilter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        // From Android 13 (TIRAMISU) registration takes an export flag; RECEIVER_NOT_EXPORTED
        // keeps broadcasts from other apps from reaching these receivers. Older versions use the
        // two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fileName, fromUri;
        boolean overwrite, autoplay;
        // The action picks the work; START only makes sure the service has been created and is
        // running.
        final String action = intent.getAction();
        if (action.equals("com.alvifen.sihr.AudioCache.action.START")) {
        } else if (action.equals("com.alvifen.sihr.AudioCache.action.SAVE_CACHE")) {
            fileName = intent.getStringExtra("com.alvifen.sihr.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // A missing or empty FILENAME extra falls back to the default cache file name, so
                // save and load requests without a name use the same file.
                fileName = "com.alvifen.sihr_cache.dat";
            }
            saveCache(fileName);
        } else if (action.equals("com.alvifen.sihr.AudioCache.action.LOAD_CACHE")) {
            fileName = intent.getStringExtra("com.alvifen.sihr.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.alvifen.sihr_cache.dat";
            }
            loadCache(fileName);
        } else if (action.equals("com.alvifen.sihr.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.alvifen.sihr.AudioCache.action.DOWNLOAD")) {
            fromUri = intent.getStringExtra("com.alvifen.sihr.extra.FROM_URI");
            overwrite = intent.getBooleanExtra("com.alvifen.sihr.extra.OVERWRITE", false);
            autoplay = intent.getBooleanExtra("com.alvifen.sihr.extra.AUTOPLAY", false);
            requestDownload(fromUri, overwrite, autoplay);
        } else if (action.equals("com.alvifen.sihr.AudioCache.action.DELETE")) {
            fromUri = intent.getStringExtra("com.alvifen.sihr.extra.FROM_URI");
            deleteItem(fromUri);
        }
        // START_NOT_STICKY means that if the process is killed, the system does not recreate the
        // service until another start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result can reach them after the map is dropped
        // below.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName here means the final save below cannot be skipped as a
            // duplicate of an earlier save still under way.
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // The map is saved to the file it was loaded from before cache is cleared, because
        // saveCache does nothing once cache is null. Nothing is saved if no load ever completed,
        // since loadedFileName is then empty.
        saveCache(loadedFileName);
        if (cache != null) {
            // The listener is removed so the map no longer calls back into this destroyed service.
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * STATUS_CHANGE carries the status as its enum constant name, and the source URI goes under
     * FILE rather than FROM_URI.
     */
    final void broadcastStatusChange(String fromUri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.alvifen.sihr.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvifen.sihr.extra.STATUS", status.name());
        intent.putExtra("com.alvifen.sihr.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    /**
     * Turns FileDownloader broadcasts into item status changes and AudioCache broadcasts. Results
     * with an empty URI, or for a URI the map has no entry for, are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fromUri, toPath, errorMessage;
            boolean autoplay;
            Intent myIntent;
            final String action = intent.getAction();
            // DOWNLOADING is tested in its own if rather than an else-if; since an intent has a
            // single action, at most one branch still runs.
            if ("com.alvifen.sihr.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.alvifen.sihr.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    toPath = intent.getStringExtra("com.alvifen.sihr.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    myIntent = new Intent();
                    myIntent.setAction("com.alvifen.sihr.AudioCache.broadcast.DOWNLOADING");
                    myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    myIntent.putExtra("com.alvifen.sihr.extra.FROM_URI", fromUri);
                    myIntent.putExtra("com.alvifen.sihr.extra.TO_PATH", toPath);
                    sendBroadcast(myIntent);
                }
            }
            if ("com.alvifen.sihr.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.alvifen.sihr.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    toPath = intent.getStringExtra("com.alvifen.sihr.extra.TO_PATH");
                    // The completed flag is set before the status, so by the time the status
                    // becomes DOWNLOADED the item is already flagged as completed.
                    cache.setItemFlag(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    // The autoplay flag from the downloader's broadcast is passed on in the
                    // DOWNLOADED broadcast, and defaults to false when absent.
                    autoplay = intent.getBooleanExtra("com.alvifen.sihr.extra.AUTOPLAY", false);
                    myIntent = new Intent();
                    myIntent.setAction("com.alvifen.sihr.AudioCache.broadcast.DOWNLOADED");
                    myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    myIntent.putExtra("com.alvifen.sihr.extra.FROM_URI", fromUri);
                    myIntent.putExtra("com.alvifen.sihr.extra.TO_PATH", toPath);
                    myIntent.putExtra("com.alvifen.sihr.extra.AUTOPLAY", autoplay);
                    sendBroadcast(myIntent);
                }
            } else if ("com.alvifen.sihr.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.alvifen.sihr.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    // Cancellation only updates the status; unlike the other outcomes, this branch
                    // sends no AudioCache broadcast.
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                }
            } else if ("com.alvifen.sihr.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.alvifen.sihr.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    errorMessage = intent.getStringExtra("com.alvifen.sihr.extra.ERROR_MESSAGE");
                    // Without a message, broadcastError sends the same ERROR action with an empty
                    // FILE extra; with one, the message and the URI go as the delete error's do.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastError(errorMessage, fromUri);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }
    /**
     * Sends ERROR with an empty FILE extra and no message. It is used for download errors without
     * a message, and for failed saves and loads, which carry no URI.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.alvifen.sihr.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvifen.sihr.extra.FILE", "");
        sendBroadcast(intent);
    }
    /**
     * An error with its message under ERROR_MESSAGE and the item's URI under FILE.
     */
    final void broadcastError(String errorMessage, String fromUri) {
        Intent intent = new Intent();
        intent.setAction("com.alvifen.sihr.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvifen.sihr.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.alvifen.sihr.extra.FILE", fromUri);
        sendBroadcast(intent);
    }
    /**
     * Removes the downloaded file of a cached item and returns its entry to READY with the
     * completed flag cleared; the entry stays in the map. Returns false for an empty URI, no map,
     * no network, or an item that is not cached. True means the deletion was done or started, or
     * there was no path to delete.
     */
    public final boolean deleteItem(final String fromUri) {
        if(cache == null || fromUri == null || fromUri.length() <= 0 || !NetworkUtils.isAvailable()) {
            return false;
        }

        if (cache.isCached(fromUri)) {
            String path = cache.getFilePath(fromUri);
            // An empty stored path means there is no file to remove; true is returned and the
            // entry is left unchanged.
            if (path == null || path.length() <= 0) {
                return true;
            }
            File file = new File(path);

            if (file.exists()) {
                // The deletion runs in DeleteTask, and the entry is updated only in its callback.
                // The callback captures fromUri and path.
                DeleteTask deleteTask = new DeleteTask(new DeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean deleted) {
                        Intent intent;
                        if (deleted) {
                            // cache is checked again because the callback may run after onDestroy
                            // has set it to null; the DELETED broadcast is still sent in that
                            // case.
                            if (cache != null) {
                                cache.setItemFlag(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.Status.READY);
                            }
                            intent = new Intent();
                            intent.setAction("com.alvifen.sihr.AudioCache.broadcast.DELETED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.alvifen.sihr.extra.FROM_URI", fromUri);
                            intent.putExtra("com.alvifen.sihr.extra.TO_PATH", path);
                            sendBroadcast(intent);
                        } else {
                            // A failed deletion leaves the flag and status as they were, and
                            // reports an ERROR whose message is built from the
                            // unable_to_delete_file string and the path.
                            broadcastError(getString(R.string.unable_to_delete_file, path), fromUri);
                        }
                    }
                });
                // The method returns true right after this call, before the deletion has finished.
                deleteTask.execute(path);
            } else {
                // With the file already gone, the entry is reset at once and no DELETED broadcast
                // is sent.
                cache.setItemFlag(fromUri, false);
                cache.setStatus(fromUri, CacheItem.Status.READY);
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Hands the map to AudioCacheSaver as a Parcelable extra, so what gets written is the map as
     * it stands at this call. A call naming the file already being saved is dropped. A different
     * file starts a second save and takes over savingFileName, so the receiver then ignores
     * results for the first.
     */
    final void saveCache(String fileName) {
        if (fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The cast relies on cache holding an AudioCacheMap, which is the only type this class
        // assigns to it.
        intent.putExtra("com.alvifen.sihr.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        intent.putExtra("com.alvifen.sihr.extra.FILENAME", fileName);
        // saving is set before startService, so a loadCache call that arrives in the meantime
        // waits in pendingFileName.
        saving = true;
        savingFileName = fileName;
        startService(intent);
    }

    /**
     * Each of the three outcomes ends the current save, rebroadcasts it as an AudioCache action,
     * and then starts any load that was waiting for it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fileName;
            Intent myIntent;
            final String action = intent.getAction();
            if("com.alvifen.sihr.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("com.alvifen.sihr.extra.FILENAME");
                // Only the result for the file in savingFileName counts; a result for another
                // file, such as one displaced by a later save, is ignored.
                if (fileName != null && fileName.equals(savingFileName)) {
                    myIntent = new Intent();
                    myIntent.setAction("com.alvifen.sihr.AudioCache.broadcast.SAVED");
                    myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    myIntent.putExtra("com.alvifen.sihr.extra.FILENAME", fileName);
                    sendBroadcast(myIntent);
                    // saving must be false before loadCache runs, or the pending load would be
                    // queued again instead of started.
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        // pendingFileName is cleared even if loadCache returned early, for example
                        // because that file was already loading, so a waiting load is tried only
                        // once.
                        pendingFileName = "";
                    }
                }
            } else if("com.alvifen.sihr.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.alvifen.sihr.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if("com.alvifen.sihr.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.alvifen.sihr.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }

    }

    /**
     * A second request for the file already loading is dropped. While a save runs, the load waits
     * in pendingFileName. Starting a load that was pending clears it, so the saver receiver does
     * not start it again.
     */
    final void loadCache(String fileName) {
        if (fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(loadingFileName)) {
            return;
        }
        if (saving) {
            pendingFileName = fileName;
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.alvifen.sihr.extra.FILENAME", fileName);
        // Load state is set before startService, so a repeat request for this file is dropped
        // until its result arrives.
        loading = true;
        loadingFileName = fileName;
        startService(intent);
        if (fileName.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * Finishes the current load. Only LOADED changes the map; cancel and error leave the current
     * map in use.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fileName;
            Intent myIntent;
            final String action = intent.getAction();
            if("com.alvifen.sihr.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.alvifen.sihr.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // Recording the file name here makes onDestroy save back to the file the map
                    // came from.
                    loadedFileName = fileName;
                    // The loaded map replaces the whole in-memory map, so entries and statuses
                    // held before the load are no longer reachable through this service.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.alvifen.sihr.extra.AUDIO_CACHE");
                    // A waiting request for this same file is dropped, since the map it would load
                    // is already in place.
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    // The loaded map is a different object from the one onCreate set up, so the
                    // forwarding listener is attached to it again.
                    cache.setListener(new Listener() {
                        @Override
                        public void onStatusChanged(String fromUri, CacheItem.Status status) {
                            broadcastStatusChange(fromUri, status);
                            if (listener != null) {
                                listener.onStatusChanged(fromUri, status);
                            }
                        }
                    });
                    myIntent = new Intent();
                    myIntent.setAction("com.alvifen.sihr.AudioCache.broadcast.LOADED");
                    myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    myIntent.putExtra("com.alvifen.sihr.extra.FILENAME", fileName);
                    sendBroadcast(myIntent);
                    loading = false;
                    loadingFileName = "";
                }
            } else if("com.alvifen.sihr.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.alvifen.sihr.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if("com.alvifen.sihr.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.alvifen.sihr.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }

    }

    /**
     * CANCELLED names the file under FILENAME. It is sent for both cancelled saves and cancelled
     * loads, so the action alone does not tell which one ended.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.alvifen.sihr.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvifen.sihr.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }
}
