/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a list, and drives
 * playback through a bound audio service, while a bound cache service tracks downloaded copies of
 * tracks. The playlist comes either straight from resource arrays or from a playlist manager
 * service that loads, expands and saves a playlist file and answers by broadcast; the receivers
 * then install the result and hand it to the audio service. Audio service broadcasts update the
 * bottom bar's buttons, seekbar, times and title, but only while the service is playing this
 * activity's list. Shuffle and repeat modes persist in a named preferences file and are mirrored
 * into both the activity's and the service's playlist. Long-press actions set ringtones after a
 * chain of permission checks, share tracks, manage cache entries, or fetch track info into
 * progress dialog 3 and details dialog 2. Services are bound and receivers registered in onStart,
 * and all of them are released in onStop.
 */
package com.alvifen.sihr;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The main audio activity for this app.
 * The layout consists of a toolbar, a recyclerview and a bottom bar that includes seekbar, time indicators and playback controls.
 */
@SuppressWarnings("all")
public class Audio27420 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    //We need to keep a handle on the index of this activity in the classes definitions
    int activityClassIndex = -1;
    //Here so it can be preserved between orientation changes
    private String statusText; //Tracks the last non-special status text

    /**
     * Registered in onStart and unregistered in onStop; a null value means not registered, which
     * is what the null checks in both methods rely on.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * A ringtone request waiting on a permission answer: the type code (1 ringtone, 2
     * notification, 3 alarm) and the track index, both -1 when nothing is pending. They carry the
     * request across the trip to the system settings screen and the permission prompt, and every
     * outcome of either resets them to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    //Which context menu and options menu entries are offered
    private boolean ringtoneEnabled = true;
    /**
     * Together with ringtoneEnabled above, these flags gate both the long-press entries added in
     * onCreateItemContextMenu and the matching branches in onContextItemSelected, so an entry that
     * is switched off is neither offered nor acted on.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * sharingEnabled governs the toolbar share action in onCreateOptionsMenu, separate from
     * shareEnabled, which governs the per-track share entry in the long-press menu.
     */
    private boolean sharingEnabled = true;

    private static boolean autoPlayOnLoad = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with a fixed string key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    //What to do with any runtime permissions. Do not save state when receiving this as it's only useful while the activity is in the foreground.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the typeIndex values that handleRingtonePermission passes as
        // the request code, so each code maps back to its ringtone type. Only the first result is
        // read because a single permission is requested each time.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                //All other results are processed by the super
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every request code, granted or denied, including
        // codes handed to the superclass.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alvifen.sihr.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.alvifen.sihr.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /*
     * Receives the playlist manager's broadcasts and installs the loaded or expanded playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Loaded from file: the stored repeat and shuffle modes are reapplied, the list is
            // synced into the audio service, the view and icons are refreshed, and the result is
            // written back to the file.
            if ("com.alvifen.sihr.Audio27420.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                //Were we playing from the loaded playlist?
                boolean playFromNewPlaylist = true;
                // The flag ends true only when a service exists and either has no playlist or has
                // one that Playlist.isSame matches to this activity's, so the later setPlaylist
                // call never runs with a null service. Example: a bound service with no playlist
                // gives true; a service playing another screen's list gives false.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
                    playFromNewPlaylist = false;
                }

                //Store the current repeat and shuffle modes before being overwritten
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read from the preferences file rather than the old playlist, so
                // the incoming playlist inherits the user's stored choice whatever the file held.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands its result over through a static current playlist; a null
                // result leaves the old list, the view and the service untouched.
                Playlist newPlaylist = Audio27420_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    //Restore the repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    //Update the audio service (synchronize the playlists)
                    syncWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // savePlaylistToFile also points the manager's static current playlist at this
                    // object before asking it to save, so the restored modes reach the file.
                    savePlaylistToFile();

                    // Taken only when the service was idle or already on this list, so a list from
                    // elsewhere that the service is playing stays in place; startOffset is reset
                    // with the hand-over.
                    if (playFromNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }

                    // The seekbar is rebuilt for the new list, and a service paused on this list
                    // gets the blinking time display back.
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.alvifen.sihr.Audio27420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                //The playlist doesn't exist, ask the PlaylistManager to expand it
                expandPlaylist();
            } else if ("com.alvifen.sihr.Audio27420.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                //Were we playing from the expanded playlist?
                boolean playFromNewPlaylist = true;
                // Same rule as in the loaded branch; the expanded branch then mirrors the loaded
                // steps except that it does not save, because expandPlaylist already asked the
                // manager to save after expanding.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
                    playFromNewPlaylist = false;
                }

                //Store the current repeat and shuffle modes before being overwritten
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio27420_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    //Restore the repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    //Update the audio service (synchronize the playlists)
                    syncWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playFromNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }

                // Hidden whether or not a playlist came back, ending the busy state that
                // expandPlaylist began.
                hideRefreshIcon();

            } else if ("com.alvifen.sihr.Audio27420.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.alvifen.sihr.Audio27420.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is the name of a PlaylistStatus constant; only ERROR_EXPANDING
                // needs the busy refresh item turned off, other errors leave the UI as it is.
                // valueOf throws on a name that matches no constant.
                String status = intent.getStringExtra("com.alvifen.sihr.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus loaderStatus = PlaylistStatus.valueOf(status);
                    switch (loaderStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /*
     * Reacts to the audio service's broadcasts while the service is playing this activity's playlist:
     * updates the play/pause buttons, the blinking time display, the seekbar and the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every audio service broadcast is ignored unless the service is playing this
            // activity's playlist, so playback started from another screen does not change this
            // bar.
            if (isPlayingPlaylist()) {
                if ("com.alvifen.sihr.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.alvifen.sihr.extra.STATE");
                    intent.getIntExtra("com.alvifen.sihr.extra.PLAYER_TYPE", 0);
                    // The state extra must be the name of a State constant; valueOf throws on a
                    // missing or unknown name.
                    AudioService.State whichState = AudioService.State.valueOf(state);
                    switch (whichState) {
                        // Preparing shows the pause button and resets the bar and time to the
                        // start before the new track reports any position.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayControls(true);
                            stopBlinking();
                            if (seekBar != null) { seekBar.setProgress(0); }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            //Reset the seekbar and show the "play" image, not the "pause" one.
                            if (seekBar == null) { seekBar = findViewById(R.id.seekbar); }
                            if (seekBar != null) { seekBar.setProgress(0); }
                            setCurrentTimeText("0:00");
                            updatePlayControls(false);
                            stopBlinking();
                            // A stop clears the title unless the title is null or already the
                            // no-track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayControls(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayControls(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }

                    //Update the playlist
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    // Every row is redrawn after any state change so rows showing playback state
                    // follow the service.
                    if (adapter != null) { adapter.notifyDataSetChanged(); }

                } else if ("com.alvifen.sihr.broadcast.POSITION_CHANGED".equals(action)) {
                    // A missing position extra counts as 0; the bar's maximum was set earlier from
                    // the track duration in updateSeekBar.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.alvifen.sihr.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.alvifen.sihr.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.alvifen.sihr.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text is replaced by the no-track string.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        //Do not replace a special status while stopped
                        if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = statusText;
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }

                    setTrackTitle(nowPlayingText);

                } else if ("com.alvifen.sihr.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.alvifen.sihr.broadcast.ERROR".equals(action)) {
                    // An error message takes over the title line; a missing message leaves the
                    // title unchanged.
                    String message = intent.getStringExtra("com.alvifen.sihr.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /*
     * Here we are storing the service connection and bindings etc
     */
    private boolean serviceBound = false;
    /**
     * serviceStarting marks a bind request in flight, so onStart does not bind a second time
     * before onServiceConnected arrives; onStop releases the binding in either state.
     */
    private boolean serviceStarting = false;
    /**
     * On connect the service is stored, the seekbar refreshed and the playlists reconciled: a
     * service list that isSame as the activity's replaces the activity's copy so both hold one
     * object, while a missing or empty service list is filled with the activity's.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder reaches the service through service.get(); the cast expects the bound
            // service to be an AudioService.
            audioService = (AudioService) binder.service.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            //Give the service our playlist if it has none, or take over the service's one if it is the same list
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service list with entries that is not the same as this activity's is left
                // alone, and the activity's list stays local until playTrack or the play button
                // hands it over.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSame(servicePlaylist)) {
                        // Sharing the service's object means changes to its current index or modes
                        // made on either side are seen by both; the adapter is switched to the
                        // same object.
                        playlist = servicePlaylist;
                        audioService.startOffset = 0;
                        audioService.setContinuePlayback(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) { adapter.setPlaylist(servicePlaylist); }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setContinuePlayback(false);
                }

                // Auto play starts the first track only after the service holds this list, and the
                // flag is cleared so it fires once.
                if (pendingAutoPlay) { playTrack(0); pendingAutoPlay = false; }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
            // Started from both connections because the sync needs both services; whichever
            // connects second actually launches the task.
            startCacheSync();
        }
        @Override public final void onServiceDisconnected(ComponentName name) { serviceBound = false; }
    };

    private boolean cacheBound = false;
    private AudioCacheService cacheService;
    /**
     * Connection to the cache service, which holds one loaded cache file by name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName service, IBinder binder) {
            ServiceBinder myBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) myBinder.service.get();
            cacheBound = true;

            // Three cases: no file loaded loads this activity's cache file; a different file
            // loaded is saved first with this one recorded as pendingFileName; the same file
            // loaded just clears any pending name.
            if ("Audio27420_cache.dat".length() > 0) {
                if (cacheService.loadedFileName == null || cacheService.loadedFileName.length() == 0) {
                    cacheService.loadCache("Audio27420_cache.dat");
                } else if (!"Audio27420_cache.dat".equals(cacheService.loadedFileName)) {
                    cacheService.pendingFileName = "Audio27420_cache.dat";
                    cacheService.saveCache(cacheService.loadedFileName);
                } else {
                    cacheService.pendingFileName = "";
                }
            }
            startCacheSync();

        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The status tracker is dropped along with the service it belongs to.
            cacheStatusTracker = null;
        }
    };

    /*
     * Control objects
     */
    private AudioService audioService;
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private CacheStatusTracker cacheStatusTracker;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Read from the podcast preferences in onStart; STREAM until then.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private ImageButton playButton, pauseButton;
    private TextView trackTitleView;
    /**
     * One Toast created on first use by showToast and reused for every later message.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Both colours are replaced by applyThemeColors in onCreate and again when the toolbar swatch
     * arrives.
     */
    private int accentColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Refreshes the play & pause buttons state depending on what is happening
     */
    private void updatePlayControls(boolean isPlaying) {
        // The pause button shows only while playing and only when the service's list is this one;
        // otherwise the play button shows, even if another list is playing.
        boolean playingPlaylist = isPlaying && isPlayingPlaylist();

        // Buttons are looked up on first use, and a missing view is skipped rather than failing.
        if (playButton == null) { playButton = findViewById(R.id.play); }
        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) { pauseButton = findViewById(R.id.pause); }
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * This blinks the current time text while playback is paused
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        // Each run flips the time view between visible and invisible; blinkVisible starts false,
        // so the first run hides the time and the next one shows it again.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Main-thread handler created with the activity; the track info code posts its dialog work
     * through it.
     */
    private final Handler handler = new Handler();
    //Used for tracking orientation changes
    private int lastRotation = -1;

    /**
     * This keeps updating the current seekbar position to the next position if the track is playing
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Each tick reads the service position; -1 means there is no position, and the time
            // then shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable reposts itself every 1000 ms only while the service is playing,
                    // so the loop ends on pause or stop and is started again by updateSeekBar.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Stops blinking the current time and leaves it visible.
     */
    private void stopBlinking() {
        // Any queued blink run is removed before the time is forced visible, so a late run cannot
        // hide it again.
        if (blinkController != null && currentTimeView != null) {
            blinkController.handler.removeCallbacks(blinkController.runnable);
            blinkController.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts blinking the current time if it isn't blinking already.
     */
    private void startBlinking() {
        if (blinkController != null) {
            // The running flag stops a second call from queuing a second blink run while one is
            // pending.
            if (!blinkController.running) {
                blinkController.handler.postDelayed(blinkController.runnable, blinkController.intervalMillis);
                blinkController.running = true;
            }
        }
    }

    /**
     * Individual methods for setting and updating the status, total time and current time displays.
     */
    private void setTrackTitle(String title) { statusText = title; if (trackTitleView == null) { trackTitleView = findViewById(R.id.track_title); } if (trackTitleView != null) { trackTitleView.setText(title); } }
    /**
     * setTrackTitle above also records its text in statusText, which the audio receiver consults
     * and onSaveInstanceState keeps; the two time setters only touch their views, looking them up
     * when the cached field is null.
     */
    private void setCurrentTimeText(String text) { if (currentTimeView == null) { currentTimeView = findViewById(R.id.time_current); } if (currentTimeView != null) { currentTimeView.setText(text); } }
    private void setTotalTimeText(String text) { if (totalTimeView == null) { totalTimeView = findViewById(R.id.time_total); } if (totalTimeView != null) { totalTimeView.setText(text); } }

    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Audio27420_activity_title); }
    @Override protected String getActivityTypeForAnalytics() { return "Audio"; }

    //Whether the playlist comes from a file that can be loaded, saved and expanded
    private boolean playlistExpandable;

    @Override
    public String[] getParentClassNamesArray() {
        // The same class list is searched in onCreate to find activityClassIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    //Set to true while a non-configuration instance is retained and to false in onPause.
    private boolean retainingInstance;

    /*
     * The recyclerview is our playlist view, with a linear layout manager.
     */
    protected RecyclerView playlistView;
    /**
     * The layout manager is kept so savePlaylistState can read the first fully visible row and
     * refreshPlaylistView can scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    /*
     * The refresh action reloads the playlist file; while expanding it shows a progress view.
     * If the menu isn't created yet, the progress is started once it is.
     */
    private MenuItem refreshMenuItem;
    /**
     * progressWhenReady defers the busy spinner until onCreateOptionsMenu finds the refresh item;
     * refreshNeeded decides whether that item exists at all. Both are saved and restored across
     * recreation.
     */
    private boolean progressWhenReady;
    private boolean refreshNeeded;
    /*
     * Set if the first track should be played once the playlist and the service are ready.
     */
    private boolean pendingAutoPlay;

    /*
     * Here we build the name of the event that will be logged by analytics for this activity.
     */
    private static String buildEventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Resets the progress bar
     */
    private void updateSeekBar() {
        // The field is looked up afresh on each call because onStop nulls it.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is live only when the service is playing this list; otherwise it is disabled
            // and its values left alone.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Maximum and position both come from the service, so the progress values set
                    // below fall in the track's duration range.
                    seekBar.setMax(audioService.getDuration());

                    //See if we need to set the title too. This is the case if a track was started before the activity started or was re-created
                    if (trackTitleView == null) { setTrackTitle(audioService.getNowPlayingText()); }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalLength = audioService.getDuration();
                    if (totalLength != -1) {
                        setTotalTimeText(TimeFormatter.format(totalLength));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the one-second update loop for a track that is already playing.
                    if (audioService.isPlaying()) { seekBar.postDelayed(progressUpdater, 1000); }
                } else {
                    seekBar.setProgress(0);
                }
                // Each call installs a new listener in place of the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                        // Only user drags seek the service; setProgress calls from the code also
                        // fire this callback and must not seek.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) { audioService.seekTo(progress); }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar sb) {
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar sb) {
                    }
                });
                updatePlayControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Handles the play, pause, stop, previous and next buttons and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int itemId = v.getId();

            // Play hands the service this activity's list and starts it at the list's current
            // index, 0 when there is no list; the command goes through startService with an action
            // intent rather than a direct call.
            if (itemId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int currentlySelectedIndex = 0;
                    if (playlist != null) { currentlySelectedIndex = playlist.getCurrentIndex(); }
                    intent.putExtra("com.alvifen.sihr.extra.TRACK_INDEX", currentlySelectedIndex);
                    intent.putExtra("com.alvifen.sihr.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (itemId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (itemId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }

            } else if (itemId == R.id.prev) {
                // When this list is playing, the service moves between tracks; otherwise only the
                // selection in the activity's list moves and nothing plays. isPlayingPlaylist
                // returning true guarantees a non-null service here.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) { adapter.notifyDataSetChanged(); }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (itemId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) { adapter.notifyDataSetChanged(); }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (itemId == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes and shows a toast naming the new one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (itemId == R.id.indicator_repeat) {
                /*
                 * This toggles between the repeat modes.
                 * Off goes to one single track
                 * One single track goes to all
                 * All goes to off.
                 */
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
                    case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
                    case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
                    default: break;
                }
            }
        }
    }

    /*
     * Handles the options menu items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handledByThisMenu = true;

        if (itemId == R.id.share) {
            // Share text is built in order of preference: the now-playing text plus the remote URI
            // when the service has a track, otherwise a description of the selected track.
            // Example: a remote current item gives the listening-to text, a space, then its URI.
            String shareText = "";
            if (audioService != null && audioService.hasTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, nowPlaying);
                }

                AudioItem info = audioService.getCurrentItem();
                if (info != null && info.isRemote()) {
                    if (shareText.length() > 0) { shareText += " "; }
                    shareText += info.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = describeTrack(playlist.getCurrentItem());
            }
            // Text still empty at this point falls back to the activity's own title.
            if (shareText.length() == 0) { shareText = getString(R.string.listening_to, ActivityNames.getTitle(this, activityClassIndex)); }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent);
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (itemId == R.id.refresh) {
            /*
             * Save the playlist state, let the playlist manager expand the playlist and show the refresh item as busy
             */
            savePlaylistState();
            expandPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();

        } else if (itemId == R.id.shuffle_mode_on) {
            // The mode is applied here and handledByThisMenu is set false, so the item also goes
            // on to the superclass.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handledByThisMenu = false;
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handledByThisMenu = false;
        } else if (itemId == R.id.repeat_mode_off) {
            // Repeat items act only when a playlist exists; otherwise the superclass receives
            // them.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handledByThisMenu = false;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handledByThisMenu = false;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handledByThisMenu = false;
            }
        } else if (itemId == R.id.goto_current_track) {
            // Going to the current track only shows a message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else {
            handledByThisMenu = false;
        }

        if (!handledByThisMenu) { return super.onOptionsItemSelected(item); }
        return true;
    }

    //Called when the options menu is opening.
    //Checks the radio group options that match the current shuffle and repeat modes.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored shuffle mode: SEQUENTIAL maps to off,
        // anything else to on.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {
                MenuItem submenuItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (submenuItem != null) { submenuItem.setChecked(true); }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                // An unrecognised repeat mode checks the off entry.
                switch (repeatMode) {
                    case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
                    case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
                    case OFF: itemId = R.id.repeat_mode_off; break;
                    default:  itemId = R.id.repeat_mode_off; break;
                }
                MenuItem submenuItem = submenu.findItem(itemId);
                if (submenuItem != null) { submenuItem.setChecked(true); }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /*
     * Here we prepare the options menu.
     * The refresh item to reload the playlist file is only kept if a refresh is possible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share action is pinned to the toolbar with its icon; with sharing
        // off the item is removed.
        if (sharingEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh is possible; keeping its reference lets
        // showRefreshIcon swap in a progress view, and a spinner requested before the menu existed
        // is shown now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) { showRefreshIcon(); }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
        //Update the music controls background color
        if (primaryColor != -1) {
            // -1 means the swatch has no primary colour, and the control bar keeps its current
            // background.
            toolbarColor = primaryColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) { controls.setBackgroundColor(toolbarColor); }
        }

        // primaryDarkColor becomes the accent; -1 makes applyThemeColors resolve the accent from
        // the toolbar theme instead.
        applyThemeColors(primaryDarkColor);
    }

    /**
     * Gets the repeat mode we're in
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The stored name is read with OFF as its default and converted with valueOf, so a fresh
        // install returns OFF; a stored name that matches no constant makes valueOf throw. The
        // playlist and service fallbacks apply only when no mode resulted.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.alvifen.sihr.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) { mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())); }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode =  Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Gets the current playlist mode, either sequential or shuffle, from the shared prefs,
     * falling back to the activity's or the audio service's playlist.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode under the PLAYLIST_MODE key, with SEQUENTIAL as the
        // default.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.alvifen.sihr.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) { mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())); }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode =  Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the current scroll position in the activity's preferences,
     * together with the player state and current track of the playlist if there is one.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example with an empty list, and is stored as
            // 0.
            int headIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (headIndex == -1) { headIndex = 0; }
            // Activity-private preferences, unlike the named file that holds the shuffle and
            // repeat modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", headIndex);

                    // Save information about the current playlist
                    if (playlist != null) {
                        // Player state and current index are stored with the scroll position, but
                        // only when a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously; this runs on every pause and before a refresh
                    // expands the list.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets the shuffle mode and shows a toast if the message is not null or empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        //Set the mode in the playlist if we have it
        if (playlist != null) {
            // Setting SHUFFLE always makes a fresh shuffle order for the activity's list.
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) { playlist.shuffle(); }
        }

        //Set the mode in the audio service's playlist too
        Playlist audioServicePlaylist = null;
        if (audioService != null) { audioServicePlaylist = audioService.getPlaylist(); }
        if (audioServicePlaylist != null){
            audioServicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {

                //Reuse the activity's shuffle order if it fits the service's list
                boolean sameList = false;
                if (playlist != null) {
                    // The activity's order is copied when the service list is null, empty or the
                    // same size. Example: a 5-entry order is copied onto a 5-item service list,
                    // while a 6-item list shuffles itself. The copy is a new ArrayList, so
                    // reshuffling one list later leaves the other's order unchanged.
                    if (playlist != null && playlist.shuffleOrder != null && (audioServicePlaylist.items == null || audioServicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == audioServicePlaylist.items.size())) {
                        audioServicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        sameList = true;
                    }
                }

                //Otherwise shuffle the service's list on its own
                if (!sameList) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        //Store it for next time
        SharedPreferences prefs = this.getSharedPreferences("com.alvifen.sihr.AudioActivity", Context.MODE_PRIVATE);
        // Stored under PLAYLIST_MODE in the named file that getShuffleMode reads.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) { showToast(toastMessage); }
    }

    /**
     * Sets the repeat mode and shows a toast if the message is not null or empty.
     * This makes sure to set the mode wherever the relevant components are.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        //Set the mode in the audio service if we have it
        if (audioService != null) { audioService.setRepeatMode(mode); }

        //And set the mode in the activity if we have it
        if (playlist != null) { playlist.repeatMode = mode; }

        updateRepeatIcon(mode);

        //Save the mode into shared prefs
        SharedPreferences prefs = this.getSharedPreferences("com.alvifen.sihr.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under REPEAT_MODE, which getRepeatMode reads back with OFF as its
                // default.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) { showToast(toastMessage); }
    }

    /**
     * Updates the shuffle icon for the given mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleImageView = findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    // SEQUENTIAL sets the shuffle drawable with the inactive tint; SHUFFLE keeps
                    // the current drawable and only switches to the accent tint.
                    shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the repeat icon for the given mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatImageView = findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            switch (mode) {
                case OFF:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // One-track repeat swaps in the repeat-one drawable; all-tracks uses the plain
                    // repeat drawable and differs from off only by the accent tint.
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /*
     * Here we prepare the context menu (the one shown when long pressing a track).
     * Each entry uses its own group so the chosen action can be told apart later.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Only valid indexes get a menu. Every entry's item id is the track index and its group id
        // is the action, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.get(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Group 6, track info, is offered only when the item exists; the other entries
                // also appear for a null item, under a generic header.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio; the notification, alarm and share
            // entries depend only on their flags.
            if (ringtoneEnabled && hasPhoneRadio()) { menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone); }
            if (notificationEnabled) { menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound); }
            if (alarmEnabled) { menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound); }
            if (shareEnabled) { menu.add(4, trackIndex, 0, R.string.audio_context_menu_share); }
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            // Request code 50 is the write-settings screen opened by
            // requestWriteSettingsPermission. Once permission is granted, the stored request
            // continues into the storage permission check; a refusal clears it.
            if (canWriteSettings()) {
                //Permission given
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) { handleRingtonePermission(pendingRingtoneType, pendingTrackIndex); }
            } else {
                //User chose not to give permission
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * Handles the context menu actions. The group id tells the action, the item id is the track index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean actionHandled = true;
        // Item ids are track indexes; -1 goes straight to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 pass their group number as the type code used through the whole
                // chain: write-settings permission first, then storage permission, then
                // setRingtone.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleRingtonePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleRingtonePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleRingtonePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                // Share builds a single-track description and falls back to the activity title
                // when it comes out empty.
                case 4:
                    if (shareEnabled) {
                        Intent sendIntent;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.get(trackIndex);
                            if (trackItem != null) {
                                String shareText = describeTrack(trackItem);
                                if (shareText.length() == 0) { shareText = getString(R.string.listening_to, ActivityNames.getTitle(this, activityClassIndex)); }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                sendIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            sendIntent = null;
                        }
                        if (sendIntent != null) { startActivity(sendIntent); }
                    }
                    break;
                // Track info stores the item for onPrepareDialog and opens progress dialog 3,
                // whose preparation starts the lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.get(trackIndex);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            pendingInfoItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    //Download this track in the cache and play it
                    if (playlist != null) {
                        // Only downloadable, non-live items are downloaded. Without a bound cache
                        // service the request goes as a DOWNLOAD intent that starts the service,
                        // with the autoplay extra true.
                        AudioItem trackItem = playlist.get(trackIndex);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(trackItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.alvifen.sihr.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.alvifen.sihr.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.alvifen.sihr.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    //Download this track in the cache without playing it
                   if (playlist != null) {
                        AudioItem trackItem = playlist.get(trackIndex);
                        // Same as group 11 but with autoplay false, both on the bound service and
                        // in the intent.
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(trackItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.alvifen.sihr.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.alvifen.sihr.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.alvifen.sihr.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    //Cancel a running download
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.get(trackIndex);
                        if (trackItem != null) {
                            String mediaUri = trackItem.uri;
                            // Only a DOWNLOADING item is cancelled, by sending a CANCEL intent to
                            // the downloader through the cache service's context; a QUEUED item
                            // gets no action here.
                            if (cacheService.cache != null && mediaUri != null && mediaUri.length() > 0) {
                                CacheItem.Status status = cacheService.cache.getStatus(mediaUri);
                                if (status == CacheItem.Status.QUEUED) {
                                } else if (status == CacheItem.Status.DOWNLOADING) {
                                    Intent intent = new Intent("com.alvifen.sihr.FileDownloader.action.CANCEL",
                                            null,
                                            cacheService.getApplicationContext(),
                                            FileDownloader.class);
                                    intent.putExtra("com.alvifen.sihr.extra.FROM_URI", mediaUri);
                                    cacheService.startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both play the chosen track.
                    playTrack(trackIndex);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(trackIndex);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service is playing this list and the chosen
                // track is its current one; otherwise the command is ignored.
                case 16:
                    //Pause the track if it is the one playing
                    if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                        audioService.startOffset = 0;
                        audioService.setContinuePlayback(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    //Stop the track if it is the one playing
                    if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                        audioService.startOffset = 0;
                        audioService.setContinuePlayback(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    //Rewind the track to its start
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // Rewind seeks the service to 0 only for the current track of this list;
                        // for any other track, with a cache service bound, only setItemStatusAt is
                        // called with 0 and the item's present status.
                        if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                            audioService.startOffset = 0;
                            audioService.setContinuePlayback(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemStatusAt(playlist.getUri(trackIndex), 0, cacheService.getStatus(playlist.getUri(trackIndex)));
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemStatusAt(playlist.getUri(trackIndex), 0, cacheService.getStatus(playlist.getUri(trackIndex)));
                            changed = true;
                        } else {
                            changed = false;
                        }
                        // The list is redrawn only when something was reset.
                        if (changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) { adapter.notifyDataSetChanged(); }
                        }
                    }
                    break;
                case 19:
                    //Remove the track from the cache
                    if (playlist != null) {
                        AudioItem trackItem = playlist.get(trackIndex);
                        if (trackItem != null) {
                            // Delete goes to the bound cache service directly, or as a DELETE
                            // intent when it is not bound.
                            if (cacheService != null) {
                                cacheService.deleteItem(trackItem.uri);
                            } else {
                                Intent intent = new Intent("com.alvifen.sihr.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.alvifen.sihr.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups and id -1 go to the superclass; handled groups return true
                    // even when their checks skipped the action.
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return actionHandled;
    }

    /**
     * Plays the track at the specified position in the playlist.
     */
    private void playTrack(int index) {
        //Set the selected track as the playlist's current track
        if (playlist != null) { playlist.setCurrentIndex(index); }

        //If the index is a valid track and an audio service exists, start the service on it
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        // The item is read from the adapter's playlist rather than the activity's field. A null
        // adapter, adapter playlist or item means nothing is started, although the selection has
        // already moved.
        AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.get(index) : null) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startOffset = 0;
            audioService.setContinuePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.alvifen.sihr.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes updateSeekBar fetch the new now-playing text.
            trackTitleView = null;

            // When not yet bound, the play intent itself is used to bind, and serviceStarting
            // keeps onStart from binding again.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Both buttons share one listener that switches on which button was pressed; back or an
     * outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused and given new text, so quick toggles update the message on
            // screen rather than queuing several.
            if (toast == null) { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Asks the ringtone service to set the given track as ringtone, notification or alarm sound.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order: mounted external storage, a playlist, a valid index, a non-live
        // item, and a phone radio when the type is ringtone. Passing all sends the item, the
        // playlist folder and the RingtoneManager type to SetRingtoneService.
        boolean sdCardAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (sdCardAvailable) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.get(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.alvifen.sihr.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.alvifen.sihr.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.alvifen.sihr.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, unless it is older than the given age.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers by broadcast: LOADED installs the file's playlist, NOT_LOADED makes
        // the receiver call expandPlaylist.
        Intent intent = new Intent("com.alvifen.sihr.Audio27420.PlaylistManager.action.LOAD",
                null,
                this,
                Audio27420_PlaylistManager.class);
        intent.putExtra("com.alvifen.sihr.PlaylistManager.extra.FILENAME", "Audio27420_playlist.json");
        // The age limit is passed straight to the manager, which decides whether the saved file is
        // too old.
        intent.putExtra("com.alvifen.sihr.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Asks the playlist manager to expand the playlist from the resources.
     * The manager broadcasts when it's done, and the receiver then refreshes the playlist view.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.alvifen.sihr.Audio27420.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio27420_PlaylistManager.class);

        //Set up the playlist
        Playlist.Builder builder = new Playlist.Builder(this);
        // The builder carries path, modes and owner class but no tracks; the manager fills those
        // from the resource arrays named below.
        builder.path = "Audio27420/playlist_259363_270287_27420";
        builder.sourceType = Playlist.SourceType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        //Hand the playlist to the manager so that it can work on it
        Audio27420_PlaylistManager.setCurrentPlaylist(builder.build());

        // The arrays are passed as resource ids for the manager to read itself.
        intent.putExtra("com.alvifen.sihr.PlaylistManager.extra.FILES_RES_ID", R.array.Audio27420_track_files);
        intent.putExtra("com.alvifen.sihr.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio27420_track_titles);
        intent.putExtra("com.alvifen.sihr.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio27420_track_descriptions);
        intent.putExtra("com.alvifen.sihr.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio27420_track_types);
        intent.putExtra("com.alvifen.sihr.PlaylistManager.extra.FILENAME", "Audio27420_playlist.json");
        // Saving after expansion is why the EXPANDED receiver branch does not save.
        intent.putExtra("com.alvifen.sihr.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        //Show the expanding status in the refresh menu item
        showRefreshIcon();
    }

    private String getTypeLabel(int ringtoneType) {
        String typeString;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: typeString = getString(R.string.ringtone);break;
            case RingtoneManager.TYPE_NOTIFICATION: typeString = getString(R.string.notification_sound);break;
            case RingtoneManager.TYPE_ALARM: typeString = getString(R.string.alarm_sound);break;
            default:
                // Only the three RingtoneManager types are accepted; every call here passes one of
                // them.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeString;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio27420_activity_title);

        //Inflate the music controls
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            // NO_ID keeps the inflated root's own id rather than giving it the stub's id.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) { viewStub.setVisibility(View.GONE); }
        }

        if (playButton == null) { playButton = findViewById(R.id.play); }
        if (playButton != null) { playButton.setOnClickListener(this); }

        if (pauseButton == null) { pauseButton = findViewById(R.id.pause); }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }
        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) { prev.setOnClickListener(this); }
        ImageButton next = findViewById(R.id.next);
        if (next != null) { next.setOnClickListener(this); }

        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) { shuffle.setOnClickListener(this); }
        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) { repeat.setOnClickListener(this); }

        // The adapter is attached later by refreshPlaylistView.
        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        //Determine the class index
        if (activityClassIndex == -1) {
            // Finds this class in the activity class list by comparing the package name, a dot and
            // each entry with the full class name; with no match the index stays -1.
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String myName = getClass().getName();
            String packageName = getPackageName() + ".";
            int foundIndex = -1;
            for (int i = 0, n = classNames.length; i < n; i++) {
                if (myName.equals(packageName + classNames[i])) {
                    foundIndex = i;
                    break;
                }
            }
            activityClassIndex = foundIndex;
        }

        boolean checkingTrackInfo = false;

        //See if we have a pending request for track info or the dialog is showing
        if (savedInstanceState != null) {
            // Restores the track info state saved in onSaveInstanceState under the same keys.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastFailedUri = savedInstanceState.getString("LastBad7Html");
            this.pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was running when the activity was recreated.
            checkingTrackInfo = checkingTrackInfo || this.pendingInfoItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved status text is shown again at once.
            if (this.statusText != null) { setTrackTitle(this.statusText); }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingAutoPlay = false;

        /*
         * If the PlaylistManager is busy we wait for its broadcast, showing the progress if it is expanding.
         */
        if (Audio27420_PlaylistManager.isLoadingOrExpanding(this)) {

            // On a fresh start the refresh action is enabled when the playlist is expandable;
            // after recreation the saved flags are kept.
            if (savedInstanceState == null) {
                refreshNeeded = Playlist.isExpandable(this);
                playlistExpandable = refreshNeeded;
            }

            // During expansion the busy spinner shows; a load simply waits for the manager's
            // broadcast.
            if (Audio27420_PlaylistManager.isExpanding(this)) { showRefreshIcon(); }

        } else {
            // With the manager idle, an expandable playlist is loaded through the manager, while a
            // fixed one is built here synchronously from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                //Enable the refresh action and ask the PlaylistManager to load the playlist file.
                refreshNeeded = true;

                //A saved file older than a day is reloaded; while track info is involved any saved file is used.
                loadPlaylist(checkingTrackInfo || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio27420/playlist_259363_270287_27420";
                // RESOURCES format with the tracks set directly, so no round trip through the
                // manager is needed.
                builder.format = Playlist.Builder.Format.RESOURCES;

                Resources resources = getResources();

                builder.setTracks(
                        resources.getStringArray(R.array.Audio27420_track_files),
                        resources.getStringArray(R.array.Audio27420_track_titles),
                        resources.getStringArray(R.array.Audio27420_track_descriptions),
                        resources.getStringArray(R.array.Audio27420_track_types)
                );

                builder.sourceType = Playlist.SourceType.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                //Update the list with the built playlist
                refreshPlaylistView();
            }
        }

        //Set the stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adView = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adView);

        //Initialize the orientation state variable
        Display orientationDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (orientationDisplay != null) {
            // The display rotation at creation is recorded in lastRotation.
            lastRotation = orientationDisplay.getRotation();
        }

        //Set the theme colours
        applyThemeColors(-1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Any running lookup is cancelled and its item dropped along with the service reference.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
    }

    /*
     * Here we check to see if the audio service is playing our playlist.
     */
    private boolean isPlayingPlaylist() {
        // Judged by Playlist.isSame; a null service or playlist gives false. Many handlers rely on
        // a true result implying a non-null service.
        if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist())) {
            return true;
        } else {
            return false;
        }
    }

    /*
     * Before Android 6.0 settings can always be written; from then on the user must allow it.
     */
    private boolean canWriteSettings() {
        // Writing system settings needs the user's grant from API 23; earlier versions need none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /*
     * Here we check to see if the device has a phone radio.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // Without a telephony manager the device is treated as having a radio.
        if (tm == null) { return true; }
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the request, then needs WRITE_EXTERNAL_STORAGE. The type index doubles as the
     * permission request code, so onRequestPermissionsResult maps 1, 2 and 3 back to ringtone,
     * notification and alarm. When already granted, the sound is set at once and the pending
     * request cleared.
     */
    private void handleRingtonePermission(int typeIndex, int trackIndex) {
        pendingRingtoneType = typeIndex;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When a rationale is due, a confirm dialog asks first: OK requests the permission
                // with the stored type as its code, while cancel or back clears the request.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio27420.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;

                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        typeIndex);
            }
        } else {
            //Install the ringtone
            switch (typeIndex) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to allow writing the system settings, remembering the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        // The request is stored before leaving for the settings screen; onActivityResult with code
        // 50 resumes it.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen opens for this app's own package.
                        intent.setData(Uri.parse("package:" + "com.alvifen.sihr"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /*
     * Here is where we bind to the audio service.
     * We also register our receivers so that we can react to the messages coming from the services.
     */
    @Override protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        //Bind to the audio service (and create it if needed)
        if (!serviceBound && !serviceStarting) {
            // Set before binding so a second onStart while connecting does not bind again.
            serviceStarting = true;
            Intent intent = new Intent("com.alvifen.sihr.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.alvifen.sihr.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound separately, tracked by its own flag.
        if (!cacheBound) {
            bindService(new Intent("com.alvifen.sihr.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        //Register this activity to listen to messages from the audio service.
        if (audioServiceReceiver == null) {
            // Receivers are registered here and unregistered in onStop, so their broadcasts only
            // arrive while the activity is started.
            IntentFilter filter = new IntentFilter("com.alvifen.sihr.broadcast.STATE_CHANGED");
            filter.addAction("com.alvifen.sihr.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.alvifen.sihr.broadcast.POSITION_CHANGED");
            filter.addAction("com.alvifen.sihr.broadcast.TRACK_CHANGED");
            filter.addAction("com.alvifen.sihr.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) { registerReceiver(audioServiceReceiver, filter); }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alvifen.sihr.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.alvifen.sihr.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) { registerReceiver(ringtoneReceiver, filter); }
        }


        //Register to get the playlist manager's messages
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alvifen.sihr.Audio27420.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.alvifen.sihr.Audio27420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.alvifen.sihr.Audio27420.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.alvifen.sihr.Audio27420.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.alvifen.sihr.Audio27420.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) { registerReceiver(playlistReceiver, filter); }
        }

        // Rebuilds the seekbar, which onStop cleared.
        updateSeekBar();
    }

    /**
     * Builds the share text for one track. Example: title Song, artist A, no album and year 1999
     * give Song (A, 1999); a remote item then gets a space and its URI. With no title the URI is
     * used, or else an empty string, and the result is wrapped in the listening-to string.
     */
    private String describeTrack(AudioItem item) {
        String title;
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                //Append the artist, album and year that are known
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) { title += ", " + album; }
                        if (hasYear) { title += ", " + year; }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) { title += ", " + year; }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                //Add the URL of remote tracks
                if (item.isRemote()) {
                    if (title.length() > 0) { title += " "; }
                    title += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }
        } else {
            title = "";
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Applies a new colour to the theme
     */
    private void applyThemeColors(int newAccentColor) {
        //Resolve the accent color from the toolbar theme or use the given one
        if (newAccentColor == -1) {
            // -1 asks for the toolbar theme's text colour; with no toolbar theme attribute the
            // current accent is kept.
            int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        } else {
            accentColor = newAccentColor;
        }

        //Derive the inactive color from the accent color
        inactiveColor = accentColor;
        // The inactive colour is derived from the accent through the toolbar theme, or equals the
        // accent when no theme is set.
        int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarTheme), accentColor);
        }

        //Set the new color on the individual items that use accent color
        ImageView playImage = findViewById(R.id.play);
        // Transport buttons and texts take the accent, while shuffle and repeat take the inactive
        // colour until their update methods retint them by mode.
        if (playImage != null) { playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }

        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null) { pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }

        TextView currentTrackText = findViewById(R.id.track_title);
        if (currentTrackText != null) { currentTrackText.setTextColor(accentColor); }

        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null) { currentTimeText.setTextColor(accentColor); }

        ImageView backImage = findViewById(R.id.prev);
        if (backImage != null) { backImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }
        ImageView nextImage = findViewById(R.id.next);
        if (nextImage != null) { nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }

        ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) { shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); }
        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null) { repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); }

        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) { totalTimeText.setTextColor(accentColor); }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a lookup is running; onCreate reads it back to know
        // a lookup was under way.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the info dialog is
        // showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position and player state are written on every pause.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override protected void onStop() {
        super.onStop();

        // The file is not saved while the manager is itself saving or expanding.
        if (playlistExpandable && !Audio27420_PlaylistManager.isSavingOrExpanding(this)) { savePlaylistToFile(); }

        // Cancelling and clearing the task lets the next start run a new sync; the field is
        // cleared only here, so the sync runs at most once between start and stop.
        if (cacheSyncTask != null) { cacheSyncTask.cancel(true); cacheSyncTask = null; }

        //Unbind from the audio service
        if (serviceBound || serviceStarting) {
            // The binding is released, also while it is still connecting or after the service
            // disconnected, and both flags reset, so onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) { unbindService(cacheConnection); cacheBound = false; }

        //Unregister from the AudioService receiver
        if (audioServiceReceiver != null) { unregisterReceiver(audioServiceReceiver); audioServiceReceiver = null; }

        //Unregister from the SetRingtoneService receiver
        if (ringtoneReceiver != null) { unregisterReceiver(ringtoneReceiver); ringtoneReceiver = null; }

        //Unregister from the playlist manager receiver
        if (playlistReceiver != null) { unregisterReceiver(playlistReceiver); playlistReceiver = null; }

        // Cached views are dropped; the lazy lookups and updateSeekBar fetch them again.
        trackTitleView = null;

        seekBar = null;

        hideRefreshIcon();
    }

    /**
     * Points the manager's static current playlist at this list, then sends SAVE with the playlist
     * file name.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.alvifen.sihr.Audio27420.PlaylistManager.action.SAVE",
                null,
                this,
                Audio27420_PlaylistManager.class);
        intent.putExtra("com.alvifen.sihr.PlaylistManager.extra.FILENAME", "Audio27420_playlist.json");
        Audio27420_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshPlaylistView() {

        if (playlistView != null) {
            // The first call creates the adapter; later calls only swap the playlist it shows.
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Scrolls back to the row stored by savePlaylistState, 0 when none was stored.
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) { layoutManager.scrollToPosition(index); }
            }

            //Start the first track if auto play is pending and the service is idle or busy with another list
            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean servicePlayingThisList = playlist.isSame(audioService.getPlaylist());
                // Auto play starts track 0 when the service is stopped, or paused on another list;
                // the flag is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlayingThisList)) { playTrack(0); }
                pendingAutoPlay = false;
            }
        }
    }

    /*
     * Brings the playlist into the audio service, keeping the track the service is on selected in the new list.
     */
    private void syncWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Comparing field by field decides whether the activity's current list already
                // matches the service's.
                Playlist.ensureInitialized();
                Playlist current = this.playlist;
                boolean equal;
                // The same object, or every listed field equal, counts as equal, and then the
                // track search below is skipped.
                if (current == servicePlaylist) {
                    equal = true;
                } else if (current instanceof Playlist) {
                    equal = ObjectUtils.equal(servicePlaylist.path, current.path) && ObjectUtils.equal(servicePlaylist.title, current.title)
                            && ObjectUtils.equal(servicePlaylist.sourceType, current.sourceType) && ObjectUtils.equal(servicePlaylist.folder, current.folder)
                            && ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) && ObjectUtils.equal(servicePlaylist.startIndex, current.startIndex)
                            && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) && ObjectUtils.equal(servicePlaylist.flags, current.flags)
                            && ObjectUtils.equal(servicePlaylist.items, current.items) && ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder);
                } else {
                    equal = false;
                }
                if (!equal) {
                    // A service list unrelated to the new one is left untouched: the method
                    // returns before setPlaylist.
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept if its item matches the service's current item;
                    // otherwise the current item is searched for in the new list.
                    if (index == -1 || !AudioItem.same(servicePlaylist.get(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            //Find the service's track in the new list, first by item, then by URI
                            index = -1;
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    // The search tries equals first, then the URI ignoring case.
                                    // Example: an item whose equals fails but whose URI differs
                                    // only in letter case is found by the second pass.
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied; -1 leaves the new list's selection as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied even when the lists were equal.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startOffset = 0;
        }
    }

    /*
     * True if the cached file of the given URI exists.
     */
    private boolean cachedFileExists(String uri) {
        // True only with a bound cache service, a non-empty URI and an existing file at the
        // service's path for it.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    private void startCacheSync() {
        // Needs both services and no existing task.
        if (audioService != null && cacheService != null && cacheSyncTask == null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private void showRefreshIcon() {
        // Swaps the refresh item's view for a spinner, or remembers to do so once the menu exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            progressWhenReady = false;

        } else {
            //Remember to show the progress once the menu is created
            progressWhenReady = true;
        }
    }

    private void hideRefreshIcon() {
        // Restores the plain refresh icon and cancels any deferred spinner.
        if (refreshMenuItem != null) { MenuItemCompat.setActionView(refreshMenuItem, null); }
        progressWhenReady = false;
    }

    /**
     * Plays the clicked track.
     */
    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index >= 0) {
            playTrack(index);

            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable list reloads on restart: EXPANDED status runs the expansion again,
        // SAVED reloads the file, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio27420_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // A saved file older than a day is not used.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }


    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Track info state: infoTask is the running lookup, pendingInfoItem the item it is for,
     * lastFailedUri the last stream whose lookup failed, and the trackInfo strings fill dialog 2.
     * Everything but the task and the view is saved and restored across recreation.
     */
    TrackInfoTask infoTask;
    AudioItem pendingInfoItem;
    private View trackInfoView;
    volatile String lastFailedUri;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY = 0;
    boolean showingTrackInfo = false;

    @Override protected Dialog onCreateDialog(int whichId) {
        Dialog dialog = null;
        switch (whichId) {
            case 3: {
                // Dialog 3 is the indeterminate progress shown during a lookup; cancelling it
                // cancels the task and removes the dialog so it is rebuilt next time.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            case 2: {
                // Dialog 2 holds the inflated info view, kept in trackInfoView for onPrepareDialog
                // and the scroll save; OK or cancel clears showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            default:
                dialog = super.onCreateDialog(whichId);
                break;
        }
        return dialog;
    }

    /**
     * Shows the track info dialog for the given track on the UI thread.
     * The "info" object is the stream metadata and may be null or empty.
     */
    private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {

        // The lookup state is cleared at once, and the UI work is posted through the handler.
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override public final void run() {
                    // The progress dialog is removed before dialog 2 is shown.
                    removeDialog(3);

                    if (info != null && info != ShoutcastInfo.empty()) {

                        String eol = System.getProperty("line.separator");

                        // A stream song title goes below the item title after a blank line; the
                        // stats block lists status, listeners, peak, maximum and bitrate, one per
                        // line.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder builder = new StringBuilder();
                        builder.append(info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(eol);
                        builder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(eol);
                        builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(eol);
                        builder.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(eol);
                        builder.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info carries no artist, album or year, so those sections hide.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewUri(item.uri);
                }
            });
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section's heading, rule and text are shown only when its string is non-empty; an
        // empty title shows the no-title text instead.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(R.id.title_text); if (textView != null) { if (trackInfoTitle != null && trackInfoTitle.length() > 0) { textView.setText(trackInfoTitle); } else { textView.setText(getString(R.string.track_has_no_title)); } }

                //Only show a section if its data is available
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                    if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                    if (textView != null) { textView.setText(trackInfoArtist); textView.setVisibility(View.VISIBLE); }
                } else {
                    if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                    if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                    if (textView != null) { textView.setVisibility(View.GONE); }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                    if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                    if (textView != null) { textView.setText(trackInfoAlbum); textView.setVisibility(View.VISIBLE); }
                } else {
                    if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                    if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                    if (textView != null) { textView.setVisibility(View.GONE); }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                    if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                    if (textView != null) { textView.setText(trackInfoYear); textView.setVisibility(View.VISIBLE); }
                } else {
                    if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                    if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                    if (textView != null) { textView.setVisibility(View.GONE); }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                    if (textView != null) { textView.setText(trackInfoShoutcast); textView.setVisibility(View.VISIBLE); }
                } else {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                    if (textView != null) { textView.setVisibility(View.GONE); }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                    if (textView != null) {
                        textView.setText(trackInfoDescription); textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the text is laid out, restoring
                        // the saved offset.
                        if (scrollView != null) { scrollView.post(new Runnable() { @Override public final void run() { scrollView.scrollTo(0, trackInfoScrollY); } }); }
                    }
                } else {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                    if (textView != null) { textView.setVisibility(View.GONE); }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingInfoItem;
            if (item != null) {
                // Streams use the stream metadata lookup unless this URI failed last time, in
                // which case the dialog shows at once with empty info.
                if (item.type.isLiveStream()) {
                    //Live streams: read the stream metadata unless it failed last time
                    if (isNewUri(item.uri)) {
                        this.pendingInfoItem = item;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onInfoLoaded(ShoutcastInfo info) {
                                // A failed lookup is not asked again.
                                if (info == null || info == ShoutcastInfo.empty()) { lastFailedUri = item.uri; showInfoFailedToast(); }
                                showTrackInfoDialog(item, info);
                            }
                        });
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfoDialog(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingInfoItem = item;
                    TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onInfoLoaded(AudioItem tags) {
                            // Falls back to the item's own fields when no tags were read; the
                            // description always comes from the item.
                            AudioItem source = tags != null ? tags : item;
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                            trackInfoTitle = source.title;
                            trackInfoAlbum = source.album;
                            trackInfoArtist = source.artist;
                            trackInfoYear = source.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // Assets open relative to the playlist folder. Example: folder music and URI
                    // a.mp3 open music/a.mp3; a null or empty folder opens the URI as it is.
                    if (item.isAsset()) {
                        //Read the tags of a bundled asset
                        AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                        infoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // A failed open shows the failure toast, then the dialog with the
                            // item's own data.
                            e.printStackTrace();
                            infoTask = null;
                            this.pendingInfoItem = null;
                            showInfoFailedToast();
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfoDialog(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other non-stream items are read remotely from their URI.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(tagListener);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                //Nothing to get the info of, remove the progress dialog
                if (handler != null) {
                    // With no item, the progress dialog is removed on the handler's next run.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    private void showInfoFailedToast() {
        // Toast needs a Looper thread, so it runs on the UI thread.
        runOnUiThread(new Runnable() { @Override public final void run() { Toast.makeText(Audio27420.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show(); } });
    }

    private boolean isNewUri(final String uri) {
        // True for any non-null URI that did not fail last time; null counts as not new.
        return (uri != null && !uri.equals(lastFailedUri));
    }

    /*
     * Brings the cache states of the playlist's tracks in line with the audio service and the files on storage.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; the task reads and updates the activity's services
         * through it.
         */
        Audio27420 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                boolean storageAvailable;
                // A read-only mount still counts as available.
                if (!Environment.MEDIA_MOUNTED.equals(externalStorageState) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
                    storageAvailable = false;
                } else {
                    storageAvailable = true;
                }
                // Queued downloads are only started while Wi-Fi is connected.
                boolean wifiConnected = NetworkUtils.isWifiConnected();
                if (activity.audioService != null) {
                    // The current item counts only when the service plays this list; otherwise
                    // AudioItem.empty() is compared instead.
                    boolean playingThisList = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingThisList) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.get(index);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent;
                            if (currentItem != null && track.uri != null && currentItem.uri != null) {
                                // URIs are compared after normalizeUri, ignoring case.
                                isCurrent = AudioItem.normalizeUri(track.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                isCurrent = false;
                            }
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // The cached flag is cleared when storage is unavailable or the
                                // cached file is gone.
                                if (cacheItem.cached && !(storageAvailable && activity.cachedFileExists(uri))) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                if (wifiConnected && status == CacheItem.Status.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(track.uri, false, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!playingThisList || !isCurrent)) {
                                    // A track marked playing or streaming that is no longer the
                                    // service's current one is set to STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, left as it is otherwise.
                            if (playingThisList && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the cached flags are checked.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.get(index);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).cached
                                    && !(storageAvailable && activity.cachedFileExists(uri))) {
                                activity.cacheService.setItemFlag(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The Boolean result is read by onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
