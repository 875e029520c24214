/*
 * Runs load, expand and save requests for one shared playlist on the IntentService worker thread,
 * one intent at a time, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus in the volatile status field and in shared preferences through writeStatus, so
 * other components can check progress with the static readStatus helpers. The loaded or expanded
 * playlist is kept in a static field: ACTION_EXPAND builds on it, so a load or setCurrentPlaylist
 * must come first, and ACTION_SAVE writes whatever it holds. Cancel requests are handled in
 * onStartCommand on the main thread, which sets volatile flags that the worker checks after each
 * long step.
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
 * A UI-less {@link IntentService} subclass that loads, expands and saves the current playlist and reports the result
 * through local broadcasts.
 */
public class Audio543398_PlaylistManager extends IntentService {
    /**
     * The action and broadcast names below are built from this prefix, so it must be initialised
     * first; getActionPrefix returns a constant, so the call is safe during static initialisation.
     */
    private static final String PREFIX_PLAYLIST_MANAGER = Audio543398_PlaylistManager.getActionPrefix();
    private static final String PREFIX_EXTRA = "com.miritix.dollyparton.PlaylistManager.extra.";
    private static final String PREFERENCES_NAME = "com.miritix.dollyparton.Audio543398.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    /**
     * Static so the playlist outlives each service instance: an IntentService stops itself once
     * its queue is empty, and later intents run in a new instance.
     */
    private static Playlist currentPlaylist = null;

    static final String ACTION_LOAD = PREFIX_PLAYLIST_MANAGER + "action." + "LOAD";
    static final String ACTION_EXPAND = PREFIX_PLAYLIST_MANAGER + "action." + "EXPAND";
    static final String ACTION_SAVE = PREFIX_PLAYLIST_MANAGER + "action." + "SAVE";
    static final String ACTION_CANCEL = PREFIX_PLAYLIST_MANAGER + "action." + "CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = PREFIX_PLAYLIST_MANAGER + "broadcast." + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX_PLAYLIST_MANAGER + "broadcast." + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX_PLAYLIST_MANAGER + "broadcast." + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = PREFIX_PLAYLIST_MANAGER + "broadcast." + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = PREFIX_PLAYLIST_MANAGER + "broadcast." + "ERROR";

    // Extra fields for load and save intents
    static final String EXTRA_FILENAME = PREFIX_EXTRA + "FILENAME";
    /**
     * A value of zero or less disables the age check in loadPlaylist. If the extra is absent,
     * onHandleIntent uses one day (86400000 ms).
     */
    static final String EXTRA_MAX_AGE_MILLISECS = PREFIX_EXTRA + "MAX_AGE_MILLISECS";

    // Extra field for broadcasts that refer to a playlist
    static final String EXTRA_PLAYLIST_ID = PREFIX_EXTRA + "PLAYLIST_ID";

    // Extra fields for expand intent
    static final String EXTRA_FILES_RES_ID = PREFIX_EXTRA + "FILES_RES_ID";
    /**
     * The files, titles, descriptions and track types extras hold string-array resource ids that
     * are passed to Resources.getStringArray. A missing extra reads as 0.
     */
    static final String EXTRA_TITLES_RES_ID = PREFIX_EXTRA + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX_EXTRA + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX_EXTRA + "TRACK_TYPES_RES_ID";
    /**
     * Saving after expanding also needs a non-empty EXTRA_FILENAME in the same intent.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX_EXTRA + "SAVE_AFTER_EXPANDING";

    // Extra fields for broadcasts
    static final String EXTRA_STATUS = PREFIX_EXTRA + "STATUS";

    /**
     * Volatile because the worker thread writes it, while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Replaced by each load or save on the worker thread and read on the main thread by
     * onStartCommand and onDestroy, which set its loadState to CANCELLED.
     */
    private volatile Playlist.PlaylistStore playlistStore;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Once set, it stays true for the rest of this service instance, because no shown code clears
     * it.
     */
    private volatile boolean cancelled;

    public static String getActionPrefix() {
        return "com.miritix.dollyparton.Audio543398.PlaylistManager.";
    }

    public Audio543398_PlaylistManager() {
        super(Audio543398_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent that loads the given playlist file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio543398_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store is cancelled only when the recorded status is not SAVING, so a save that is
        // under way keeps running while the service is destroyed.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
            playlistStore.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
        }

        // A pending expander is cancelled as well as a running one, so it cannot start building
        // after the service has gone.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier request. In onHandleIntent it
        // would wait behind that request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistStore != null) {
                playlistStore.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // onDestroy then also cancels any playlistStore or expander that is still running.
            stopSelf();
        }

        // The cancel intent is still queued by super, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads, expands or saves the playlist as requested by the input intent.
     *
     * @param intent input intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any file work, so isLoadingOrExpanding reports true for
                // the whole load.
                writeStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename is reported as ERROR_LOADING without touching the
                // playlistStore.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // A cancel outranks the result: even if a playlist was read, CANCELLED_LOADING
                    // replaces the status that loadPlaylist wrote, and the playlist is dropped.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is updated before AudioService and the receivers
                                // are told, so a receiver that calls getCurrentPlaylist sees the
                                // new playlist.
                                currentPlaylist = playlist;
                                AudioService.onPlaylistLoaded(playlist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // EXTRA_STATUS carries whatever loadPlaylist last wrote, for example
                            // STALE, NOT_FOUND or ERROR_LOADING. It is FRESH if readPlaylist
                            // returned null.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                writeStatus(PlaylistStatus.EXPANDING);

                // Reads the static field once, so a setCurrentPlaylist call during the expansion
                // does not change which playlist is expanded.
                Playlist existingPlaylist = currentPlaylist;
                if (existingPlaylist != null) {
                    String existingPlaylistId = existingPlaylist.id;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this test because "".equals(null) is false. In that
                    // case savePlaylist rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    final Playlist playlist;
                    // When a cancel arrived before this request started, nothing is built, and the
                    // method returns before any expander is created.
                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, existingPlaylist.id);

                        playlist = null;
                        return;
                    } else if (existingPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // A new expander is made for each request and stored in the field, so
                            // onStartCommand and onDestroy can cancel it. It is seeded with the
                            // existing id and title, so the expanded playlist keeps the same id.
                            expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copies the playback settings and owner of the existing playlist
                                // into the expander before the tracks are added and the playlist
                                // is built.
                                Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.shuffleMode = existingPlaylist.shuffleMode;
                                currentExpander.title = existingPlaylist.title;
                                currentExpander.repeatMode = existingPlaylist.repeatMode;
                                currentExpander.ownerClass = existingPlaylist.ownerClass;
                                playlist = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // A cancel that arrives during the build discards the result, and
                    // currentPlaylist stays the unexpanded playlist.
                    if (expander != null && expander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, existingPlaylistId);
                    } else {
                        if (playlist != null) {
                            // EXPANDED is stored before AudioService is notified, so readStatus no
                            // longer reports EXPANDING from that point on.
                            writeStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // The save runs on the same worker call, so the status moves on from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            writeStatus(PlaylistStatus.ERROR_EXPANDING);

                            broadcastError(null, existingPlaylistId);
                        }
                    }
                } else {
                    // Reached when nothing was loaded or set, so there is no playlist to expand.
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                writeStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever the static field holds. If it is null, savePlaylist writes
                // ERROR_SAVING and broadcasts an error.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns null on cancel, failure, stale data, a missing file or an IOException. It writes the
     * matching status in each case except a cancel, which onHandleIntent reports. The time is
     * taken before the load, so the age is measured from the start of the request.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Create the playlist store and call its load method.
        playlistStore = new Playlist.PlaylistStore();

        if (playlistStore != null) {
            try {
                long timestamp = System.currentTimeMillis();
                // A load can end with the store cancelled or failed instead of throwing, so both
                // flags are checked before its data is used.
                playlistStore.load(this, filename);

                if (playlistStore.isCancelled() || playlistStore.isFailed()) {
                    // Nothing to parse. A cancel is reported by the caller.
                    if (!playlistStore.isCancelled()) {
                        writeStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = timestamp - playlistStore.timestamp;

                    // For example, with the one-day default of 86400000 and a store written two
                    // hours earlier, age is 7200000 and the playlist is read. A store timestamp
                    // later than now gives a negative age, which counts as STALE unless
                    // maxAgeMillisecs is 0 or less.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = playlistStore.readPlaylist(this);

                        writeStatus(PlaylistStatus.FRESH);
                    } else {
                        writeStatus(PlaylistStatus.STALE);

                        return null;
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves the playlist to the given file and broadcasts the result.
     *
     * @param playlist the playlist to save.
     * @param filename the filename of the playlist to save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Both the playlist and the filename are required. Failing either check falls through to
        // the error path at the end of the method.
        if (playlist != null && filename != null && !"".equals(filename)) {
            writeStatus(PlaylistStatus.SAVING);

            // Create the playlist store and call its save method.
            playlistStore = new Playlist.PlaylistStore(playlist);
            // The store built from the playlist replaces the field, so onDestroy sees it while the
            // write is in progress.
            if (playlistStore != null) {
                try {
                    // SAVED is written and broadcast only if this write returns without throwing.
                    playlistStore.write(this, filename);

                    writeStatus(PlaylistStatus.SAVED);

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // Returning here keeps a successful save from reaching the error path below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached for a null playlist, a null or empty filename, or an IOException during the
        // write.
        writeStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously on the calling worker thread, so readStatus in another component
     * sees the new value as soon as this returns.
     */
    private void writeStatus(PlaylistStatus status) {
        this.status = status;

        // Store the playlist status in shared preferences.
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers tell a cancel from a failure by EXTRA_STATUS, because the status in the field was
     * written just before each call. The filename and playlist id are added only when they are
     * known.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     *
     * @return the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Store a reference to the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * See whether the stored playlist status says that an expansion is in progress.
     *
     * @param context the context whose shared preferences hold the status.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted value rather than asking a running service, so it reflects the last
        // status written, even after the service has stopped.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * See whether the stored playlist status says that a load or an expansion is in progress.
     *
     * @param context the context whose shared preferences hold the status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * See whether the stored playlist status says that a save or an expansion is in progress.
     *
     * @param context the context whose shared preferences hold the status.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Read the playlist status saved in shared preferences.
     *
     * @param context the context whose shared preferences hold the status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
            // The stored string is an enum name written by writeStatus, and valueOf maps it back
            // to the constant.
            status = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }
}
