/*
 * Drives AudioCacheService the way a client does: intents with actions under the AudioCache prefix
 * go in through startService, and the test waits for the matching broadcasts on the application. A
 * receiver registered in setUp records each broadcast's action in seen and the whole intent in
 * received, so tests can check order and read the extras of the newest one. A local TestServer
 * serves the tracks. Host.pump hands started intents to the single live service instance, and
 * waitFor polls until the broadcast arrives. Tests cover download, refusal of HTML, cancel,
 * delete, saving and loading the cache file, and the binding made by the running activity.
 */
package com.alvifen.sihr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio cache: downloads through AudioCacheService and FileDownloader, delete, save and load, activity binding. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Actions are built as CACHE + "action." + name and replies as CACHE + "broadcast." + name.
     */
    private static final String CACHE = "com.alvifen.sihr.AudioCache.";
    /**
     * An address on the local TestServer; a download of it is expected to be the same size as
     * evening.mp3.
     */
    private static final String REMOTE = "http://127.0.0.1:8765/remote.mp3";
    /**
     * The extra that names the item's address, read both by the cache service and by
     * FileDownloader.
     */
    private static final String FROM_URI = "com.alvifen.sihr.extra.FROM_URI";

    private final Host host = new Host();
    private TestServer server;
    /** Actions of the broadcasts seen on the application, in order. */
    private final List<String> seen = new ArrayList<>();
    /**
     * Full intents in arrival order, kept beside seen so extras such as TO_PATH and FILENAME can
     * be read.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before public void setUp() throws Exception {
        // A new server for each test lets a test change its replies, delay or request count
        // without affecting the next test.
        server = new TestServer();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED",
                "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction(CACHE + "broadcast." + action);
        }
        // FileDownloader's cancel broadcast has its own action outside the prefix, so it is added
        // separately.
        filter.addAction(FileDownloader.CANCELLED);
        // An intent's categories must all appear in the filter, so broadcasts sent with
        // CATEGORY_DEFAULT match only because it is listed here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                seen.add(intent.getAction());
                received.add(intent);
            }
        }, filter, Context.RECEIVER_EXPORTED);
    }

    @After public void tearDown() {
        server.close();
    }

    private Intent cacheAction(String action) {
        // The explicit class matters: Host.pump finds the service to deliver to from the intent's
        // component.
        return new Intent(CACHE + "action." + action).setClass(host.app, AudioCacheService.class);
    }

    private Intent last(String action) {
        // Scans backwards so the newest broadcast with that action is returned; null when none was
        // seen.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().equals(action)) { return received.get(i); }
        }
        return null;
    }

    private void waitForBroadcast(String action) throws Exception {
        // Checks seen, not received, so a test that clears seen waits for a fresh broadcast.
        host.waitFor(action, () -> seen.contains(action));
    }

    /** Starts a DOWNLOAD of the address the way a client does and waits for the reply named. */
    private AudioCacheService download(String uri, String reply) throws Exception {
        // Host keeps one instance per class, so this is the same service that receives the intent
        // below.
        AudioCacheService service = host.service(AudioCacheService.class);
        host.app.startService(cacheAction("DOWNLOAD").putExtra(FROM_URI, uri));
        waitForBroadcast(CACHE + "broadcast." + reply);
        return service;
    }

    @Test public void downloadFetchesIntoCacheAndAskingAgainIsAlreadyInCache() throws Exception {
        AudioCacheService service = download(REMOTE, "DOWNLOADED");
        File file = new File(service.getFilePath(REMOTE));
        assertTrue(file.getPath().startsWith(service.getCacheDirectory() + "/"));
        // indexOf finds the first of each action, so DOWNLOADING must have been sent before
        // DOWNLOADED.
        assertTrue(seen.indexOf(CACHE + "broadcast.DOWNLOADING") < seen.indexOf(CACHE + "broadcast.DOWNLOADED"));
        assertEquals(file.getPath(), last(CACHE + "broadcast.DOWNLOADED").getStringExtra("com.alvifen.sihr.extra.TO_PATH"));
        assertEquals(new File(TestServer.ASSETS + "evening.mp3").length(), file.length());
        // After a successful fetch nothing is left at the temp path.
        assertFalse(new File(service.getTempPath(REMOTE)).exists());
        assertTrue(service.isCached(REMOTE));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(REMOTE));
        // The request count after the first fetch; answering from the cache must not add to it.
        int requests = server.requests;

        download(REMOTE, "ALREADY_IN_CACHE");
        assertEquals(requests, server.requests);
        // Answered from the cache, the item's status goes from DOWNLOADED back to READY.
        assertEquals(CacheItem.Status.READY, service.getStatus(REMOTE));

        // Asked with OVERWRITE, the file is fetched again and replaced.
        server.serve("/remote.mp3", "audio/mpeg", "newer");
        // Clearing seen makes the wait below require a new DOWNLOADED, not the one from the first
        // fetch.
        seen.clear();
        host.app.startService(cacheAction("DOWNLOAD").putExtra(FROM_URI, REMOTE).putExtra("com.alvifen.sihr.extra.OVERWRITE", true));
        waitForBroadcast(CACHE + "broadcast.DOWNLOADED");
        // The new body "newer" is 5 bytes, so this length shows the file was replaced.
        assertEquals(5, file.length());
    }

    @Test public void htmlReplyIsRefusedWithError() throws Exception {
        String page = "http://127.0.0.1:8765/page.mp3";
        // An HTML content type under an mp3 name; the refusal has to come from the type, since the
        // path looks like audio.
        server.serve("/page.mp3", "text/html; charset=utf-8", "<html><body>Not found</body></html>");
        AudioCacheService service = download(page, "ERROR");
        // The ERROR reply carries a non-empty FILE extra.
        assertTrue(last(CACHE + "broadcast.ERROR").getStringExtra("com.alvifen.sihr.extra.FILE").length() > 0);
        assertFalse(seen.contains(CACHE + "broadcast.DOWNLOADED"));
        assertFalse(new File(service.getFilePath(page)).exists());
        assertFalse(service.isCached(page));
        assertEquals(CacheItem.Status.ERROR, service.getStatus(page));
    }

    @Test public void cancelStopsSlowDownload() throws Exception {
        // Each chunk is delayed 300 ms, so the cancel arrives while the transfer is running.
        server.chunkDelay = 300;
        // Waiting only for DOWNLOADING returns as soon as the transfer has begun.
        AudioCacheService service = download(REMOTE, "DOWNLOADING");
        // The cancel goes to FileDownloader itself and names the download by the same FROM_URI.
        host.app.startService(new Intent(FileDownloader.ACTION_CANCEL).setClass(host.app, FileDownloader.class)
                .putExtra(FROM_URI, REMOTE));
        // The whole reply takes about 17 chunks of 300 ms; without the cancel it would end DOWNLOADED.
        waitForBroadcast(FileDownloader.CANCELLED);
        // After a cancel, the status is CANCELLED and neither the final file nor the temp file
        // remains.
        assertEquals(CacheItem.Status.CANCELLED, service.getStatus(REMOTE));
        assertFalse(seen.contains(CACHE + "broadcast.DOWNLOADED"));
        assertFalse(new File(service.getFilePath(REMOTE)).exists());
        assertFalse(new File(service.getTempPath(REMOTE)).exists());
        assertFalse(service.isCached(REMOTE));
    }

    @Test public void deleteRemovesDownloadedFile() throws Exception {
        AudioCacheService service = download(REMOTE, "DOWNLOADED");
        File file = new File(service.getFilePath(REMOTE));
        assertTrue(file.exists());

        host.app.startService(cacheAction("DELETE").putExtra(FROM_URI, REMOTE));
        waitForBroadcast(CACHE + "broadcast.DELETED");
        // DELETED reports the path of the removed file in TO_PATH.
        assertEquals(file.getPath(), last(CACHE + "broadcast.DELETED").getStringExtra("com.alvifen.sihr.extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(REMOTE));
        // A deleted item goes back to READY, the same status as an item answered from the cache.
        assertEquals(CacheItem.Status.READY, service.getStatus(REMOTE));
    }

    @Test public void deleteReportsBackAfterTheServiceIsDestroyed() throws Exception {
        AudioCacheService service = download(REMOTE, "DOWNLOADED");
        File file = new File(service.getFilePath(REMOTE));
        // deleteItem is called directly and the service is destroyed straight away; DELETED must
        // still arrive after onDestroy.
        service.deleteItem(REMOTE);
        service.onDestroy();
        waitForBroadcast(CACHE + "broadcast.DELETED");
        assertFalse(file.exists());
    }

    @Test public void saveThenLoadBringsSameItemsBack() throws Exception {
        AudioCacheService service = host.service(AudioCacheService.class);
        String other = "http://127.0.0.1:8765/other.ogg";
        // Two items in different states: REMOTE flagged cached, with time 42 and READY; other
        // marked ERROR with progress 30. The load must bring back each of these fields.
        service.setItemFlag(REMOTE, true);
        service.setItemStatusAt(REMOTE, 42, CacheItem.Status.READY);
        service.setStatus(other, CacheItem.Status.ERROR);
        service.setItemProgress(other, 30);

        // SAVE_CACHE writes to the file named by FILENAME in the app's files directory.
        host.app.startService(cacheAction("SAVE_CACHE").putExtra("com.alvifen.sihr.extra.FILENAME", "test_cache.dat"));
        waitForBroadcast(CACHE + "broadcast.SAVED");
        assertTrue(host.app.getFileStreamPath("test_cache.dat").exists());

        CacheStatusTracker before = service.cache;
        // Swapping in an empty map means the items checked below can only come from the file;
        // assertNotSame shows that LOAD installs a new tracker.
        service.cache = new AudioCacheMap();
        host.app.startService(cacheAction("LOAD_CACHE").putExtra("com.alvifen.sihr.extra.FILENAME", "test_cache.dat"));
        waitForBroadcast(CACHE + "broadcast.LOADED");
        assertNotSame(before, service.cache);
        assertEquals("test_cache.dat", service.loadedFileName);

        CacheItem remote = service.getItem(REMOTE);
        // Besides the fields set above, the cached path and a progress of 100 also survive the
        // round trip.
        assertTrue(remote.cached);
        assertEquals(CacheItem.Status.READY, remote.status);
        assertEquals(service.getFilePath(REMOTE), remote.path);
        assertEquals(100, remote.progress);
        assertEquals(42, remote.time);
        CacheItem second = service.getItem(other);
        assertFalse(second.cached);
        assertEquals(CacheItem.Status.ERROR, second.status);
        assertEquals(30, second.progress);
        // An address that was never added is still absent after the load.
        assertFalse(service.hasItem("http://127.0.0.1:8765/never.mp3"));
    }

    @Test public void loadAskedWhileSavingWaitsForTheSave() throws Exception {
        AudioCacheService service = host.service(AudioCacheService.class);
        service.setItemFlag(REMOTE, true);
        // onStartCommand is called directly with start ids 1 and 2, so both requests reach the
        // service before anything runs.
        service.onStartCommand(cacheAction("SAVE_CACHE").putExtra("com.alvifen.sihr.extra.FILENAME", "later.dat"), 0, 1);
        service.onStartCommand(cacheAction("LOAD_CACHE").putExtra("com.alvifen.sihr.extra.FILENAME", "later.dat"), 0, 2);
        // Only the saver runs; the loader would read a file still being written.
        Intent saver = shadowOf(host.app).getNextStartedService();
        // No second started service: the load is held back while the saver has not finished.
        assertNull(shadowOf(host.app).peekNextStartedService());
        // Running the saver by hand lets the held load go ahead; waitFor then pumps it through.
        host.service(AudioCacheSaver.class).onStartCommand(saver, 0, 1);
        waitForBroadcast(CACHE + "broadcast.LOADED");
        // SAVED must come before LOADED, and the loaded data must still hold the flagged item.
        assertTrue(seen.indexOf(CACHE + "broadcast.SAVED") < seen.indexOf(CACHE + "broadcast.LOADED"));
        assertTrue(service.getItem(REMOTE).cached);
    }

    @Test public void runningActivityBindsCacheServiceAndLoadsItsFile() throws Exception {
        // The running activity is expected to make the service load Audio27420_cache.dat without
        // any start from the test.
        Audio27420 activity = host.launch();
        AudioCacheService service = host.service(AudioCacheService.class);
        waitForBroadcast(CACHE + "broadcast.LOADED");
        assertEquals("Audio27420_cache.dat", last(CACHE + "broadcast.LOADED").getStringExtra("com.alvifen.sihr.extra.FILENAME"));
        assertEquals("Audio27420_cache.dat", service.loadedFileName);
        // The private cacheService field is read by reflection to show that the binding handed the
        // activity the very instance Host keeps.
        java.lang.reflect.Field field = Audio27420.class.getDeclaredField("cacheService");
        field.setAccessible(true);
        assertSame(service, field.get(activity));
    }
}
