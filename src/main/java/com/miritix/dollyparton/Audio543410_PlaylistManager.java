/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * field and in private shared preferences, so the static helpers can query progress from any
 * context without a service instance. A loaded or expanded playlist is kept in a static field that
 * later EXPAND and SAVE requests read. Because of this, a playlist must first be made current by
 * LOAD or setCurrentPlaylist. CANCEL requests are caught in onStartCommand before they queue, and
 * they flag the running store or expander as cancelled.
 */
package com.miritix.dollyparton;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio543410_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.miritix.dollyparton.Audio543410.PlaylistManager.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * The preferences file name is the action prefix without its trailing dot, because substring
	 * drops the last character.
	 */
	private static final String SHARED_PREFS_FILE = ACTION_PREFIX.substring(
			0, ACTION_PREFIX.length() - 1);

	// preference key
	private static final String KEY_STATUS = "STATUS";

	// extras
	private static final String EXTRA_PREFIX = "com.miritix.dollyparton.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives a single service instance and stays set across requests while the
	 * process lives; LOAD and EXPAND replace it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	// broadcast manager
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	// playlist classes
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistExpander expander;

	// status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only a CANCEL sets this, on the main thread, while the worker thread reads it; volatile
	 * makes the write visible there.
	 */
	private volatile boolean cancelled;

	public Audio543410_PlaylistManager() {
		super("Audio543410_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent with a max age of 0, which loadPlaylist treats as accepting a saved
	 * playlist of any age; without this extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
				ctx, Audio543410_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the store loaded without cancel or failure and its timestamp
	 * passes the age check. Every other outcome returns null, with status set to STALE, NOT_FOUND
	 * or ERROR_LOADING, or left unchanged on cancel for the caller to report.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;
		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				// now is taken before load, so time spent reading the file does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();
				store.load(this,
						filename);

				// If open was cancelled or hit an error, null is returned. An error is an
				// ERROR_LOADING; the caller reports a cancel.
				if (!store.isCancelled() && !store.isFailed()) {
					long playlistAge = now - store.timestamp;
					// A maxAge of zero or less skips the check; otherwise the age must lie within
					// 0..maxAge, so a timestamp in the future counts as stale. Example: now 10000,
					// timestamp 4000 and maxAge 5000 give an age of 6000, which is over the limit,
					// so STALE and null.
					if (maxAge <= 0L
							|| (playlistAge >= 0L && playlistAge <= maxAge)) {
						p = store.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!store.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfEx) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Reads the status last written by setStatus, from any context and whether or not the service
	 * runs. With no stored key it returns UNKNOWN; otherwise the stored enum name is parsed back
	 * with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences shPrefs = ctx.getSharedPreferences(SHARED_PREFS_FILE,
				Context.MODE_PRIVATE);
		if (shPrefs != null && shPrefs.contains(KEY_STATUS))
			ret = PlaylistStatus.valueOf(shPrefs.getString(KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		return ret;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Writes p to filename and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a
	 * null or empty filename, or an IOException all end in ERROR_SAVING and an error broadcast
	 * instead.
	 */
	private void savePlaylist(Playlist p, String filename) {
		boolean success = false;
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistStore(p);
			if (store == null)
				return;
			try {
				store.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				success = true;
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// success stays false both for rejected arguments and for a failed write, so both paths
		// share this error report.
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field first, then persists the enum name. commit writes synchronously, so
	 * readStatus sees the new value before any broadcast that follows this call.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// put the current status in shared preferences so it can be accessed
		// whether or not this service is running
		SharedPreferences shPrefs = getSharedPreferences(SHARED_PREFS_FILE,
				Context.MODE_PRIVATE);
		if (shPrefs != null) {
			SharedPreferences.Editor edt = shPrefs.edit();
			if (edt != null) {
				edt.putString(KEY_STATUS, status.name());
				edt.commit();
			}
		}
	}

	/**
	 * Carries the current status name as the reason, so callers set the status before calling; the
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A store still loading or saving is marked cancelled unless the status is SAVING, so an
		// in-progress save is left to finish.
		if (status != PlaylistStatus.SAVING && store != null
				&& (store.isLoading() || store.isSaving()))
			store.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
		// Cancels an expander that is running or pending, so it does not keep working after the
		// service ends.
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the max age defaults to 86400000 ms, which is 24 hours.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist p = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancel from onStartCommand
					// wins even if a playlist was read.
					if (cancelled
							|| (store != null && store
									.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						if (p != null) {
							Intent bcast = new Intent();
							bcast.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(p);
							// AudioService is told only once the load is known not cancelled.
							AudioService.onPlaylistLoaded(p);
							bcast.putExtra(EXTRA_FILENAME, filename);
							bcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcastManager.sendBroadcast(bcast);
						}
					} else {
						Intent bcast = new Intent();
						bcast.setAction(BROADCAST_PREFIX
								+ "PLAYLIST_NOT_LOADED");
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Status gives the reason: NOT_FOUND, STALE or ERROR_LOADING.
						bcast.putExtra(EXTRA_STATUS, status.name());
						bcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bcast);
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p, expandedPlaylist = null;
				String playlistId = null;
				p = getCurrentPlaylist();
				if (p == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = p.id;
				// Missing resource ids default to 0; each id is passed straight to getStringArray.
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesId = intent
						.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both the flag and a non-empty filename. A null filename still
				// passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
				// Checked before the expander is built, so a CANCEL that arrived earlier stops the
				// work before any resources are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				} else if (p != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(p.id,
								p.title);
						if (expander != null) {
							String[] filenames = res
									.getStringArray(filesId);
							String[] titles = res.getStringArray(titlesId);
							String[] descriptions = res
									.getStringArray(descriptionsId);
							String[] trackTypes = res
									.getStringArray(trackTypesId);
							// The expanded playlist keeps the source playlist's expand, shuffle
							// and repeat modes and its owner class; only the tracks come from the
							// resource arrays.
							expander.expandMode = p.expandMode;
							expander.shuffleMode = p.shuffleMode;
							expander.repeatMode = p.repeatMode;
							expander.ownerClass = p.ownerClass;
							expandedPlaylist = expander.addTracks(filenames, titles,
									descriptions, trackTypes).build();
						}
					}
				}

				// A cancel during expansion is reported as CANCELLED_EXPANDING even if build
				// returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, which becomes current
                    // just below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent bcast = new Intent();
						bcast.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						bcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(bcast);
					}
					// Saving runs after the PLAYLIST_EXPANDED broadcast, so listeners first see
					// the expansion and then either PLAYLIST_SAVED or an error for the save.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again; with no current playlist it ends in
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// this is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread when the intent arrives, ahead of the IntentService queue, which
	 * lets CANCEL interrupt a request already running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
				&& (getActionPrefix() + "action.CANCEL").equals(intent
						.getAction())) {
			cancelled = true;
			if (store != null)
				store.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// CANCEL is still passed on to the queue, where onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
