/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * reporting each outcome as a local broadcast and as a PlaylistStatus. onHandleIntent dispatches
 * LOAD to loadPlaylist, EXPAND to a PlaylistExpander fed from four string-array resources, and
 * SAVE to savePlaylist. The static loadedPlaylist holds the last loaded or expanded playlist, so
 * EXPAND and SAVE need a prior LOAD or setCurrentPlaylist. Status is kept in a field and in shared
 * preferences, so the static query methods can read it from other components. CANCEL is acted on
 * in onStartCommand, which runs outside the job queue.
 */
package com.miritix.dollyparton;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio543425_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.miritix.dollyparton.Audio543425.PlaylistManager.";
    /**
     * Extra keys use this shorter prefix, which lacks the Audio543425 part of ACTION_PREFIX, so
     * senders and receivers must use these constants rather than rebuilding keys from the action
     * prefix.
     */
    private static final String EXTRA_PREFIX  = "com.miritix.dollyparton.PlaylistManager.";

    /**
     * Preferences file shared by setStatus and the static readStatus; KEY_STATUS holds a
     * PlaylistStatus name as a string.
     */
    private static final String PREFERENCES_NAME = "com.miritix.dollyparton.Audio543425.PlaylistManager";
    private static final String KEY_STATUS       = "STATUS";

    private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_ERROR           = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED  = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_STATUS       = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME     = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID  = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the product fits in an int before widening to
     * long. It applies only to a LOAD intent that carries no max-age extra.
     */
    private static final long   DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it outlives this service instance: the IntentService stops once its queue is
     * empty, and a later instance handling EXPAND or SAVE still finds the playlist an earlier LOAD
     * stored.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Both hold the helper for the current job so the main thread can cancel it from
     * onStartCommand or onDestroy; each load, save or expand replaces the relevant one.
     */
    private volatile Playlist.PlaylistStore   storage;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by CANCEL and never cleared here, so every later LOAD or EXPAND handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcaster;

    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service; onHandleIntent rejects a null or empty filename
        // with ERROR_LOADING.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio543425_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 means the loaded file is never treated as stale
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio543425_PlaylistManager() {
        super("Audio543425_PlaylistManager");
    }

    // returns null if the file is missing, unreadable, stale or the load was cancelled
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // A fresh store per load, published in the field before load starts so a CANCEL arriving
        // mid-read marks this store.
        storage = new Playlist.PlaylistStore();

        if (storage != null) {
            try {
                long dataTime = 0;

                long now = System.currentTimeMillis();

                // Reads the file and its timestamp; a missing file surfaces as
                // FileNotFoundException, other read errors as IOException, and a cancel or failure
                // as store flags checked next.
                storage.load(this, filename);

                if (storage.isCancelled() || storage.isFailed()) {
                    // nothing more to do if this was cancelled; a failed read is an ERROR_LOADING
                    if (!storage.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    dataTime = storage.timestamp;

                    long fileAge = now - dataTime;

                    // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now give
                    // fileAge 90,000,000, over the limit, so STALE and the playlist stays null. A
                    // future timestamp gives a negative age and is also STALE. A maxAge of 0 skips
                    // both tests.
                    if ((maxAgeMillisecs > 0) && ((fileAge < 0) || (fileAge > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is only parsed after the age test passes, so a stale file
                        // is never parsed.
                        playlist = storage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // This clause must precede the IOException one, its superclass, or it would be
                // unreachable and fail to compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null covers not-found, error, stale and cancelled; the status field, already set, tells
        // the caller which.
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus name; an absent key yields UNKNOWN.
                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets another component supply the playlist that EXPAND and SAVE work on without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    // save the given playlist to the given filename
    private void savePlaylist(Playlist playlist, String filename) {
        // Null playlist, null filename or empty filename all skip the write and fall through to
        // the ERROR_SAVING path below, as does a write that throws.
        boolean callFailed = (
            (playlist == null) ||
            (filename == null) ||
            ("".equals(filename))
        );

        if (!callFailed) {
            // SAVING is set before writing so onDestroy leaves this store alone and
            // isSavingOrExpanding reports it.
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistStore(playlist);

            if (storage == null) {
                return;
            }

            try {
                storage.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(playlistSavedIntent);
            } catch (IOException e) {
                e.printStackTrace();
                callFailed = true;
            }
        }
        
        if (callFailed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcastError copies the status field, so ERROR_SAVING must be set first for
            // receivers to see it.
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first for same-process readers; commit writes synchronously, so
     * readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String errorFilename, String errorPlaylistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is whatever the field holds at this moment; callers set it just before
        // calling.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (errorFilename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, errorFilename);
        }
        if (errorPlaylistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, errorPlaylistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read the persisted status rather than the field, so any component with a
     * Context can ask without a live service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (
            (status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING)
        );
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (
            (status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING)
        );
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, because every result path sends through it; local
        // broadcasts stay inside the app process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a running save is left alone; anything else still busy gets cancelled
        if (status != PlaylistStatus.SAVING) {
            if (storage != null) {
                if ( 
                    storage.isLoading() ||
                    storage.isSaving()
                ) {
                    // Marking the store CANCELLED is how an in-progress load is told to stop; load
                    // checks it through isCancelled.
                    storage.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding is true for the whole job,
                // including an early error exit.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without this extra gets the one-day limit. createLoadIntent always
                // sends 0, which turns the age check off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                boolean validFilename = ((filename != null) && (!"".equals(filename)));

                if (!validFilename) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // A load counts as cancelled if the CANCEL flag is set or either helper reports
                // cancellation; an expander left from an earlier EXPAND on this instance also
                // counts.
                boolean loadSucceeded = (
                    (!cancelled) &&
                    (
                        (storage == null) ||
                        (!storage.isCancelled())
                    ) &&
                    (
                        (expander == null) ||
                        (!expander.isCancelled())
                    )
                );

                // Cancellation wins over a successful read: even a parsed playlist is dropped and
                // CANCELLED_LOADING is reported.
                if (!loadSucceeded) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast, so a receiver that calls getCurrentPlaylist
                        // gets this playlist.
                        loadedPlaylist = playlist;
                        // AudioService is told before the broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(playlistLoadedIntent);
                    }
                } else {
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status lets a receiver tell NOT_FOUND, STALE and ERROR_LOADING apart,
                    // since all three reach this branch with a null playlist.
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(playlistNotLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist sourcePlaylist = loadedPlaylist;
                // EXPAND has nothing to build from without a playlist from LOAD or
                // setCurrentPlaylist.
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // the id of the loaded playlist, not of the expanded one
                String playlistId = sourcePlaylist.id;

                // Missing extras default to 0, which is never a valid resource id, so
                // getStringArray would throw Resources.NotFoundException; all four ids are
                // effectively required.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // True only when the flag is set and the filename is not empty. With the flag set
                // and no filename extra, null passes this test and savePlaylist then reports
                // ERROR_SAVING.
                boolean saveAfterExpanding = (
                    ("".equals(filename)) ||
                    (!intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                ) ? false : true;
                
                Playlist playlist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the source's id and title, then takes its
                        // expand, shuffle and repeat modes and owner class before tracks are
                        // added.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (expander != null) {
                            String [] files = resources.getStringArray(filesResId);
                            String [] titles = resources.getStringArray(titlesResId);
                            String [] descriptions = resources.getStringArray(descriptionsResId);
                            String [] trackTypes = resources.getStringArray(trackTypesResId);

                            // set up the loaded playlist info
                            expander.expandMode = sourcePlaylist.expandMode;
                            expander.shuffleMode = sourcePlaylist.shuffleMode;
                            expander.repeatMode = sourcePlaylist.repeatMode;
                            expander.ownerClass = sourcePlaylist.ownerClass;

                            // The four arrays are passed together and feed one track list built
                            // from them.
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during expansion stops here, so a cancelled result is neither published
                // nor saved.
                if (
                    (expander != null) &&
                    expander.isCancelled()
                ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    // can't save, bail out now
                    return;
                }

                if (playlist != null) {
                    // Order: EXPANDED status, AudioService notice, then loadedPlaylist is replaced
                    // before the broadcast so receivers reading getCurrentPlaylist get the
                    // expanded one.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        loadedPlaylist = playlist;
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(playlistExpandedIntent);
                    }

                    if (saveAfterExpanding) {
                        // The save moves status on to SAVING, then SAVED or ERROR_SAVING,
                        // overwriting EXPANDED.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // SAVE writes whatever loadedPlaylist holds; if nothing is loaded savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (storage != null) {
                    storage.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf without a start id asks for the whole service to stop, not only this
                // request, so onDestroy runs next.
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
}
