package com.alvifen.sihr;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's player. It plays the current item of the playlist it is given with a MediaPlayer: a
 * bundled asset (the playlist's folder + "/" + the item's uri), a remote file or a live stream
 * (both streamed from their address). At a track's end it moves on as the playlist's repeat and
 * shuffle modes say.
 *
 * Clients bind it with the START action and get a ServiceBinder holding it; they start it with
 * the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions. Every change goes out as a broadcast of this
 * app's package with category DEFAULT: STATE_CHANGED (STATE, the State's name, and PLAYER_TYPE),
 * POSITION_CHANGED (SEEK_POSITION), NOW_PLAYING_TEXT_CHANGED (NOW_PLAYING_TEXT), TRACK_CHANGED,
 * and ERROR (ERROR_MESSAGE) when a track can't be played.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Preparing, Playing, Paused, Stopped }

    public static final String ACTION_START = "com.alvifen.sihr.audio.action.START";
    public static final String ACTION_PLAY = "com.alvifen.sihr.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.alvifen.sihr.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.alvifen.sihr.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "com.alvifen.sihr.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.alvifen.sihr.audio.action.NEXT";

    public static final String EXTRA_TRACK_INDEX = "com.alvifen.sihr.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.alvifen.sihr.extra.PLAYER_TYPE";
    public static final String EXTRA_STATE = "com.alvifen.sihr.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.alvifen.sihr.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.alvifen.sihr.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.alvifen.sihr.extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = "com.alvifen.sihr.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.alvifen.sihr.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.alvifen.sihr.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.alvifen.sihr.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.alvifen.sihr.broadcast.ERROR";

    /**
     * Where the next track starts, in milliseconds. It is used once, by the next track that is
     * prepared, and then set back to 0.
     */
    public int startOffset = 0;

    private Playlist playlist;
    // Used while there is no playlist to hold the modes.
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

    private MediaPlayer player;
    // True once the player is prepared, so position, duration and seeking are valid.
    private boolean prepared;
    // Set by a pause that comes while the track is still preparing; it is applied once prepared.
    private boolean pauseWhenPrepared;
    // The item the player holds, null when stopped.
    private AudioItem currentItem;
    private State state = State.Stopped;
    private String nowPlayingText = "";
    private int playerType = 0;

    /*
     * When set, a track starts where it was left the last time it was paused or stopped (while this
     * service lives) instead of at its start.
     */
    private boolean continuePlayback;
    private final Map<String, Integer> lastPositions = new HashMap<>();

    public static String getPlayAction() { return ACTION_PLAY; }
    public static String getPauseAction() { return ACTION_PAUSE; }
    public static String getStopAction() { return ACTION_STOP; }
    public static String getPreviousAction() { return ACTION_PREVIOUS; }
    public static String getNextAction() { return ACTION_NEXT; }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart of a killed service comes with no intent and has nothing to do.
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            play(index);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            previous();
        } else if (ACTION_NEXT.equals(action)) {
            next();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (currentItem != null) {
            rememberPosition();
        }
        releasePlayer();
        currentItem = null;
        state = State.Stopped;
        if (playlist != null) { playlist.playerState = state; }
        super.onDestroy();
    }

    /*
     * Playlist and modes
     */
    public Playlist getPlaylist() { return playlist; }

    /**
     * Hands the service the list to play from. The track that is playing goes on playing; the next
     * PLAY, PREVIOUS, NEXT or track end uses the new list, whose repeat and shuffle modes become
     * the service's.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
            if (playlist.repeatMode != null) { repeatMode = playlist.repeatMode; }
            if (playlist.shuffleMode != null) { shuffleMode = playlist.shuffleMode; }
        }
    }

    public void setContinuePlayback(boolean continuePlayback) { this.continuePlayback = continuePlayback; }

    public Playlist.RepeatMode getRepeatMode() {
        if (playlist != null && playlist.repeatMode != null) { return playlist.repeatMode; }
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) { playlist.repeatMode = mode; }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        if (playlist != null && playlist.shuffleMode != null) { return playlist.shuffleMode; }
        return shuffleMode;
    }

    /*
     * State
     */
    public State getState() { return state; }
    public boolean isPlaying() { return state == State.Playing; }
    public boolean isPaused() { return state == State.Paused; }
    public boolean isStopped() { return state == State.Stopped; }

    /** True while the player holds a track (preparing, playing or paused). */
    public boolean hasTrack() { return currentItem != null && state != State.Stopped; }

    /** True when the track the player holds comes over the network: a remote file or a live stream. */
    public boolean isStreaming() {
        return currentItem != null && (currentItem.isRemote() || currentItem.type != null && currentItem.type.isLiveStream());
    }

    /** The item the player holds, or else the playlist's current item; null without either. */
    public AudioItem getCurrentItem() {
        if (currentItem != null) { return currentItem; }
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /** The text that names what is playing; "" when nothing is. */
    public String getNowPlayingText() { return nowPlayingText; }

    /** The position in the track in milliseconds, -1 when no track is prepared. */
    public int getCurrentPosition() {
        if (player == null || !prepared) { return -1; }
        try {
            return player.getCurrentPosition();
        } catch (IllegalStateException e) {
            return -1;
        }
    }

    /** The length of the track in milliseconds, -1 when no track is prepared or it has none. */
    public int getDuration() {
        if (player == null || !prepared) { return -1; }
        try {
            int duration = player.getDuration();
            return duration > 0 ? duration : -1;
        } catch (IllegalStateException e) {
            return -1;
        }
    }

    /**
     * Moves the track to the given position in milliseconds and broadcasts POSITION_CHANGED. A
     * track that is still preparing starts there.
     */
    public void seekTo(int position) {
        if (currentItem == null || state == State.Stopped) { return; }
        if (position < 0) { position = 0; }
        if (player != null && prepared) {
            try {
                player.seekTo(position);
            } catch (IllegalStateException e) {
                return;
            }
        } else {
            startOffset = position;
        }
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcast(intent);
    }

    /*
     * Actions
     */

    /**
     * Plays the playlist's track at index, or its current track for an index out of range. The
     * track the player holds is resumed when paused and left alone while playing or preparing.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
            if (!playlist.isValidIndex(index)) { index = 0; }
        }
        AudioItem item = playlist.get(index);
        if (item != null && currentItem != null && state != State.Stopped && isSameItem(item, currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == State.Paused) {
                resume();
            } else if (state == State.Preparing) {
                pauseWhenPrepared = false;
            }
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrentItem();
    }

    private void pause() {
        if (state == State.Playing && player != null) {
            try {
                player.pause();
            } catch (IllegalStateException e) {
                return;
            }
            rememberPosition();
            setState(State.Paused);
        } else if (state == State.Preparing) {
            pauseWhenPrepared = true;
        }
    }

    private void resume() {
        if (player == null || !prepared) { return; }
        try {
            player.start();
        } catch (IllegalStateException e) {
            fail();
            return;
        }
        setState(State.Playing);
    }

    private void stop() {
        if (currentItem != null) { rememberPosition(); }
        releasePlayer();
        currentItem = null;
        startOffset = 0;
        setState(State.Stopped);
        setNowPlayingText("");
        stopSelf();
    }

    private void previous() {
        if (playlist == null || playlist.size() == 0) { return; }
        if (currentItem != null) { rememberPosition(); }
        playlist.previous();
        if (playlist.isValidIndex(playlist.getCurrentIndex())) {
            playCurrentItem();
        } else {
            stop();
        }
    }

    private void next() {
        if (playlist == null || playlist.size() == 0) { return; }
        if (currentItem != null) { rememberPosition(); }
        if (playlist.next(Playlist.AdvanceReason.MANUAL) && playlist.isValidIndex(playlist.getCurrentIndex())) {
            playCurrentItem();
        } else {
            stop();
        }
    }

    /**
     * Prepares the playlist's current item and starts it once prepared. A track that can't be
     * opened stops the service and broadcasts ERROR.
     */
    private void playCurrentItem() {
        releasePlayer();
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        if (item == null || item.uri == null || item.uri.length() == 0) {
            currentItem = null;
            fail();
            return;
        }
        currentItem = item;
        pauseWhenPrepared = false;
        // The start position: the offset asked for, else where the track was left when continuing.
        if (startOffset <= 0 && continuePlayback) {
            Integer last = lastPositions.get(item.uri);
            if (last != null) { startOffset = last; }
        }
        String text = describe(item);
        nowPlayingText = text;
        setState(State.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setNowPlayingText(text);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                // A remote file or a live stream is streamed from its address; anything else is a
                // path or address the player opens itself.
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) { return; }
        prepared = true;
        int offset = startOffset;
        startOffset = 0;
        try {
            if (offset > 0 && !(currentItem != null && currentItem.type != null && currentItem.type.isLiveStream())) {
                mp.seekTo(offset);
            }
            if (pauseWhenPrepared) {
                pauseWhenPrepared = false;
                setState(State.Paused);
            } else {
                mp.start();
                setState(State.Playing);
            }
        } catch (IllegalStateException e) {
            fail();
            return;
        }
        if (offset > 0) {
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, offset);
            broadcast(intent);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) { return; }
        if (currentItem != null && currentItem.uri != null) { lastPositions.remove(currentItem.uri); }
        // The playlist decides what follows: the same track, the next one in its order, or none.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_END)
                && playlist.isValidIndex(playlist.getCurrentIndex())) {
            startOffset = 0;
            playCurrentItem();
        } else {
            releasePlayer();
            currentItem = null;
            setState(State.Stopped);
            setNowPlayingText("");
            stopSelf();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp != player) { return true; }
        fail();
        // Handled here, so the player does not call onCompletion as well.
        return true;
    }

    /**
     * Stops after a track that can't be played and broadcasts ERROR with the message, after the
     * Stopped state so the message stays as the title.
     */
    private void fail() {
        releasePlayer();
        currentItem = null;
        startOffset = 0;
        nowPlayingText = "";
        setState(State.Stopped);
        broadcastError(getString(R.string.unable_to_play_track));
    }

    /*
     * Helpers
     */
    private void releasePlayer() {
        prepared = false;
        pauseWhenPrepared = false;
        if (player != null) {
            MediaPlayer mp = player;
            player = null;
            mp.setOnPreparedListener(null);
            mp.setOnCompletionListener(null);
            mp.setOnErrorListener(null);
            try {
                mp.reset();
            } catch (IllegalStateException e) {
                // Released below either way.
            }
            mp.release();
        }
    }

    private void rememberPosition() {
        if (currentItem == null || currentItem.uri == null) { return; }
        int position = getCurrentPosition();
        if (position > 0) {
            lastPositions.put(currentItem.uri, position);
        }
    }

    private static boolean isSameItem(AudioItem a, AudioItem b) {
        return a == b || a.uri != null && a.uri.equals(b.uri);
    }

    /** The item's title, else its description, else its address. */
    private static String describe(AudioItem item) {
        if (item.title != null && item.title.length() > 0) { return item.title; }
        if (item.description != null && item.description.length() > 0) { return item.description; }
        return item.uri != null ? item.uri : "";
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) { playlist.playerState = newState; }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    /** Sends the broadcast to this app only, with the DEFAULT category the receivers filter on. */
    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
