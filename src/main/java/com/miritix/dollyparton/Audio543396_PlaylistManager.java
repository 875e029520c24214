/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught in onStartCommand on the main thread so they can flag work
 * already running. Each step writes its status to a field and to shared preferences, so the static
 * helpers can read it from other components. Results go out as local broadcasts, and the static
 * current playlist is replaced after a successful load or expansion. An expand request needs a
 * current playlist, which a load usually supplies, and a save writes whatever playlist is current.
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
 * Loads, expands and saves playlists in the background and reports the
 * results through local broadcasts.
 */
public class Audio543396_PlaylistManager extends IntentService {
  
  // Keep track of the current playlist, loaded from storage or expanded
  // from resources
  private static Playlist currentPlaylist;
  
  /**
   * Volatile because the worker thread replaces it while onStartCommand and onDestroy read and
   * mark it on the main thread.
   */
  private volatile Playlist.PlaylistStore playlistStorage;

  /**
   * Only ever set to true, so every later request handled by the same service instance sees the
   * cancel.
   */
  private volatile boolean cancelled;

  /**
   * Replaced for each expansion so that a cancel request or onDestroy can reach the one in
   * progress.
   */
  private volatile Playlist.PlaylistExpander playlistExpander;

  /**
   * Mirrored to shared preferences by setStatus so other components can read it through readStatus.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Obtained in onCreate, which runs before any intent is handled, so every broadcast below has a
   * sender.
   */
  private LocalBroadcastManager broadcaster;

  /**
   * The action and broadcast strings share the prefix returned by getActionPrefix, while the extra
   * keys use a different prefix.
   */
  private static final String ACTION_LOAD = "com.miritix.dollyparton.Audio543396.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.miritix.dollyparton.Audio543396.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.miritix.dollyparton.Audio543396.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.miritix.dollyparton.Audio543396.PlaylistManager.action.CANCEL";

  private static final String EXTRA_FILENAME = "com.miritix.dollyparton.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.miritix.dollyparton.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.miritix.dollyparton.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.miritix.dollyparton.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.miritix.dollyparton.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.miritix.dollyparton.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.miritix.dollyparton.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.miritix.dollyparton.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.miritix.dollyparton.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Receivers get these actions through the LocalBroadcastManager, so they stay inside this app.
   */
  private static final String BROADCAST_PLAYLIST_LOADED = "com.miritix.dollyparton.Audio543396.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.miritix.dollyparton.Audio543396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.miritix.dollyparton.Audio543396.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.miritix.dollyparton.Audio543396.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = "com.miritix.dollyparton.Audio543396.PlaylistManager.broadcast.ERROR";

  /**
   * This preferences file holds one key, STATUS, with the name of a PlaylistStatus constant.
   */
  private static final String PREFERENCES_NAME = "com.miritix.dollyparton.Audio543396.PlaylistManager";

  /**
   * Default constructor for this service.
   */
  public Audio543396_PlaylistManager() {
    super("Audio543396_PlaylistManager");
  }

  /**
   * Create an Intent to start playlist manager and load a playlist from local storage
   * 
   * @param context Context for creating the Intent
   * @param filename basename of data file in local storage
   * @return Intent
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent loadIntent = new Intent(ACTION_LOAD, null, context,
        Audio543396_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist; if this extra is missing,
    // onHandleIntent falls back to one day.
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
    return loadIntent;
  }
  
  /**
   * Get the user's cached copy of the playlist
   * 
   * @param filename filename of the playlist in local storage
   * @param maxAge milliseconds after which the stored copy counts as stale (0 or less: never)
   * @return the playlist, or null if any load error occurs or the cached copy is stale
   * 
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist returnValue = null;
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The store is kept in the field so that a cancel request can mark it while the load runs.
    this.playlistStorage = new Playlist.PlaylistStore(); 
    if (this.playlistStorage != null) {
      try {
        // The time is taken before the load starts, so the age is measured against the start of
        // the request.
        long now = System.currentTimeMillis();
        this.playlistStorage.load(this, filename);
        // A cancelled or failed open returns null; a failed one is an ERROR_LOADING, and the caller
        // reports a cancel.
        if (!this.playlistStorage.isCancelled() && !this.playlistStorage.isFailed()) {
          // Example: a maxAge of 86400000 and a copy stored 25 hours ago give an age of 90000000,
          // which returns STALE with null; a timestamp in the future gives a negative age and
          // counts as stale too.
          long age = now - playlistStorage.timestamp;
          if (maxAge > 0) {
            if (age < 0 || age > maxAge) {          
              setStatus(PlaylistStatus.STALE);
              return null;
            }
          }
          returnValue = this.playlistStorage.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
        } else if (!this.playlistStorage.isCancelled()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return returnValue;
              
      } catch (FileNotFoundException e) {
        // This catch must come before the IOException catch, because FileNotFoundException is a
        // subclass of it.
        status = PlaylistStatus.NOT_FOUND;
      } catch (IOException e) {
        e.printStackTrace();
        status = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(status);
    }
    
    return returnValue;
  }

  /**
   * The status comes from preferences rather than the field, so any component holding a context
   * can read it without a service instance; it is UNKNOWN until the first setStatus call.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(
                                    PREFERENCES_NAME,
                                    MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
 
  public static String getActionPrefix() {
    return "com.miritix.dollyparton.Audio543396.PlaylistManager.";
  }

  /**
   * Return the current playlist, or null if none 
   *
   * @return Playlist
   */
  static Playlist getCurrentPlaylist() {
    return Audio543396_PlaylistManager.currentPlaylist;
  }
  
  /**
   * Set the current playlist to the given playlist
   * 
   * @param playlist Playlist
   */
  static void setCurrentPlaylist(Playlist playlist) {
    Audio543396_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * Is the playlist being expanded?
   * 
   * @param contextWrapper context for checking preferences store
   * @return true if the playlist is currently expanding
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Is a playlist being loaded or expanded?
   *
   * @param contextWrapper context for checking preferences store
   * @return true if the playlist is currently loading or expanding
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    // Repeats the readStatus lookup and also accepts LOADING.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(
                                PREFERENCES_NAME, 
                                MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Is the playlist being saved or expanded?
   * 
   * @param contextWrapper context for checking preferences store
   */
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  /**
   * Get the local broadcast manager for sending messages to Activities
   * 
   * @see android.app.Service#onCreate()
   */
  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
   
  /**
   * Unless saving, stops a running playlistStorage; stops a running playlistExpander.
   * 
   * @see android.app.Service#onDestroy()
   */
  @Override
  public void onDestroy() {
    // A running load is marked cancelled when the service is destroyed, but a store is left
    // unmarked while the status is SAVING.
    if (this.status != PlaylistStatus.SAVING && this.playlistStorage != null && (this.playlistStorage.isLoading() || 
      this.playlistStorage.isSaving())) {
        this.playlistStorage.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
    }
    if (this.playlistExpander != null && (this.playlistExpander.isRunning() || 
      this.playlistExpander.isPending())) {
        this.playlistExpander.cancel();
    }
    super.onDestroy();
  }

  /**
   * An ACTION_CANCEL intent stops the running work and this service.
   * 
   * @param intent Intent
   * 
   * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
          final String action = intent.getAction();
          // A cancel request is handled here on the main thread, because queued requests would
          // otherwise wait behind the running one. It is then still queued, but onHandleIntent has
          // no branch for it.
          if (ACTION_CANCEL.equals(action)) {
              this.cancelled = true;
              if (this.playlistStorage != null) {
                this.playlistStorage.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
              }
              if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
              }
              stopSelf();
          }
      }
      return super.onStartCommand(intent, flags, startId);
  }


  /**
   * @param intent Intent
   * 
   * @see android.app.IntentService#onHandleIntent(android.content.Intent)
   */
  @Override
  protected void onHandleIntent(Intent intent) {
      if (intent != null) {
          final String action = intent.getAction();
          if (ACTION_LOAD.equals(action)) {
              // LOADING is written first so that isLoadingOrExpanding reports true for the whole
              // request.
              this.setStatus(PlaylistStatus.LOADING);
              final String filename = intent.getStringExtra(EXTRA_FILENAME);
              // Default maximum age: one day
              long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                              86400000L);
              
              Playlist playlist = null;
              // A null or empty filename skips storage entirely and is reported as ERROR_LOADING.
              if (filename != null && !"".equals(filename)) {
              playlist = loadPlaylist(filename, maxAge);
              // A cancel from the request flag, the store or the expander reports
              // CANCELLED_LOADING, even if a playlist was read.
              if (cancelled || ((playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null &&
                  playlistExpander.isCancelled()))) {
          
              this.setStatus(PlaylistStatus.CANCELLED_LOADING);
              this.broadcastError(filename, null);
              } else {
      
              if (playlist != null) {
                if (playlist != null) {
                  Intent retIntent = new Intent();
                  retIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                  retIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The static playlist and AudioService are updated before the broadcast, so
                  // receivers calling getCurrentPlaylist see the new playlist.
                  Audio543396_PlaylistManager.currentPlaylist = playlist;
                  AudioService.onPlaylistLoaded(playlist);
                  retIntent.putExtra(EXTRA_FILENAME, 
                      filename);
                  retIntent.putExtra(EXTRA_PLAYLIST_ID, 
                      playlist.id);
                  broadcaster.sendBroadcast(retIntent);
                }
              } else {
                Intent retIntent = new Intent();
                retIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                retIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The field status: NOT_FOUND, STALE or ERROR_LOADING.
                retIntent.putExtra(EXTRA_STATUS, status.name());
                retIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(retIntent);

              }
              }
              } else {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
              }
          } else if (ACTION_EXPAND.equals(action)) {
              // Expands the current playlist with the tracks from the given
              // string array resources.
              this.setStatus(PlaylistStatus.EXPANDING);
              // The id is captured here because the cancel and error reports below need it whether
              // or not the expansion builds a playlist.
              Playlist currentPlaylist = getCurrentPlaylist(); 
              if (currentPlaylist != null) {
                final String playlistId = currentPlaylist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = 
                    intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off the save after expanding; a null filename passes
                // through, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(filename) ? false :
                  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // A cancel that arrived before this request started ends it without building
                // anything.
                if (this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, currentPlaylist.id);
                  return;
                } else if (currentPlaylist != null) {
                  Resources resources = this.getResources();
                  if (resources != null) {
                    this.playlistExpander = new Playlist.PlaylistExpander(
                          currentPlaylist.id, currentPlaylist.title);
                    if (this.playlistExpander != null) {
                      String[] audioUrls = resources.getStringArray(filesResId);
                      String[] titles = resources.getStringArray(titlesResId);
                      String[] descriptions = resources.getStringArray(descriptionsResId);
                      String[] trackTypes = resources.getStringArray(trackTypesResId);
                      // The expanded playlist takes its expand, shuffle and repeat modes and its
                      // owner class from the current one.
                      this.playlistExpander.expandMode = currentPlaylist.expandMode;
                      this.playlistExpander.shuffleMode = currentPlaylist.shuffleMode;
                      this.playlistExpander.repeatMode = currentPlaylist.repeatMode;
                      this.playlistExpander.ownerClass = currentPlaylist.ownerClass;
                      expandedPlaylist = this.playlistExpander.addTracks(audioUrls, titles, 
                          descriptions, trackTypes).build();
                    }
                  }
                }
                
                // A cancel during the build is reported even when build returned a playlist, and
                // the static playlist is then left unchanged.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
                } else {
                  if (expandedPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    
                    // AudioService gets the expanded playlist; the static field is replaced only
                    // below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                      Intent retIntent = new Intent();
                      retIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                      retIntent.addCategory(Intent.CATEGORY_DEFAULT);
                      Audio543396_PlaylistManager.currentPlaylist = expandedPlaylist;
                      retIntent.putExtra(EXTRA_PLAYLIST_ID, 
                          expandedPlaylist.id);
                      broadcaster.sendBroadcast(retIntent);
                    }
                    // The save runs on the same worker thread after the expanded broadcast, so the
                    // stored status moves on from EXPANDED to SAVING and then SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding) {
                      this.savePlaylist(expandedPlaylist, filename);
                    }
                  } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                  }
                }
              } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
              }
          } else if (ACTION_SAVE.equals(action)) {
              this.setStatus(PlaylistStatus.SAVING);
              final String filename = intent.getStringExtra(EXTRA_FILENAME);
              // Saves the static current playlist, which is whatever the last load or expansion
              // stored.
              if (currentPlaylist != null) {
                this.savePlaylist(currentPlaylist, filename);
              } else {
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
              }
          }
      }
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist or a null or empty filename falls through to the error report at the end.
    if (playlist != null && filename != null && !"".equals(filename)) {
      this.setStatus(PlaylistStatus.SAVING);
      // The store is built around the playlist and kept in the field, but onDestroy does not mark
      // it while the status is SAVING.
      this.playlistStorage = new Playlist.PlaylistStore(playlist);
      if (this.playlistStorage != null) {
        try {
          this.playlistStorage.write(this, filename);
          this.setStatus(PlaylistStatus.SAVED);

          Intent retIntent = new Intent();
          retIntent.setAction(BROADCAST_PLAYLIST_SAVED);
          retIntent.addCategory(Intent.CATEGORY_DEFAULT);
          retIntent.putExtra(EXTRA_FILENAME, filename);
          broadcaster.sendBroadcast(retIntent);
          // The return skips the error report below, so reaching the end means invalid arguments
          // or an IOException.
          return;

        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    
    this.setStatus(PlaylistStatus.ERROR_SAVING);
    this.broadcastError(filename, null);
  }
    
  /**
   * The field feeds the error broadcasts, and the preference feeds readStatus in other components.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = this.getSharedPreferences(
                                    PREFERENCES_NAME,
                                    MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        // commit writes synchronously, so the new status is stored before any broadcast sent after
        // this call.
        editor.commit();
      }
    }
  }
  
  private void broadcastError(String filename, String playlistId) {
    Intent retIntent = new Intent();
    retIntent.setAction(BROADCAST_ERROR);
    retIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Receivers tell cancels from failures by this status name; the filename and the playlist id
    // are added only when given.
    retIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      retIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      retIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(retIntent);
  }
}
