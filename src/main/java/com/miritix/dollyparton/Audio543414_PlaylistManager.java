/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file, EXPAND builds a fuller playlist from the current one plus string-array resources,
 * and SAVE writes the current playlist to a file. A successful LOAD or EXPAND stores its result in
 * the static current playlist, which EXPAND and SAVE read, so one of them or setCurrentPlaylist
 * must come first. Each step records a status both in a field and in private shared preferences,
 * where the static helpers read it without a service instance. Each outcome goes out as a local
 * broadcast, and a CANCEL intent is caught in onStartCommand on the main thread, which marks the
 * active store and expander cancelled for the worker to notice.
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

/**
 * Load, expand and save playlists asynchronously.
 */
public class Audio543414_PlaylistManager extends IntentService {

    /**
     * Constants.
     */

    private static final String PLAYLIST_MANAGER_STORE =
        "com.miritix.dollyparton.Audio543414.PlaylistManager";

    /**
     * Preference key holding the status as its enum name; setStatus writes it and readStatus reads
     * it back from the preferences file named by PLAYLIST_MANAGER_STORE.
     */
    private static final String PLAYLIST_MANAGER_STATUS = "STATUS";

    /**
     * Currently loaded playlist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Loader/saver for the current playlist.
     */
    private volatile Playlist.PlaylistStore playlistStore;

    /**
     * Expander to process an unexpanded playlist.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Status.
     */
    private volatile PlaylistStatus status =
        PlaylistStatus.UNKNOWN;

    /**
     * Is cancelled?
     */
    private volatile boolean cancelled;

    /**
     * Broadcaster.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Return intent with appropriate parameters to load a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent("com.miritix.dollyparton.Audio543414.PlaylistManager.action.LOAD", null, context,
                Audio543414_PlaylistManager.class);
        loadIntent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 makes loadPlaylist skip its staleness test, so this intent loads the file
        // however old it is; an intent without this extra gets the one-day default in
        // onHandleIntent instead.
        loadIntent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return loadIntent;
    }

    /**
     * Load playlist if not more than maxAge milliseconds old.
     * @param filename name of file to load
     * @param maxAge if greater than zero, maximum number of milliseconds old
     * a playlist can be
     * @return loaded playlist or null if failed
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Stays null on every path except a complete read; the status set alongside tells the
        // failures apart, except a cancel, which leaves the status at LOADING for onHandleIntent
        // to replace.
        Playlist playlist = null;
        // Kept in the field rather than a local so onStartCommand and onDestroy can mark this load
        // cancelled from the main thread while load runs.
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore!=null) {
            try {
                // Taken before load, so time spent reading the file does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);

                // Stop if loading was cancelled or failed
                if (playlistStore.isCancelled() || playlistStore.isFailed()) {
                    // Returns null. A failed read is an ERROR_LOADING; a cancel is reported by the
                    // caller.
                    if (!playlistStore.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return (playlist);
                }

                // Get timestamp and check age
                long age = now - playlistStore.timestamp;
                // Example: with maxAge 86400000 (one day) and a stored timestamp 90000000 ms
                // before now, age exceeds maxAge and the result is STALE; a timestamp later than
                // now gives a negative age and is also STALE. A maxAge of 0 or less turns off both
                // tests.
                if ((maxAge>0) && ((age<0) || (age>maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                    return (null);
                }

                // Load playlist
                playlist = playlistStore.readPlaylist(this);
                // FRESH is set only once readPlaylist returns without throwing; if it throws, the
                // catch blocks below set the status instead.
                setStatus(PlaylistStatus.FRESH);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return (playlist);
    }

    /**
     * Read status from shared preferences.
     * @param context context
     * @return status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has been committed yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = null;
        sp = context.getSharedPreferences(PLAYLIST_MANAGER_STORE,
                MODE_PRIVATE);
        if ((sp!=null) && sp.contains(PLAYLIST_MANAGER_STATUS)) {
            // The stored string is the enum name written by setStatus, so valueOf maps it back to
            // the same constant.
            status = PlaylistStatus.valueOf(sp.getString(PLAYLIST_MANAGER_STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return (status);
    }

    /**
     * Return prefix for PlaylistManager actions and broadcasts.
     * @return prefix
     */
    public static String getActionPrefix() {
        // Every action and broadcast name used in this class begins with this prefix; the extra
        // keys do not.
        return ("com.miritix.dollyparton.Audio543414.PlaylistManager.");
    }

    /**
     * Set current playlist.
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save playlist to the given file.
     * @param playlist playlist to write
     * @param filename name of file to write to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Save playlist
        if ((playlist!=null) && (filename!=null) &&
            (!"".equals(filename))) {
            // Saving is marked before the store is replaced so onDestroy, which checks for SAVING,
            // leaves this write alone.
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistStore means a later cancel or onDestroy acts on this saver, not on an
            // earlier load.
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore == null) {
                return;
            }

            try {
                playlistStore.write(this, filename);
                // On success the method returns after this broadcast, skipping the error status
                // and broadcast at the end.
                setStatus(PlaylistStatus.SAVED);
                // Broadcast success
                Intent saved = new Intent();
                saved.setAction("com.miritix.dollyparton.Audio543414.PlaylistManager.broadcast.PLAYLIST_SAVED");
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                saved.putExtra("com.miritix.dollyparton.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(saved);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException from write; the
        // error broadcast carries the filename, which may be null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Return current playlist.
     * @return current playlist
     */
    static Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }

    /**
     * Set status.
     * @param status new status
     */
    private void setStatus(PlaylistStatus status) {
        // The field feeds this instance's broadcasts and onDestroy; the preference copy lets
        // readStatus report it to code that has no service instance.
        this.status = status;

        SharedPreferences sp = null;
        sp = getSharedPreferences(PLAYLIST_MANAGER_STORE,
                MODE_PRIVATE);
        if (sp!=null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe!=null) {
                spe.putString(PLAYLIST_MANAGER_STATUS, status.name());
                // commit writes synchronously, so the new status is already stored when the worker
                // moves to its next step.
                spe.commit();
            }
        }
    }

    /**
     * Send error broadcast.
     * @param filename name of file loaded or saved or null if expanding
     * @param playlistId id of playlist expanded or null if loading or saving
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast error
        Intent error = new Intent();
        error.setAction("com.miritix.dollyparton.Audio543414.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is the field's current value, so every caller sets the failure status
        // before calling this method.
        error.putExtra("com.miritix.dollyparton.PlaylistManager.extra.STATUS", status.name());
        if (filename!=null) {
            error.putExtra("com.miritix.dollyparton.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId!=null) {
            error.putExtra("com.miritix.dollyparton.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }

    /**
     * Is playlist being expanded?
     * @param context
     * @return true if being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context)==PlaylistStatus.EXPANDING);
    }

    /**
     * Is playlist being loaded or expanded?
     * @param context
     * @return true if being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status==PlaylistStatus.LOADING) ||
                (status==PlaylistStatus.EXPANDING));
    }

    /**
     * Is playlist being saved or expanded?
     * @param context
     * @return true if being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status==PlaylistStatus.SAVING) ||
                (status==PlaylistStatus.EXPANDING));
    }

    public Audio543414_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio543414_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, and onHandleIntent runs only
        // after onCreate has set it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If not currently saving playlist, cancel any unfinished load
        if (status!=PlaylistStatus.SAVING) {
            // A save in progress is left to finish; otherwise a store still loading or saving is
            // marked CANCELLED so the worker sees the load as cancelled.
            if (playlistStore != null) {
                if (playlistStore.isLoading() || playlistStore.isSaving()) {
                    playlistStore.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
            }
        }
        // Cancel any unfinished expand
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.miritix.dollyparton.Audio543414.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true from the moment the
                // intent is handled.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.miritix.dollyparton.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra
                    ("com.miritix.dollyparton.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    /* 1 day */ 86400000L);

                // A null or empty filename fails at once with ERROR_LOADING, without touching any
                // file.
                if ((filename==null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Load playlist
                Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancellation is tested before the null check, so a cancelled load is reported
                // with CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED; the expander is non-null
                // here only if an earlier EXPAND on this instance created it.
                if (cancelled ||
                    ((playlistStore!=null) && playlistStore.isCancelled()) ||
                    ((expander!=null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Send unloaded broadcast if failed to load playlist
                if (playlist==null) {
                    Intent unloaded = new Intent();
                    unloaded.setAction("com.miritix.dollyparton.Audio543414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    unloaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded, such as STALE, NOT_FOUND
                    // or ERROR_LOADING as set by loadPlaylist.
                    unloaded.putExtra("com.miritix.dollyparton.PlaylistManager.extra.STATUS", status.name());
                    unloaded.putExtra("com.miritix.dollyparton.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(unloaded);
                    return;
                }

                // Broadcast loaded playlist
                if (playlist != null) {
                    Intent loaded = new Intent();
                    loaded.setAction("com.miritix.dollyparton.Audio543414.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced before AudioService is told and the
                    // broadcast is sent, so receivers that call getCurrentPlaylist see the new
                    // one.
                    setCurrentPlaylist(playlist);
                    AudioService.onPlaylistLoaded(playlist);
                    loaded.putExtra("com.miritix.dollyparton.PlaylistManager.extra.FILENAME", filename);
                    loaded.putExtra("com.miritix.dollyparton.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(loaded);
                }

            } else if ("com.miritix.dollyparton.Audio543414.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                // EXPAND works only on the current playlist, so it fails with ERROR_EXPANDING when
                // no LOAD or setCurrentPlaylist has supplied one.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                Playlist expandedPlaylist = null;
                // Each of the four ids must name a string-array resource; 0, the default when an
                // extra is absent, names none.
                final int filesResourceId = intent.getIntExtra("com.miritix.dollyparton.PlaylistManager.extra.FILES_RES_ID",
                    /* no resource id */ 0);
                final int titlesResourceId = intent.getIntExtra
                    ("com.miritix.dollyparton.PlaylistManager.extra.TITLES_RES_ID",
                    /* no resource id */ 0);
                final int descriptionsResourceId = intent.getIntExtra
                    ("com.miritix.dollyparton.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    /* no resource id */ 0);
                final int trackTypesResourceId = intent.getIntExtra
                    ("com.miritix.dollyparton.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    /* no resource id */ 0);
                final String filename = intent.getStringExtra("com.miritix.dollyparton.PlaylistManager.extra.FILENAME");
                // A null filename passes this test as well; savePlaylist then rejects it and
                // reports ERROR_SAVING.
                final boolean saveAfterwards =
                    (!"".equals(filename)) ?
                    intent.getBooleanExtra("com.miritix.dollyparton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) :
                    false;
                // A cancel that arrived before expansion starts ends the intent here, before any
                // resource is read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander =
                            new Playlist.PlaylistExpander
                            (playlist.id, playlist.title);
                        if (expander != null) {
                            final String[] files =
                                res.getStringArray(filesResourceId);
                            final String[] titles =
                                res.getStringArray(titlesResourceId);
                            final String[] descriptions =
                                res.getStringArray(descriptionsResourceId);
                            final String[] trackTypes =
                                res.getStringArray(trackTypesResourceId);
                            expander.expandMode = playlist.expandMode;
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;
                            expander.ownerClass = playlist.ownerClass;
                            expandedPlaylist =
                                expander.addTracks(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }
                // A cancel during addTracks or build is reported as CANCELLED_EXPANDING even when
                // a playlist was built.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Broadcast expanded playlist
                if (expandedPlaylist != null) {
                    // EXPANDED is stored first; saving afterwards moves the status on to SAVING
                    // and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent expanded = new Intent();
                        expanded.setAction("com.miritix.dollyparton.Audio543414.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expanded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Making the expanded playlist current means a later SAVE writes the
                        // expanded form.
                        setCurrentPlaylist(expandedPlaylist);
                        expanded.putExtra
                            ("com.miritix.dollyparton.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expanded);
                    }
                    // Save if requested
                    if (saveAfterwards) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // Reached whenever the expander produced nothing, including when getResources
                    // returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if ("com.miritix.dollyparton.Audio543414.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist stores SAVING again and then SAVED or ERROR_SAVING, or ERROR_SAVING
                // at once when there is no current playlist.
                setStatus(PlaylistStatus.SAVING);
                // Save current playlist
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra("com.miritix.dollyparton.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.miritix.dollyparton.Audio543414.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set cancelled flag if a cancel intent comes in
        if ((intent!=null) && "com.miritix.dollyparton.Audio543414.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

            // LOAD reads this flag after loading, and EXPAND reads it before expanding.
            cancelled = true;

            if (playlistStore != null) {
                playlistStore.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // Stop this service
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent does nothing for it.
        return (super.onStartCommand(intent, flags, startId));
    }
}
