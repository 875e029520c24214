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
 * Service used for background loading, expanding and saving of playlists.
 * Work is done in a worker thread; results and errors are reported through
 * local broadcasts, and the last status is kept in shared preferences.
 */
public class Audio543405_PlaylistManager extends IntentService {

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = "com.miritix.dollyparton.Audio543405.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.miritix.dollyparton.Audio543405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.miritix.dollyparton.Audio543405.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.miritix.dollyparton.Audio543405.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.miritix.dollyparton.Audio543405.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PREFS_NAME = "com.miritix.dollyparton.Audio543405.PlaylistManager";
    // Actions
    private static final String ACTION_LOAD = "com.miritix.dollyparton.Audio543405.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.miritix.dollyparton.Audio543405.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.miritix.dollyparton.Audio543405.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.miritix.dollyparton.Audio543405.PlaylistManager.action.SAVE";
    // Intent extras
    private static final String EXTRA_PLAYLIST_ID = "com.miritix.dollyparton.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.miritix.dollyparton.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.miritix.dollyparton.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.miritix.dollyparton.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.miritix.dollyparton.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.miritix.dollyparton.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.miritix.dollyparton.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.miritix.dollyparton.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.miritix.dollyparton.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Preferences keys
    private static final String PREF_STATUS = "STATUS";
    /**
     * Shared by every instance and by callers through setCurrentPlaylist and getCurrentPlaylist.
     * It is written on the worker thread without synchronization, and it is replaced before the
     * loaded and expanded broadcasts go out.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onDestroy reads it on the main thread while the worker thread writes it in
     * setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by onStartCommand and read by the worker. Nothing in this class
     * clears it, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    /**
     * Constructor to set the worker thread's name.
     */
    public Audio543405_PlaylistManager() {
        super("Audio543405_PlaylistManager");
    }

    /**
     * Creates an intent to load a playlist file with the specified name
     * and a maximum age of zero (i.e. ignores file age).
     *
     * @param context  used to instantiate the intent
     * @param filename name of the playlist file
     * @return intent
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio543405_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check in loadPlaylist. Without this extra, onHandleIntent falls
        // back to a one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a file-based playlist with the specified name.
     *
     * @param filename     name of the previously saved playlist file
     * @param maxAgeMillis maximum allowed age of the file in milliseconds,
     *                     or 0 for no limit
     * @return loaded playlist, or <code>null</code> if the file could not be loaded,
     * loading was cancelled or the file is older than <code>maxAgeMillis</code>
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        // A new store per load, held in a field so that onStartCommand and onDestroy can cancel
        // the load in progress.
        playlistStore = new Playlist.PlaylistStore();

        if (playlistStore != null) {

            try {
                // Age is measured from when loading started, not from when it ended. Example: with
                // timestamp 90,000,000 ms earlier and maxAgeMillis 86,400,000, fileAge exceeds
                // the limit and the file is STALE.
                long loadStartTime = System.currentTimeMillis();

                // Load playlist file
                playlistStore.load(this, filename);

                // When the store reports cancellation or an error, null is returned. An error is an
                // ERROR_LOADING; the caller reports a cancel.
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    long fileAge = loadStartTime - playlistStore.timestamp;

                    // With a positive limit, a modification time in the future (negative age) also
                    // counts as stale. A limit of 0 skips the check entirely.
                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        // Stale
                        setStatus(PlaylistStatus.STALE);

                    } else {
                        // Read playlist
                        playlist = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!playlistStore.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the last status of this manager saved in its shared preferences.
     *
     * @param context to retrieve shared preferences
     * @return the last saved status of this manager
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name is no longer a constant.
            // Renaming PlaylistStatus constants therefore breaks reading a previously saved
            // status.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * The action and broadcast names begin with this prefix. The extras use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.miritix.dollyparton.Audio543405.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, skips writing and goes straight to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the field so that a cancel from onStartCommand targets this store.
            playlistStore = new Playlist.PlaylistStore(playlist);

            if (playlistStore == null) {
                return;
            }

            try {
                // Write playlist to file
                playlistStore.write(this, filename);
                // Status is stored before the broadcast, so receivers calling readStatus see
                // SAVED.
                setStatus(PlaylistStatus.SAVED);

                // Notify receivers
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                // Fall through to the error broadcast
                e.printStackTrace();
            }
        }

        // Reached both for invalid arguments and after an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Saves the specified status in this manager's shared preferences.
     *
     * @param status new status
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously. Every caller of setStatus runs on the worker
                // thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error while loading, expanding, or saving playlists.
     */
    private void broadcastError(final String filename, final String id) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current field value, so callers must call setStatus before broadcastError.
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (id != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        broadcaster.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks if this playlist manager is currently expanding a playlist.
     *
     * @param context to retrieve shared preferences
     * @return <code>true</code> or <code>false</code>
     */
    static boolean isExpanding(final ContextWrapper context) {
        // Based on the persisted status. If the process ends mid-expansion, this stays true until
        // another status is written.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if this playlist manager is currently loading or expanding a playlist.
     *
     * @param context to retrieve shared preferences
     * @return <code>true</code> if loading or expanding the current playlist, <code>false</code> otherwise
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if this playlist manager is currently saving or expanding a playlist.
     *
     * @param context to retrieve shared preferences
     * @return <code>true</code> if saving or expanding the current playlist, <code>false</code> otherwise
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onHandleIntent runs after onCreate, so broadcaster is set before any send.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop loading (unless saving) and expanding
        if (status != PlaylistStatus.SAVING && playlistStore != null
                && (playlistStore.isLoading() || playlistStore.isSaving())) {
            playlistStore.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
        }

        if (expander != null
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles intents (actions) to load, expand, save, or cancel playlists.
     *
     * @param workIntent used to determine action and parameters for loading/expanding/saving playlists
     */
    @Override
    protected void onHandleIntent(final Intent workIntent) {

        if (workIntent != null) {
            String action = workIntent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // Get filename from intent extra; default maximum age is one day
                String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // The one-day default (24 × 60 × 60 × 1000 = 86,400,000 ms) applies only when the
                // extra is absent.
                long maxAge = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if (filename == null || "".equals(filename)) {
                    // No filename? Signal (error and) return
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = null;

                // Load playlist from file
                playlist = loadPlaylist(filename, maxAge);

                // Cancelled at any time?
                if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    // Update status and exit
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Error loading playlist? Broadcast error
                if (playlist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);

                    // Exit
                    return;
                }

                if (playlist != null) {
                    // Broadcast
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // Set current playlist and send intent
                    currentPlaylist = playlist;
                    // Notify client
                    AudioService.onPlaylistLoaded(playlist);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcast);
                    return;
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands the shared current playlist. The intent carries no playlist.
                Playlist playlist = currentPlaylist;

                if (playlist == null) {
                    // No playlist given? Signal (error and) return
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Save playlist ID in case expander won't be initialized
                String id = playlist.id;

                // Get resource IDs from intent extras
                int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int textsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;

                // A null filename passes this check, so saving may be requested with no name;
                // savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // Cancelled?
                if (cancelled) {
                    // Update status and exit
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    playlist = null;
                    return;
                    // Not cancelled
                } else {
                    if (playlist != null) {
                        // Initialize expander with playlist ID and source
                        Resources res = getResources();

                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (expander != null) {
                                // Parse arrays of resourceIds
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] texts = res.getStringArray(textsResId);
                                String[] types = res.getStringArray(typesResId);
                                // Playlist-level fields are copied onto the expander before
                                // addTracks() builds the new playlist.
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                expander.ownerClass = playlist.ownerClass;
                                expander.title = playlist.title;
                                playlist = expander.addTracks(files, titles, texts, types).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                }

                // Cancelled at any time?
                if (expander != null && expander.isCancelled()) {
                    // Update status and exit
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }

                // Was playlist successfully expanded?
                if (playlist != null) {
                    // Update status
                    setStatus(PlaylistStatus.EXPANDED);

                    // Notify AudioService
                    AudioService.onPlaylistExpanded(playlist);

                    // Broadcast
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set current playlist and send intent
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }

                    // Saving follows the expanded broadcast, moving status through SAVING to SAVED
                    // or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                    // No, could not expand
                } else {
                    // Update status
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. A null current playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = workIntent.getStringExtra(EXTRA_FILENAME);

                // Save current playlist
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // Cancel loading or expanding
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistStore != null) {
                    playlistStore.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stop self
                stopSelf();
            }
        }

        // Queues every intent for onHandleIntent, including cancel intents.
        return super.onStartCommand(intent, flags, startId);
    }
}
