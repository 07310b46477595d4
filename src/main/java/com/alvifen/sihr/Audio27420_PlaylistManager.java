/*
 * Background IntentService that loads, expands and saves a playlist, one request at a time on its
 * worker thread. The result is kept in a static currentPlaylist shared with other components. Each
 * step writes a PlaylistStatus both to a field and to private SharedPreferences, so other
 * components can poll it through readStatus and the is… helpers. Each outcome is announced with a
 * broadcast carrying a file name, a playlist id or a status. A CANCEL intent is caught in
 * onStartCommand on the main thread, which flags the running loader or expander while the worker
 * is still busy.
 */
package com.alvifen.sihr;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio27420_PlaylistManager
        extends IntentService {

    /**
     * These hold the job in progress. They are volatile because onStartCommand and onDestroy, on
     * the main thread, read and cancel them while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.Persister      loader;
    private volatile Playlist.Expander expander;
    /**
     * Set by CANCEL and never reset in this class. Any later LOAD or EXPAND handled by the same
     * instance therefore also reports cancellation.
     */
    private volatile boolean                 cancelled;

    // Keep current playlist accessible.
    private volatile PlaylistStatus status;
    /**
     * Static, so it outlives each service instance. LOAD and EXPAND replace it, and EXPAND and
     * SAVE act on it.
     */
    private static Playlist            currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return Audio27420_PlaylistManager.currentPlaylist;
    }

    /**
     * Default constructor for IntentService (must call super constructor with name of matching worker thread).
     */
    public Audio27420_PlaylistManager() {
        super(  "Audio27420_PlaylistManager" );
        // UNKNOWN is held only in memory; nothing reaches SharedPreferences until the first
        // setStatus.
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns a Playlist only when the file loads without failure or cancellation and is young
     * enough. Otherwise it returns null with STALE, NOT_FOUND or ERROR_LOADING recorded. When
     * loader.isCancelled() is true and the state is not FAILED, no status is set here, and the
     * caller reports the cancellation.
     */
    private Playlist loadPlaylist( final String fileName, final long maxAgeMillis ) {
        Playlist result = null;
        this.loader = new Playlist.Persister();
        if ( null != this.loader ) {
            try {
                final long loadStart = System.currentTimeMillis();
                this.loader.load( this, fileName );
                if ( ! this.loader.isCancelled() && ( this.loader.state != Playlist.Persister.State.FAILED )) {
                    // Age is measured from the start of this load back to the stored timestamp.
                    // Example: with a one-day limit (86,400,000 ms), a file stamped two hours
                    // earlier has age 7,200,000 and is FRESH. A negative age counts as STALE
                    // unless maxAgeMillis <= 0, which turns the age check off.
                    final long age = loadStart - this.loader.timestamp;
                    if ( maxAgeMillis <= 0 || ( age >= 0 && age <= maxAgeMillis ) ) {
                        result = new Playlist( this.loader, this );
                        this.setStatus( PlaylistStatus.FRESH );
                    } else {
                        this.setStatus( PlaylistStatus.STALE );
                    }
                } else if ( this.loader.state == Playlist.Persister.State.FAILED ) {
                    this.setStatus( PlaylistStatus.ERROR_LOADING );
                }
            }

            catch ( final FileNotFoundException e ) {
                this.setStatus( PlaylistStatus.NOT_FOUND );
            }

            catch ( final IOException e ) {
                e.printStackTrace();
                this.setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return result;

    }

    /**
     * Writes list to a private app file and broadcasts PLAYLIST_SAVED with the file name. A null
     * list, a null or empty file name, or any IOException from opening, writing, flushing or
     * closing ends instead in ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist( final Playlist list, final String filename ) {

        if (( null != list ) && ( null != filename ) && ! "".equals( filename ) ) {
            this.setStatus( PlaylistStatus.SAVING );
            // The loader field now points at this save, so CANCEL and onDestroy act on it.
            // onDestroy leaves it alone while the status is SAVING.
            this.loader = new Playlist.Persister( list );
            try {
                if ( null != this.loader ) {
                    this.loader.state = Playlist.Persister.State.RUNNING;
                    DataOutputStream dos = null;
                    try {
                        // MODE_PRIVATE truncates any existing file of that name, so the write
                        // replaces the previous contents.
                        dos = new DataOutputStream( new BufferedOutputStream( this.openFileOutput( filename, Context.MODE_PRIVATE ) ) );
                        this.loader.write( dos );
                        this.loader.state = Playlist.Persister.State.FINISHED;
                    }
                    catch ( final IOException e ) {
                        // The persister is marked FAILED before rethrowing so its state matches
                        // the outcome; the outer catch then reports the error.
                        this.loader.state = Playlist.Persister.State.FAILED;
                        throw e;
                    }
                    finally {
                        if ( null != dos ) {
                            // flush() and close() can throw too, which also ends in the outer
                            // catch; close() runs even when flush() throws.
                            try { dos.flush(); } finally { dos.close(); }
                        }
                    }

                    // Reached only when write, flush and close all succeeded.
                    this.setStatus( PlaylistStatus.SAVED );
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction( "com.alvifen.sihr.Audio27420.PlaylistManager.broadcast.PLAYLIST_SAVED" );
                    broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    broadcastIntent.putExtra( "com.alvifen.sihr.PlaylistManager.extra.FILENAME", filename );
                    this.sendBroadcast( broadcastIntent );
                }
                // Returning here skips the error reporting below, which only the rejected-input
                // and IOException paths reach.
                return;
            }

            catch ( final IOException e ) {
                e.printStackTrace();
            }
        }

        this.setStatus( PlaylistStatus.ERROR_SAVING );
        this.broadcastError( filename, null );
    }

    /**
     * Stores the status in the field and in SharedPreferences under STATUS. commit() writes
     * synchronously, so readStatus in another component sees the new value once this returns.
     */
    private void setStatus( final PlaylistStatus status ) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences( "com.alvifen.sihr.Audio27420.PlaylistManager", Context.MODE_PRIVATE );
        if ( null != sharedPreferences ) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if ( null != editor ) {
                editor.putString( "STATUS", status.name() );
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast carrying the current status name, so setStatus must be called
     * first for the right reason to go out. A null file name or playlist id is left out of the
     * extras.
     */
    private void broadcastError( final String filename, final String playlistId ) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( "com.alvifen.sihr.Audio27420.PlaylistManager.broadcast.ERROR" );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra( "com.alvifen.sihr.PlaylistManager.extra.STATUS", this.status.name() );
        if ( null != filename ) {
            broadcastIntent.putExtra( "com.alvifen.sihr.PlaylistManager.extra.FILENAME", filename );
        }
        if ( null != playlistId ) {
            broadcastIntent.putExtra( "com.alvifen.sihr.PlaylistManager.extra.PLAYLIST_ID", playlistId );
        }
        this.sendBroadcast( broadcastIntent );
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus( final ContextWrapper context ) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences( "com.alvifen.sihr.Audio27420.PlaylistManager", Context.MODE_PRIVATE );
        if ( null != sharedPreferences ) {
            if ( sharedPreferences.contains( "STATUS" ) ) {
                result = PlaylistStatus.valueOf( sharedPreferences.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
            }
        }
        return result;
    }

    /**
     * These helpers read the persisted status, so any ContextWrapper can ask without a reference
     * to the running service.
     */
    static boolean isExpanding( final ContextWrapper context ) {
        return ( readStatus( context ) == PlaylistStatus.EXPANDING );
    }

    static boolean isLoadingOrExpanding( final ContextWrapper context ) {
        final PlaylistStatus status = readStatus( context );
        return (( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING ));
    }

    static boolean isSavingOrExpanding( final ContextWrapper context ) {
        final PlaylistStatus status = readStatus( context );
        return (( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING ));
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE acts on.
     */
    static void setCurrentPlaylist( final Playlist playlist ) {
        currentPlaylist = playlist;
    }

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onStartCommand(android.content.Intent,int,int)
     */
    @Override
    public int onStartCommand( final Intent intent, final int flags, final int startId ) {
        // CANCEL is handled here on the main thread, because onHandleIntent runs intents one after
        // another and would see it only after the current job ends. The intent is still passed to
        // super, so it is queued and later reaches onHandleIntent, where it does nothing.
        if (( null != intent ) && "com.alvifen.sihr.Audio27420.PlaylistManager.action.CANCEL".equals( intent.getAction() ) ) {
            this.cancelled = true;
            if ( null != this.loader ) {
                this.loader.state = Playlist.Persister.State.CANCELLED;
            }
            if ( null != this.expander ) {
                this.expander.cancel();
            }
            // After stopSelf, onDestroy cancels any loader or expander still pending or running.
            this.stopSelf();
        }
        return super.onStartCommand( intent, flags, startId );
    }

    /**
     * onDestroy override ensures that workers are killed when service is stopped.
     */
    @Override
    public void onDestroy() {
        // A persister is not cancelled while the status is SAVING, so a save in progress goes on.
        // A pending or running load is cancelled. The expander is cancelled whatever the status
        // is.
        if ( PlaylistStatus.SAVING != this.status ) {
            if (( null != this.loader )
                    && (( Playlist.Persister.State.PENDING == this.loader.state ) || ( Playlist.Persister.State.RUNNING == this.loader.state ))) {
                this.loader.state = Playlist.Persister.State.CANCELLED;
            }
        }
        if (( null != this.expander ) &&
                (( Playlist.Expander.State.PENDING == this.expander.state ) || ( Playlist.Expander.State.RUNNING == this.expander.state )) ) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent( final Intent intent ) {
        // Runs on the worker thread, one intent at a time; the action string picks LOAD, EXPAND,
        // SAVE or CANCEL.
        if ( intent != null ) {
            final String action = intent.getAction();
            if ( "com.alvifen.sihr.Audio27420.PlaylistManager.action.LOAD".equals( action ) ) {
                Playlist result;
                this.setStatus( PlaylistStatus.LOADING );
                final String fileName    = intent.getStringExtra( "com.alvifen.sihr.PlaylistManager.extra.FILENAME" );
                // The default age limit is one day.
                final long   maxAgeMillis = intent.getLongExtra( "com.alvifen.sihr.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS );
                // A null or empty file name skips loading and reports ERROR_LOADING.
                if (( null != fileName ) && ! "".equals( fileName ) ) {
                    result = this.loadPlaylist( fileName, maxAgeMillis );
                    // Cancellation is checked before the result, so a cancelled run reports
                    // CANCELLED_LOADING even if a playlist was read. The expander check also
                    // catches an expander cancelled during an earlier request on this instance.
                    if ( this.cancelled || ( null != this.loader && this.loader.isCancelled() ) || ( null != this.expander && this.expander.isCancelled() ) ) {
                        this.setStatus( PlaylistStatus.CANCELLED_LOADING );
                        this.broadcastError( fileName, null );
                    }
                    else if ( null != result ) {
                        if ( null != result ) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction( "com.alvifen.sihr.Audio27420.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            // The loaded playlist becomes the shared current playlist before the
                            // broadcast, so receivers can read it through getCurrentPlaylist.
                            Audio27420_PlaylistManager.currentPlaylist = result;
                            broadcastIntent.putExtra( "com.alvifen.sihr.PlaylistManager.extra.FILENAME", fileName );
                            this.sendBroadcast( broadcastIntent );
                        }
                    }
                    else {
                        // A load that produced nothing and was not cancelled sends the status that
                        // loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING, in the
                        // STATUS extra.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction( "com.alvifen.sihr.Audio27420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        broadcastIntent.putExtra( "com.alvifen.sihr.PlaylistManager.extra.STATUS", this.status.name() );
                        broadcastIntent.putExtra( "com.alvifen.sihr.PlaylistManager.extra.FILENAME", fileName );
                        this.sendBroadcast( broadcastIntent );
                    }
                }
                else {
                    this.setStatus( PlaylistStatus.ERROR_LOADING );
                    this.broadcastError( fileName, null );
                }
            }
            else if ( "com.alvifen.sihr.Audio27420.PlaylistManager.action.EXPAND".equals( action ) ) {
                // EXPAND works on currentPlaylist, using four string-array resources whose ids
                // come from the intent; a missing id extra defaults to 0.
                this.setStatus( PlaylistStatus.EXPANDING );
                Playlist pl   = Audio27420_PlaylistManager.currentPlaylist;
                Playlist result;
                String   plId = null;
                if ( null != pl ) {
                    plId = pl.id;
                    final int filesResId        = intent.getIntExtra( "com.alvifen.sihr.PlaylistManager.extra.FILES_RES_ID", 0 );
                    final int titlesResId       = intent.getIntExtra( "com.alvifen.sihr.PlaylistManager.extra.TITLES_RES_ID", 0 );
                    final int descriptionsResId = intent.getIntExtra( "com.alvifen.sihr.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
                    final int trackTypesResId   = intent.getIntExtra( "com.alvifen.sihr.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
                    final String fileName       = intent.getStringExtra( "com.alvifen.sihr.PlaylistManager.extra.FILENAME" );
                    // Saving after expansion needs the flag and a file name that is not empty. A
                    // null name passes this test and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = ( ! "".equals( fileName ) && intent.getBooleanExtra( "com.alvifen.sihr.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false ) );
                    /*
                     * Carry out the actual expansion but make sure to bail if we were cancelled.
                     */
                    if ( this.cancelled ) {
                        result = null;
                        this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        this.broadcastError( null, pl.id );
                    }
                    else if ( null != pl ) {
                        final Resources res = this.getResources();
                        if ( null != res ) {
                            // A new expander replaces the field so that CANCEL and onDestroy
                            // target this expansion. It takes the current playlist's id and name,
                            // then its artwork, author, category and summary.
                            this.expander = new Playlist.Expander( pl.id, pl.name );
                            if ( null != this.expander ) {
                                final String[] files        = res.getStringArray( filesResId );
                                final String[] titles       = res.getStringArray( titlesResId );
                                final String[] descriptions = res.getStringArray( descriptionsResId );
                                final String[] trackTypes   = res.getStringArray( trackTypesResId );
                                this.expander.artwork  = pl.artwork;
                                this.expander.author   = pl.author;
                                this.expander.category = pl.category;
                                this.expander.summary  = pl.summary;
                                // expand and build run the whole expansion on this worker thread;
                                // whether it was cancelled is checked afterwards.
                                result = this.expander
                                        .expand( files, titles, descriptions, trackTypes )
                                        .build();
                            }
                            else {
                                result = null;
                            }
                        }
                        else {
                            result = null;
                        }
                    }
                    else {
                        result = null;
                    }
                    // Cancellation during expansion takes priority over any result.
                    if ( ( null != this.expander ) && this.expander.isCancelled() ) {
                        this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        this.broadcastError( null, plId );
                    }
                    else if ( null != result ) {
                        this.setStatus( PlaylistStatus.EXPANDED );
                        if ( null != result ) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction( "com.alvifen.sihr.Audio27420.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            // The expanded playlist replaces the current one before
                            // PLAYLIST_EXPANDED is sent. If asked, it is then saved, which moves
                            // the status to SAVING and then SAVED or ERROR_SAVING.
                            Audio27420_PlaylistManager.currentPlaylist = result;
                            broadcastIntent.putExtra( "com.alvifen.sihr.PlaylistManager.extra.PLAYLIST_ID", result.id );
                            this.sendBroadcast( broadcastIntent );
                        }
                        if ( saveAfterExpanding ) {
                            this.savePlaylist( result, fileName );
                        }
                    }
                    else {
                        this.setStatus( PlaylistStatus.ERROR_EXPANDING );
                        this.broadcastError( null, plId );
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so ERROR_EXPANDING is
                    // reported without an id.
                    this.setStatus( PlaylistStatus.ERROR_EXPANDING );
                    this.broadcastError( null, null );
                }
            }
            else if ( "com.alvifen.sihr.Audio27420.PlaylistManager.action.SAVE".equals( action ) ) {
                // SAVE writes whatever currentPlaylist holds; when that is null, savePlaylist
                // reports ERROR_SAVING.
                this.setStatus( PlaylistStatus.SAVING );
                this.savePlaylist( Audio27420_PlaylistManager.currentPlaylist, intent.getStringExtra( "com.alvifen.sihr.PlaylistManager.extra.FILENAME" ) );
            }
            else if ( "com.alvifen.sihr.Audio27420.PlaylistManager.action.CANCEL".equals( action ) ) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

}
