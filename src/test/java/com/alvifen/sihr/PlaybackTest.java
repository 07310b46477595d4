/*
 * Plays tracks through the launched activity and the bound AudioService, with ShadowMediaPlayer
 * making every source three seconds long. Rows are tapped, buttons clicked and menu items chosen,
 * and each step is followed by Host.pump so the service's replies reach the views. host.advance
 * moves the main looper's clock to drive progress, blinking and track ends. Tests read state both
 * from the service and from the screen, and cover a track that fails to open, seeking, repeat and
 * shuffle modes kept across recreation, binding again after a disconnect, and the share intent.
 */
package com.alvifen.sihr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Play a track, transport, seek, shuffle / repeat, share. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;
    private Audio27420 activity;

    @Before public void start() throws Exception {
        // Every track lasts three seconds and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        host = new Host();
        // launch binds the services before the activity starts; waitForRows then lets the list
        // fill before any row is tapped.
        activity = host.launch();
        host.waitForRows(activity);
    }

    private void tapRow(int index) throws Exception {
        // The row is scrolled into view first, since only an attached row has a view that can be
        // clicked.
        host.row(activity, index).performClick();
        host.pump();
    }

    private void click(int id) throws Exception {
        // Pumping after the click lets the started intents reach the service and its state reach
        // the views.
        activity.findViewById(id).performClick();
        host.pump();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    @Test public void tappingRowsPlaysAssetRemoteAndLiveTracks() throws Exception {
        tapRow(0);
        assertEquals(AudioService.State.Playing, service().getState());
        assertEquals("Morning Song", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(3000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        // The 3000 ms duration sets the seek bar maximum and formats as 0:03: 3 s, 0 min, no hour
        // part.
        assertEquals("0:03", text(R.id.time_total));
        // One second of looper time moves the shown position to 0:01.
        host.advance(1000);
        assertEquals("0:01", text(R.id.time_current));

        tapRow(2);
        // Row 2 is the remote address on the local server; row 3 is expected to stream.
        assertEquals("http://127.0.0.1:8765/remote.mp3", service().getCurrentItem().uri);
        assertEquals("Remote Song", text(R.id.track_title));
        tapRow(3);
        assertEquals(AudioService.State.Playing, service().getState());
        assertTrue(service().isStreaming());
    }

    @Test public void aTrackThatCannotOpenStopsWithTheError() throws Exception {
        // Opening that address throws IOException, so the tap ends Stopped with the error text in
        // the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8765/remote.mp3"), new IOException("gone"));
        tapRow(2);
        assertEquals(AudioService.State.Stopped, service().getState());
        assertEquals(activity.getString(R.string.unable_to_play_track), text(R.id.track_title));
    }

    @Test public void transportButtonsDriveTheService() throws Exception {
        tapRow(0);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service().getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // While paused, the current time blinks: it is invisible after 500 ms and visible again
        // after 1000 ms.
        host.advance(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        host.advance(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        host.advance(500);
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service().getState());
        // Playing again leaves the time shown rather than blinking.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.next);
        assertEquals("Evening Song", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Morning Song", text(R.id.track_title));
        // Stop comes from the options menu, not a button, and leaves play shown.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.pump();
        assertEquals(AudioService.State.Stopped, service().getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test public void afterTheServiceDisconnectsTheNextStartBindsAgain() throws Exception {
        // Reflection reaches the activity's private connection and bound flag.
        java.lang.reflect.Field connection = Audio27420.class.getDeclaredField("audioConnection");
        java.lang.reflect.Field bound = Audio27420.class.getDeclaredField("serviceBound");
        connection.setAccessible(true);
        bound.setAccessible(true);
        ((android.content.ServiceConnection) connection.get(activity)).onServiceDisconnected(
                new android.content.ComponentName(activity, AudioService.class));
        // A full pause, stop, restart and resume cycle after the disconnect above must leave the
        // activity bound again.
        host.controller.pause().stop().restart().resume();
        host.pump();
        assertTrue(bound.getBoolean(activity));
    }

    @Test public void draggingTheSeekBarSeeks() throws Exception {
        tapRow(1);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The listener is called with fromUser true, as a drag would be; 2000 ms then shows as
        // 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.pump();
        assertEquals(2000, service().getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test public void repeatAndShuffleAreStoredAndRuleTheTrackEnd() throws Exception {
        click(R.id.indicator_repeat);
        // The repeat indicator's toast names the new mode.
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        tapRow(1);
        // 3100 ms passes the end of the three-second track; with repeat on, the service is still
        // Playing Evening Song.
        host.advance(3100);
        assertEquals("Evening Song", service().getCurrentItem().title);
        assertEquals(AudioService.State.Playing, service().getState());

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        // With repeat off, the end of the track moves on to Remote Song; tapping the last row then
        // ends in Stopped.
        host.advance(3100);
        assertEquals("Remote Song", service().getCurrentItem().title);
        tapRow(3);
        host.advance(3100);
        assertEquals(AudioService.State.Stopped, service().getState());
        // The mode is kept as OFF under REPEAT_MODE in the AudioActivity preferences file.
        assertEquals("OFF", activity.getSharedPreferences("com.alvifen.sihr.AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));

        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        // Recreating the activity must restore the shuffle choice as the checked entry of the
        // options menu.
        host.controller.recreate();
        host.pump();
        Audio27420 again = (Audio27420) host.controller.get();
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.shuffle_mode).getSubMenu()
                .findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test public void shareSendsNowPlayingElseTheSelectedTrack() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String idle = sent.getStringExtra(Intent.EXTRA_TEXT);
        // With nothing playing, share still sends some non-empty text.
        assertTrue(idle, idle.length() > 0);

        tapRow(2);
        shadowOf(activity).clickMenuItem(R.id.share);
        // While playing, the text is "Listening to", the title and the address.
        assertEquals("Listening to Remote Song http://127.0.0.1:8765/remote.mp3",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Each share click starts exactly one activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
