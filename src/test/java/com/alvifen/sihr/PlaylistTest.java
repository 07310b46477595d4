/*
 * Robolectric tests of the track list. With no network, the list comes straight from the resource
 * arrays. The playlist manager service answers a LOAD action with a broadcast that carries a
 * status, and the refresh menu item shows a progress action view while the list expands.
 * Playlist.next and previous follow the repeat and shuffle modes. Results are observed through the
 * saved JSON file in the activity's files directory, through broadcasts collected by a registered
 * receiver, and through the recycler's adapter.
 */
package com.alvifen.sihr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** List from resources, load / expand / save / refresh, the play order rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Actions are built by appending "action.LOAD", and broadcasts by appending
     * "broadcast.<name>". The extras use a different prefix, without "Audio27420.", so each must
     * match what the service reads and sends.
     */
    private static final String MANAGER = "com.alvifen.sihr.Audio27420.PlaylistManager.";

    @Test public void withoutNetworkTheListComesFromTheArraysAndKeepsItsScroll() throws Exception {
        Host host = new Host();
        // A null active network makes the device look offline before launch, so the activity takes
        // its no-network path at startup.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Audio27420 activity = host.launch();
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        // Offline, the four rows come from the arrays without being expanded, so no JSON file is
        // written.
        assertFalse(new File(activity.getFilesDir(), "Audio27420_playlist.json").exists());
        // Pausing stores the scroll position under "listIndex". The -1 default tells a missing key
        // apart from a stored first row of 0.
        host.controller.pause();
        assertEquals(0, activity.getPreferences(Context.MODE_PRIVATE).getInt("listIndex", -1));
    }

    @Test public void expandSavesThenLoadTellsFreshStaleAndMissing() throws Exception {
        Host host = new Host();
        // The receiver is registered before launch so that the LOAD reply sent during startup is
        // captured. The list keeps arrival order.
        List<Intent> replies = listen(host, "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED");
        Audio27420 activity = host.launch();
        // No saved list yet: LOAD finds nothing, so the activity expands the arrays and saves the result.
        File saved = new File(activity.getFilesDir(), "Audio27420_playlist.json");
        // Expansion runs off the main thread, so the test polls until the file appears.
        host.waitFor("saved list", saved::exists);
        // The first broadcast reports NOT_FOUND because nothing has been saved yet, and the second
        // is the expansion's reply.
        assertEquals("NOT_FOUND", replies.get(0).getStringExtra("com.alvifen.sihr.PlaylistManager.extra.STATUS"));
        assertTrue(replies.get(1).getAction().endsWith("PLAYLIST_EXPANDED"));
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());

        replies.clear();
        // The test expects a max age of 0 to load the file whatever its age.
        load(host, 0);
        host.waitFor("loaded", () -> !replies.isEmpty());
        assertTrue(replies.get(0).getAction().endsWith("PLAYLIST_LOADED"));
        assertEquals(4, Audio27420_PlaylistManager.getCurrentPlaylist().size());
        replies.clear();
        // Sleeping 20 ms makes the file at least 20 ms old, which is more than the 5 ms limit
        // below, so that load must report STALE.
        Thread.sleep(20);
        load(host, 5);
        host.waitFor("stale", () -> !replies.isEmpty());
        assertEquals("STALE", replies.get(0).getStringExtra("com.alvifen.sihr.PlaylistManager.extra.STATUS"));
    }

    @Test public void refreshShowsProgressWhileExpanding() throws Exception {
        Host host = new Host();
        Audio27420 activity = host.launch();
        // The test waits for the startup expansion to finish so that the refresh starts its own
        // expansion rather than overlapping that one.
        host.waitFor("first expand", () -> new File(activity.getFilesDir(), "Audio27420_playlist.json").exists());
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Right after the click, the refresh item carries a progress action view, and it loses
        // that view once the expansion ends.
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).getActionView());
        host.waitFor("progress hidden", () -> shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).getActionView() == null);
    }

    /**
     * Starts the service with an explicit intent. The max age is put as a long, matching the
     * parameter type.
     */
    private static void load(Host host, long maxAge) {
        Intent intent = new Intent(MANAGER + "action.LOAD", null, host.app, Audio27420_PlaylistManager.class);
        intent.putExtra("com.alvifen.sihr.PlaylistManager.extra.FILENAME", "Audio27420_playlist.json");
        intent.putExtra("com.alvifen.sihr.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        host.app.startService(intent);
    }

    /**
     * Collects every matching broadcast in arrival order into the returned list. The tests read
     * and clear that list.
     */
    private static List<Intent> listen(Host host, String... broadcasts) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : broadcasts) { filter.addAction(MANAGER + "broadcast." + name); }
        // Broadcasts sent with CATEGORY_DEFAULT match a filter only if the filter lists that
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { received.add(intent); }
        }, filter);
        return received;
    }

    @Test public void nextFollowsRepeatAndShuffle() {
        Playlist list = new Playlist.Builder(org.robolectric.RuntimeEnvironment.getApplication())
                .setTracks(new String[]{"a.mp3", "b.mp3", "c.mp3"}, new String[]{"A", "B", "C"},
                        new String[]{"", "", ""}, new String[]{"audio", "audio", "audio"}).build();
        list.setCurrentIndex(2);
        list.repeatMode = Playlist.RepeatMode.OFF;
        // At the last index with repeat OFF, advancing at track end returns false.
        assertFalse(list.next(Playlist.AdvanceReason.TRACK_END));
        list.setCurrentIndex(2);
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from the last index, 2, to the first, 0.
        assertTrue(list.next(Playlist.AdvanceReason.TRACK_END));
        assertEquals(0, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK set, advancing at track end keeps the current index, 0.
        assertTrue(list.next(Playlist.AdvanceReason.TRACK_END));
        assertEquals(0, list.getCurrentIndex());
        // previous() from index 0 wraps back to the last index, 2.
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());

        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.shuffle();
        HashSet<Integer> played = new HashSet<>();
        played.add(list.getCurrentIndex());
        // HashSet.add returns false on a duplicate, so any index visited twice fails the
        // assertion. Three distinct indexes mean the shuffle covered each track once.
        while (list.next(Playlist.AdvanceReason.TRACK_END)) { assertTrue(played.add(list.getCurrentIndex())); }
        assertEquals(3, played.size());
    }
}
