/*
 * Tests the track info dialog. Each context menu request first shows a ProgressDialog and then the
 * info dialog. Asset tracks fall back to the list's title and description, and remote tags come
 * from ShadowMediaMetadataRetriever. A live stream's status comes from /7.html on TestServer, and
 * the tests also cover a failed status page and a cancelled lookup. Each test opens its own server
 * and closes it in stop so the fixed port is free again.
 */
package com.alvifen.sihr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Track info: asset and remote tags, live stream status, failure and cancel. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private TestServer server;
    private Host host;
    private Audio27420 activity;

    @Before public void start() throws Exception {
        server = new TestServer();
        host = new Host();
        activity = host.launch();
        host.waitForRows(activity);
    }

    @After public void stop() {
        server.close();
    }

    /** Asks for the row's info and returns the info dialog once it shows. */
    private Dialog info(int row) throws Exception {
        // Robolectric's showDialog prepares a dialog only when it makes it, where Android prepares it on each show.
        activity.removeDialog(2);
        // The count taken before the action locates the dialogs this call shows.
        int shown = ShadowDialog.getShownDialogs().size();
        host.contextAction(activity, row, R.string.audio_context_menu_track_info);
        // The progress dialog must be the second dialog shown after the action.
        assertTrue(ShadowDialog.getShownDialogs().get(shown + 1) instanceof ProgressDialog);
        // Robolectric's removeDialog forgets the progress dialog without dismissing it.
        host.waitFor("info dialog", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test public void assetAndRemoteTracksShowTheirTags() throws Exception {
        Dialog asset = info(0);
        // The bundled file has no tags, so the list's own title shows.
        assertEquals("Morning Song", text(asset, R.id.title_text));
        assertEquals("A short bundled track", text(asset, R.id.description_text));

        // Metadata is keyed by the exact URL of row 2's track.
        DataSource remote = DataSource.toDataSource("http://127.0.0.1:8765/remote.mp3");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Title");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
        Dialog tagged = info(2);
        assertEquals("Tagged Title", text(tagged, R.id.title_text));
        assertEquals("Some Artist", text(tagged, R.id.artist_text));
    }

    @Test public void liveStreamShowsTheServerStatus() throws Exception {
        // The test expects these comma fields to give listeners 5, unique 4 and bitrate 128. The
        // seventh field is the song title, with &amp; decoded to &.
        server.serve("/7.html", "text/html", "<html><body>5,1,9,100,4,128,Song &amp; Title</body></html>");
        Dialog dialog = info(3);
        String eol = System.getProperty("line.separator");
        // The title shows the list's title, a blank line, then the song title.
        assertEquals("Live Radio" + eol + eol + "Song & Title", text(dialog, R.id.title_text));
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("The stream is online"));
        assertTrue(status, status.contains("Listeners: 5 (4 unique)") && status.endsWith("Bitrate: 128 kbps"));
    }

    @Test public void aFailedStatusPageIsToldAndNotAskedAgain() throws Exception {
        // No /7.html page is served, so the status request gets a 404.
        Dialog dialog = info(3);
        host.pump();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals("Live Radio", text(dialog, R.id.title_text));
        dialog.dismiss();
        int asked = server.requests;
        info(3);
        // The second request adds no server requests, so the failure is remembered.
        assertEquals(asked, server.requests);
    }

    @Test public void cancellingTheProgressCancelsTheLookup() throws Exception {
        // The 21-character line plus 2000 spaces, sent with 1500 ms pauses, keeps the reply open
        // for about 3 s.
        server.serve("/7.html", "text/html", "5,1,9,100,4,128,Slow\n" + " ".repeat(2000));
        server.chunkDelay = 1500;
        host.contextAction(activity, 3, R.string.audio_context_menu_track_info);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        progress.cancel();
        host.pump();
        // Waiting 2.5 s gives the lookup time to have shown an info dialog. The latest dialog
        // still being the cancelled progress dialog means it never did.
        Thread.sleep(2500);
        host.pump();
        assertFalse(progress.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }
}
