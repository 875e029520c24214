/*
 * Runs an audio player screen that lists a playlist in a RecyclerView, sends play, pause, stop,
 * skip, shuffle and repeat choices to a bound AudioService, and mirrors the service's state in a
 * seek bar, time labels and a track title. The playlist is built straight from resource arrays,
 * or, when those arrays call for expansion, it comes from Audio543398_PlaylistManager, which
 * loads, expands and saves it in the background and answers through local broadcasts handled by
 * PlaylistManagerReceiver. AudioServiceReceiver relays state changes, positions and now-playing
 * text, and a self-reposting Runnable moves the seek bar once a second during playback. Row
 * context menus lead to ringtone setting, sharing, downloads and track-info lookups; permission
 * steps park their request in pendingPermissionRequest and pendingTrackIndex until the user
 * answers. The service binding and all three receivers are set up in onStart and released in
 * onStop, so the screen reacts to the service only between those two calls.
 */
package com.miritix.dollyparton;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio543398 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {
    /**
     * Shows one row per track. Its adapter is created the first time refreshPlaylistAdapter runs
     * and afterwards only has its playlist swapped, so row click and context-menu listeners are
     * attached once.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set in playerConnection.onServiceConnected from the binder and cleared in onDestroy. It
     * stays null until the first connection, and almost every control path checks it before
     * sending commands.
     */
    private AudioService audioService;
    /**
     * Set only by cacheConnection when its service connects. While it is null, the download and
     * delete menu paths start AudioCacheService with an intent, while the cancel-download path
     * does nothing.
     */
    private AudioCacheService cacheService;
    /**
     * Remembers a refresh animation asked for before the options menu created refreshMenuItem;
     * onCreateOptionsMenu replays it. It is also saved in the instance state so a rotation during
     * expansion keeps the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Flipped on each run of the blink Runnable, so the current-time label alternates between
     * visible and invisible while playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. Whichever of
     * refreshPlaylistAdapter or onServiceConnected first has both a playlist and a service plays
     * it and resets it to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBinding is set as soon as
     * bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true, so a binding in flight is still released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * The refresh action of the options menu, or null when the menu is not built yet or the
     * refresh action was removed; start and stop of the refresh animation check it before touching
     * the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides in onCreateOptionsMenu whether the refresh action stays; it is true only when the
     * playlist was found expandable, and it is restored from the saved state on recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the track arrays describe a playlist that Audio543398_PlaylistManager has to
     * expand; it gates the load in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both playlist and service are ready;
     * refreshPlaylistAdapter and onServiceConnected clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Feature switches, all true at start, that decide which entries onCreateItemContextMenu adds
     * and which groups onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is compared
     * with the no_track string to decide whether the title needs replacing, and it is saved and
     * restored with the instance state.
     */
    private String statusText;
    private int toolbarColor;
    private Audio543398.AudioServiceReceiver audioServiceReceiver;
    private Audio543398.SetRingtoneReceiver ringtoneReceiver;
    private Audio543398.PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Pending ringtone request as a menu code (1 ringtone, 2 notification, 3 alarm) and the row it
     * was made for, held while a permission dialog or the system settings screen is open. -1 means
     * nothing is pending; every answer path resets both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * The playlist this screen shows. It can be a different object from the service's playlist;
     * matches() decides whether the service is playing this list, and onServiceConnected may
     * replace it with the service's own matching object.
     */
    private Playlist playlist;
    /**
     * True while the track info dialog should be on screen. It is saved in the instance state so
     * the dialog content survives recreation, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Contents of the track info dialog, written by showTrackInfo or restored from saved state and
     * read by onPrepareDialog; an empty or null value hides that row of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info text, captured in onSaveInstanceState and reapplied
     * after layout in onPrepareDialog; showTrackInfo sets it back to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * Track whose details are being fetched. It is set before the progress dialog opens, read by
     * onPrepareDialog to pick the fetch, saved as a parcelable across recreation, and cleared when
     * the result arrives or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    InfoLoadTask pendingTask;
    /**
     * URL compared in hasNewTrackHtml; a live stream whose URL equals it skips the metadata fetch.
     * It is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog and reused by onPrepareDialog
     * to fill rows and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    private AudioCache audioCache;
    private Audio543398.CacheSyncTask cacheSyncTask;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;
    /**
     * Display rotation read once in onCreate, or -1 when no display was returned.
     */
    private int rotation = -1;
    /**
     * Views looked up lazily. onStop drops trackTitleView and progressBar, and playTrackAt drops
     * trackTitleView, so they are found again against the current layout.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private static boolean enabled = true;
    /**
     * One checker shared by every instance of this screen; isParentReachable asks it about the
     * "material" theme.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    /**
     * Resource id of the app name, -1 until onCreate resolves it; share texts fall back to that
     * name when no track text is available.
     */
    int appNameId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so each new shuffle or repeat message replaces the text
     * of the same Toast object.
     */
    private Toast toast = null;
    /**
     * Tints for controls and indicators, both starting at 0xDFFFFFFF in the instance initializer
     * and recomputed from the toolbar theme in applyThemeColors; shuffle and repeat indicators use
     * the active tint when on and the inactive tint when off.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * Created in the instance initializer, so it posts to the thread that constructs the activity;
     * dialog work from showTrackInfo and onPrepareDialog goes through it.
     */
    private final Handler handler;
    /**
     * Drives the pause blink of the current-time label; started when the service pauses this list
     * and stopped on Preparing, Playing and Stopped.
     */
    private BlinkHelper blinkTask;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Reads the service position, updates the seek bar and label, and reposts itself every 1000 ms
     * while the service reports playing.
     */
    private Runnable progressUpdater;

    /**
     * Builds the share text for a track. With a title, non-empty album, artist and year go in
     * parentheses in that order, comma separated: title "Song", album "Live", year "1999" gives
     * "Song (Live, 1999)"; only artist "Band" gives "Song (Band)". Remote items then get a space
     * and their URI appended. Without a title the URI alone is used, and with neither the text
     * stays empty. The result always goes through the listening_to format string, even when the
     * text is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;

                String album = item.album;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                String artist = item.artist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                String year = item.year;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }

                    title = details + ")";
                }

                if (item.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * Second permission step for setting a track as a sound. The request is stored first so the
     * dialog listeners, onRequestPermissionsResult and onActivityResult can find it. Without
     * storage permission it either shows a rationale dialog or asks directly, using the menu code
     * as request code; with permission it starts SetRingtoneService at once.
     */
    private void setAudioAsTypeWithPermission(int ringtoneType, int pendingTrackIndex) {
        this.pendingPermissionRequest = ringtoneType;
        this.pendingTrackIndex = pendingTrackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when external storage
        // writing is not yet allowed.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // The rationale dialog is shown only when the system says the user should get an
            // explanation, for example after an earlier denial; otherwise the system prompt is
            // requested directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // DialogInterface passes -2 for the negative button and -1 for the
                        // positive one; showPermissionDialog wires both buttons to this same
                        // listener, so the button is told apart only by this value.
                        switch (which) {
                            case -2:
                                Audio543398.this.pendingPermissionRequest = -1;
                                Audio543398.this.pendingTrackIndex = -1;
                                break;
                            case -1:
                                // The stored menu code becomes the request code, which
                                // onRequestPermissionsResult maps back to a sound type.
                                ActivityCompat.requestPermissions(Audio543398.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio543398.this.pendingPermissionRequest);
                                break;
                            default:
                                Audio543398.this.pendingPermissionRequest = -1;
                                Audio543398.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio543398.this.pendingPermissionRequest = -1;
                        Audio543398.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }

        } else {
            // Menu codes map to SetRingtoneService types: 1 stays 1, 2 stays 2, and the alarm code
            // 3 becomes 4, the value getRingtoneTypeLabel labels as alarm sound. Any other code
            // starts nothing, but the pending values are still cleared.
            switch(ringtoneType) {
                case 1:
                    this.startSetRingtoneService(pendingTrackIndex, 1);
                    break;
                case 2:
                    this.startSetRingtoneService(pendingTrackIndex, 2);
                    break;
                case 3:
                    this.startSetRingtoneService(pendingTrackIndex, 4);
            }

            this.pendingPermissionRequest = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, accepting a copy no older
     * than maxAgeMillis. Its answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.miritix.dollyparton.Audio543398.PlaylistManager.action.LOAD", (Uri)null, this, Audio543398_PlaylistManager.class);
        loadIntent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.FILENAME", "Audio543398_playlist.json");
        loadIntent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(loadIntent);
    }

    /**
     * Completes an info fetch. It clears the pending fetch, then on the handler's thread closes
     * the progress dialog, builds the title and stream statistics, stores every track info field
     * and opens the track info dialog, whose rows onPrepareDialog fills from those fields.
     */
    void showTrackInfo(final AudioItem item, final AudioResult result) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio543398.this.removeDialog(3);
                    String title;
                    String shoutcast;
                    String line;
                    // The empty result is compared by reference, so only the exact object returned
                    // by AudioResult.empty() counts as no statistics.
                    if (result != null && result != AudioResult.empty()) {
                        line = System.getProperty("line.separator");
                        if (result.getTitle().length() > 0) {
                            // The stream title from the result goes under the track title,
                            // separated by one blank line built from two line separators.
                            title = item.title + line + line + result.getTitle();
                        } else {
                            title = item.title;
                        }

                        // Five lines: online or offline (any nonzero status counts as online),
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        shoutcast = Audio543398.this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line + Audio543398.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + line + Audio543398.this.getString(R.string.metadata_peak_listeners, result.peakListeners) + line + Audio543398.this.getString(R.string.metadata_max_listeners, result.maxListeners) + line + Audio543398.this.getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        title = item.title;
                        shoutcast = "";
                    }

                    Audio543398.this.trackInfoTitle = title;
                    Audio543398.this.trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared, so their rows stay hidden for info shown
                    // through this path.
                    Audio543398.this.trackInfoArtist = "";
                    Audio543398.this.trackInfoAlbum = "";
                    Audio543398.this.trackInfoYear = "";
                    Audio543398.this.trackInfoDescription = item.description;
                    Audio543398.this.trackInfoScrollY = 0;
                    Audio543398.this.showingTrackInfo = true;
                    Audio543398.this.showDialog(2);
                    Audio543398.this.hasNewTrackHtml(item.uri);
                }
            });
        }

    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, updates the
     * indicator, stores the mode under "PLAYLIST_MODE" and shows the message when one is given.
     * The menu paths pass null, so they change the mode without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist playlist;
        if (this.playlist != null) {
            playlist = this.playlist;
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        // The local variable is reused for the service's list, which can be the same object as
        // this.playlist after onServiceConnected adopted it.
        playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when there is no local list or its order
                // differs from the local one, which keeps a list that already shares the local
                // order from being shuffled a second time.
                boolean shufflePlaylist = false;
                if (this.playlist != null) {
                    if (!playlist.hasSameOrder(this.playlist)) {
                        shufflePlaylist = true;
                    }
                } else {
                    shufflePlaylist = true;
                }

                if (shufflePlaylist) {
                    playlist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleModePref called right after, for
                // example by onPrepareOptionsMenu, already reads the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * SEQUENTIAL and any other non-SHUFFLE mode restore the shuffle icon and use the inactive
     * tint; SHUFFLE keeps the current drawable and only switches to the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * OFF shows the plain repeat icon with the inactive tint, ONE_TRACK switches to the repeat-one
     * icon with the active tint, and ALL_TRACKS shows the plain repeat icon with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch(mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * The service gets the new repeat mode through its own setter, while the local list's field is
     * set directly; the mode is then stored under "REPEAT_MODE" in the same preferences file as
     * the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Both OK and Cancel call the same click listener, which tells them apart by the button value;
     * back or outside touches go to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible whenever both views exist. Pause shows only when
     * the caller reports playing and the service is playing this screen's list, so playback of
     * another list leaves the play button showing here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showingPause = isPlaying && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showingPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showingPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * False without a cache service or with a null or empty name; otherwise the cache service
     * turns the name into a path and the file system is checked.
     */
    private boolean cachedFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null URL that differs from lastBadHtml; while lastBadHtml is null every
     * non-null URL counts as new.
     */
    private boolean hasNewTrackHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    // Keeps the service's playlist in step with a newly loaded one, carrying over the current track.
    private void mergePlaylist(Playlist newPlaylist) {
        // Both callers set this.playlist to newPlaylist just before the call, so the isSame test
        // below compares the service's list with the newly loaded one.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds this list, no index carry-over is needed; a list
                // that does not match at all makes the method return without touching the service.
                if (!servicePlaylist.isSame(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service list's index is kept only while it still points at the item the
                    // service plays. Example: index 4 holds X but the service plays Y, so Y is
                    // looked up in the new list, first as an item and then by URI, and if found at
                    // 2, the new list's current index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An unresolved index of -1 fails this check, so the new list keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state, which savePlaylistPosition
                // later stores under "playerState".
                newPlaylist.playbackState = this.audioService.getState();
            }

            // When the service holds no playlist at all, the new one is installed without any
            // index carry-over. startPosition starts again from 0 for the new list.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Empty or null messages are ignored; the Toast is created once with an empty text and then
     * only has its text replaced.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Looks the label up once and caches it; when the layout has no such view, the text is
     * silently dropped.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * With -1, the active tint is the contrast color of the toolbar theme's primary color, and it
     * keeps its previous value when no toolbar theme is set; any other value is used as the active
     * tint directly. The inactive tint starts equal to the active one and is derived from both
     * when a toolbar theme exists. Every control then gets its tint or text color.
     */
    private void applyThemeColors(int customColor) {
        if (customColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int colorPrimary = ThemeUtils.getThemeColor(this, toolbarTheme);
                this.activeColor = ThemeUtils.getContrastColor(colorPrimary);
            }
        } else {
            this.activeColor = customColor;
        }

        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int colorPrimary = ThemeUtils.getThemeColor(this, toolbarTheme);
            this.inactiveColor = ThemeUtils.getInactiveColor(colorPrimary, this.activeColor);
        }

        ImageView playImage = (ImageView)this.findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }

        TextView currentTimeView = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.activeColor);
        }

        ImageView prevImage = (ImageView)this.findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView)this.findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.activeColor);
        }

    }

    /**
     * Checks in order that external storage is mounted ("mounted" is the value Environment reports
     * for MEDIA_MOUNTED), that a playlist exists and the index is valid, that the item is not a
     * live stream, and that a ringtone is not asked for on a device without telephony. Each
     * failure shows a long toast and returns; otherwise SetRingtoneService gets the item, the
     * playlist folder and the type.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if (item != null) {
                    // getRingtoneTypeLabel is given the service type here, which callers pass as
                    // 1, 2 or 4, the three values that method accepts.
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only type 1, the ringtone, needs telephony; notification and alarm sounds
                    // are allowed on any device.
                    if (!this.isPhoneCapable() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.miritix.dollyparton.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.miritix.dollyparton.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    ringtoneIntent.putExtra("com.miritix.dollyparton.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(ringtoneIntent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * First permission step: explains why the app must change system settings and, on OK, opens
     * the system's write-settings screen for this package with request code 50. onActivityResult
     * picks the stored request up again when the user returns; negative or cancel drop it.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        this.pendingPermissionRequest = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio543398.this.pendingPermissionRequest = -1;
                        Audio543398.this.pendingTrackIndex = -1;
                        break;
                    case -1:
                        Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        manageIntent.setData(Uri.parse("package:com.miritix.dollyparton"));
                        // Request code 50 is what onActivityResult matches to resume the stored
                        // ringtone request.
                        Audio543398.this.startActivityForResult(manageIntent, 50);
                        break;
                    default:
                        Audio543398.this.pendingPermissionRequest = -1;
                        Audio543398.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio543398.this.pendingPermissionRequest = -1;
                Audio543398.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Always yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts the SetRingtoneService types 1, 2 and 4; the menu code 3 and any other value throw
     * IllegalArgumentException, so callers must convert the alarm menu code to 4 before asking for
     * a label.
     */
    private String getRingtoneTypeLabel(int type) {
        int typeLabelId;
        switch(type) {
            case 1:
                typeLabelId = R.string.ringtone;
                break;
            case 2:
                typeLabelId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case 4:
                typeLabelId = R.string.alarm_sound;
        }

        return this.getString(typeLabelId);
    }

    /**
     * statusText is updated before the view lookup, so the saved state and the no_track
     * comparisons see the new title even when the layout has no title view.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service. An expander with the
     * stored shuffle and repeat modes is handed to the manager through its static current
     * playlist, the intent carries the array resource ids, and SAVE_AFTER_EXPANDING asks for the
     * result to be written to the JSON file. The answer arrives as PLAYLIST_EXPANDED, which stops
     * the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.miritix.dollyparton.Audio543398.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio543398_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio543398/playlist_984770_861315_543398";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleModePref();
        expander.repeatMode = this.getRepeatModePref();
        expander.ownerClass = this.getClass().getName();
        // The descriptor has to be in place before startService, because the manager service reads
        // it from this static slot instead of from the intent.
        Audio543398_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.FILES_RES_ID", R.array.Audio543398_track_files);
        expandIntent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio543398_track_titles);
        expandIntent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio543398_track_descriptions);
        expandIntent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio543398_track_types);
        expandIntent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.FILENAME", "Audio543398_playlist.json");
        expandIntent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.startRefreshAnimation();
    }

    /**
     * Attaches or updates the adapter, restores the scroll position saved by savePlaylistPosition,
     * then resolves any pending autoplay. Autoplay needs both a playlist and a bound service;
     * without them it waits for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                TrackListAdapter adapter = new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio543398);
                this.recyclerView.setAdapter(adapter);
            } else {
                TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // getPreferences(0) is this activity's private file (listIndex, playerState,
            // currentTrack). Shuffle and repeat modes live in the named file from getPrefs.
            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            boolean isSamePlaylist;
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    isSamePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    // Reads as isStopped() or (isPaused() and a different list). A service that is
                    // playing, or paused on this same list, is not interrupted, and autoPlayTrack
                    // is still reset so the request is not retried.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                        this.playTrackAt(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    // With no index and no pending flag there is nothing to play, and the method
                    // returns before the flag reset below.
                    if (!this.autoPlayPending) {
                        return;
                    }

                    isSamePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                        this.playTrackAt(0);
                    }
                }

                this.autoPlayPending = false;
            }

        }
    }

    /**
     * Shuffle and repeat modes live in this named, app-private preferences file rather than in the
     * activity's own preferences.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.miritix.dollyparton.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads "PLAYLIST_MODE" with SEQUENTIAL as default. valueOf throws IllegalArgumentException
     * for a stored name that is not a ShuffleMode constant. The fallback chain, local list then
     * service then SEQUENTIAL, runs only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleModePref() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            String playlistModeStr = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(playlistModeStr);
        }

        if (playlistMode == null) {
            if (this.playlist != null) {
                playlistMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                playlistMode = this.audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Same scheme as the shuffle preference for "REPEAT_MODE" with OFF as default; the fallback
     * goes to the local list, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatModePref() {
        Playlist.RepeatMode playlistMode = null;
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            String playlistModeStr = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            playlistMode = Playlist.RepeatMode.valueOf(playlistModeStr);
        }

        if (playlistMode == null) {
            if (this.playlist != null) {
                playlistMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                playlistMode = this.audioService.getRepeatMode();
            } else {
                playlistMode = Playlist.RepeatMode.OFF;
            }
        }

        return playlistMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), so
     * refreshPlaylistAdapter can scroll back to it. With a playlist, the playback state name and
     * current track index are stored too. Nothing is written before the layout manager exists.
     */
    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * True only when both the service and a local list exist and the service's list matches this
     * screen's list; most controls use it to choose between commanding the service and only moving
     * the local cursor.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) changing system settings needs no runtime grant, so true is
     * returned; from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // 0 is TelephonyManager.PHONE_TYPE_NONE; a missing TelephonyManager is treated as phone
        // capable.
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * Swaps the refresh action's view for the refresh_progress layout. Before the menu exists,
     * only the flag is set, and onCreateOptionsMenu calls back here once refreshMenuItem is found.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * Clears the action view and the deferred flag, so a later menu creation does not restart the
     * spinner.
     */
    void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, time labels, title and buttons in line with the service. The bar is
     * looked up again on every call. When the service plays this list, the bar is enabled and
     * filled from the service; otherwise everything is reset to "0:00" and the no_track title.
     */
    private void updateControls() {
        this.progressBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.progressBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.progressBar.setEnabled(true);
                // An unprepared service has no duration yet, so the bar only goes back to 0 and
                // the labels keep their text.
                if (this.audioService.isPrepared()) {
                    this.progressBar.setMax(this.audioService.getDuration());
                    // The service's now-playing text replaces the title only when the title view
                    // is not cached, no title is known, or the title is the no_track placeholder,
                    // so an error text shown by the receiver is not overwritten.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    String timeString;
                    int currentPosition = this.audioService.getCurrentPosition();
                    // A position or duration of -1 is shown as 0 and "0:00" instead of being
                    // formatted.
                    if (currentPosition != -1) {
                        this.progressBar.setProgress(currentPosition);
                        timeString = TimeFormatter.format(currentPosition);
                    } else {
                        this.progressBar.setProgress(0);
                        timeString = "0:00";
                    }

                    this.setCurrentTimeText(timeString);
                    int trackLength = this.audioService.getDuration();
                    if (trackLength != -1) {
                        timeString = TimeFormatter.format(trackLength);
                    } else {
                        timeString = "0:00";
                    }

                    this.setTotalTimeText(timeString);
                    // Starts the once-a-second progress updater; it keeps reposting itself only
                    // while the service reports playing.
                    if (this.audioService.isPlaying()) {
                        this.progressBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.progressBar.setProgress(0);
                }

                // The listener is attached each time this branch runs, replacing any earlier one.
                // User drags seek the service only if it still plays this list at that moment,
                // while the time label follows the thumb in either case.
                this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio543398.this.audioService != null) {
                            if (Audio543398.this.isPlayingCurrentPlaylist()) {
                                Audio543398.this.audioService.seekTo(progress);
                            }

                            Audio543398.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.progressBar.setEnabled(false);
                this.progressBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTrackTitleBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Hands the current list to the manager through its static slot and asks it to write the JSON
     * file; the manager answers with PLAYLIST_SAVED or an ERROR broadcast.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.miritix.dollyparton.Audio543398.PlaylistManager.action.SAVE", (Uri)null, this, Audio543398_PlaylistManager.class);
        saveIntent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.FILENAME", "Audio543398_playlist.json");
        Audio543398_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * Stops the blink and forces the current-time label visible, so a stop during an invisible
     * phase does not leave the label hidden.
     */
    private void stopTrackTitleBlink() {
        if (this.blinkTask != null && this.currentTimeView != null) {
            this.blinkTask.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Negative positions, such as the -1 RecyclerView reports for a row without an adapter
     * position, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            this.playTrackAt(position);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Builds the row menu. The row position is the item id of every entry and the group id names
     * the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which is how
     * onContextItemSelected recovers both. The info entry needs a non-null item, and the ringtone
     * entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio543398_activity_title);
    }

    /**
     * A swatch of -1 means no toolbar color was found, so the control strip keeps its background.
     * requestedTheme is handed to applyThemeColors as its custom color, where -1 means derive the
     * tints from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int requestedTheme) {
        if (swatch != -1) {
            this.toolbarColor = swatch;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(requestedTheme);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the grant is now present and a request is still pending, the flow continues to the storage
     * permission step; a missing grant drops the request. Other codes only reach super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
                    this.setAudioAsTypeWithPermission(this.pendingPermissionRequest, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control strip. Play, pause and stop become service action intents. Prev and next
     * go to the service only when it plays this list; otherwise only the local cursor moves and
     * the rows are redrawn. Shuffle toggles the stored mode, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent serviceIntent;
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The service is given this screen's list before the play intent, so Play
                    // always starts this list at its current index, or 0 without a list, even if
                    // the service was playing another one.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    serviceIntent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                    serviceIntent.putExtra("com.miritix.dollyparton.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.miritix.dollyparton.extra.PLAYER_TYPE", 0);
                    this.startService(serviceIntent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    serviceIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    serviceIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // isPlayingCurrentPlaylist guarantees a non-null service here, so its action can
                // be read safely.
                if (this.isPlayingCurrentPlaylist()) {
                    serviceIntent = new Intent(this.audioService.getPrevAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    serviceIntent = new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored preference rather than the list field, so both stay
                // driven by the same saved value.
                if (this.getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.getRepeatModePref();
                switch(repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }

    }

    /**
     * Context menu dispatch. An item id of -1 goes to super. Group 6 opens the info lookup. Groups
     * 1 to 3 first check the write-settings grant and then go through the storage permission step.
     * Group 4 shares the row's text. Groups 11 to 19 run download and playback commands for the
     * row whose position is the item id.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The item id carries the row position, so -1 means the entry is not tied to a row.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                boolean progressReset = false;
                // break menuGroups leaves the outer switch and reaches the final return true
                // without the analytics calls; a plain break inside the inner switch falls to the
                // analytics calls instead.
                menuGroups:
                switch (groupId) {
                    case 1:
                        // With the ringtone feature off, the case breaks and the method still
                        // returns true at its end.
                        if (this.ringtoneEnabled) {
                            if (this.canWriteSettings()) {
                                this.setAudioAsTypeWithPermission(1, itemId);
                            } else {
                                this.requestWriteSettingsPermission(1, itemId);
                            }

                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationSoundEnabled) {
                            if (this.canWriteSettings()) {
                                this.setAudioAsTypeWithPermission(2, itemId);
                            } else {
                                this.requestWriteSettingsPermission(2, itemId);
                            }

                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmSoundEnabled) {
                            if (this.canWriteSettings()) {
                                this.setAudioAsTypeWithPermission(3, itemId);
                            } else {
                                this.requestWriteSettingsPermission(3, itemId);
                            }

                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareEnabled) {
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String playlistText = this.buildNowPlayingText(audioItem);
                                    // A fallback naming the app is used if the formatted share
                                    // text comes out empty.
                                    if (playlistText.length() == 0) {
                                        playlistText = this.getString(R.string.listening_to, AppInfo.getName(this, this.appNameId));
                                    }

                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, playlistText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                this.startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        // Group ids other than 11 to 19 that are not handled above go to super in
                        // the inner default.
                        switch (groupId) {
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem track = this.playlist.getItem(itemId);
                                    // Downloading needs a downloadable, non-live item; anything
                                    // else breaks out with nothing started.
                                    if (track != null && track.isDownloadable() && !track.source.isLiveStream()) {
                                        // Each PendingIntent gets its own request code from
                                        // RequestCodes. PendingIntents that differ only in
                                        // their extras count as the same intent, and with flags 0
                                        // an existing match would come back carrying its old
                                        // extras. Distinct codes let the play intent and the
                                        // nested load intent each keep their own track index.
                                        int requestCode = RequestCodes.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = track.title;
                                        Intent playIntent = new Intent("com.miritix.dollyparton.audio.action.PLAY", (Uri)null, this, AudioService.class);
                                        playIntent.putExtra("com.miritix.dollyparton.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.miritix.dollyparton.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.miritix.dollyparton.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }

                                        // The extras let the play intent say which list and track
                                        // to play once the download finishes: the track index,
                                        // player type 0, the list id when there is one, the
                                        // manager's action prefix and a non-empty title.
                                        playIntent.putExtra("com.miritix.dollyparton.extra.PLAYLIST_MANAGER_PREFIX", Audio543398_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.miritix.dollyparton.extra.TITLE", title);
                                        }

                                        Intent loadIntent = Audio543398_PlaylistManager.createLoadIntent(this, "Audio543398_playlist.json");
                                        // The load intent is wrapped with a fresh request code and
                                        // travels inside the play intent under
                                        // PLAYLIST_LOAD_INTENT.
                                        playIntent.putExtra("com.miritix.dollyparton.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        // If no PendingIntent could be made, a toast explains that
                                        // the audio service could not start and the selection is
                                        // still consumed.
                                        if (autoPlayIntent != null) {
                                            if (this.cacheService != null) {
                                                this.cacheService.startDownload(track.uri, false, true, autoPlayIntent);
                                                break;
                                            }

                                            // Without a bound cache service the same download is
                                            // requested by intent, with AUTOPLAY true and the play
                                            // PendingIntent attached.
                                            Intent downloadIntent = new Intent("com.miritix.dollyparton.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.miritix.dollyparton.extra.FROM_URI", track.uri);
                                            downloadIntent.putExtra("com.miritix.dollyparton.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.miritix.dollyparton.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                            this.startService(downloadIntent);
                                            break;
                                        }

                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Plain download of the row: through the bound cache service when
                            // present, otherwise by intent with AUTOPLAY false.
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem track = this.playlist.getItem(itemId);
                                    if (track != null && track.isDownloadable() && !track.source.isLiveStream()) {
                                        if (this.cacheService != null) {
                                            this.cacheService.download(track.uri);
                                            return true;
                                        }

                                        Intent downloadIntent = new Intent("com.miritix.dollyparton.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.miritix.dollyparton.extra.FROM_URI", track.uri);
                                        downloadIntent.putExtra("com.miritix.dollyparton.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Cancelling needs a bound cache service; there is no intent fallback,
                            // so without one the selection ends with no action.
                            case 13:
                                if (this.playlist != null && this.cacheService != null) {
                                    AudioItem track = this.playlist.getItem(itemId);
                                    if (track != null) {
                                        this.cacheService.cancelDownload(track.uri);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Both groups play the row with playTrackAt, then reach the analytics
                            // calls and return true.
                            case 14:
                            case 15:
                                this.playTrackAt(itemId);
                                break;
                            // Pause and stop only act when the row is the current track of the
                            // list the service is playing; the start position is zeroed and auto
                            // resume is turned off before the intent is sent.
                            case 16:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setAutoResume(false);
                                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                                    this.startService(pauseIntent);
                                    return true;
                                }
                                break menuGroups;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setAutoResume(false);
                                    Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                                    this.startService(stopIntent);
                                    return true;
                                }
                                break menuGroups;
                            // Resets a row's progress. For the current track of the playing list
                            // the service also seeks to 0; for any other row only the cache
                            // record's progress is set to 0. Without a cache service, a
                            // non-current row changes nothing.
                            case 18:
                                if (this.audioService != null && this.playlist != null) {
                                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.startPosition = 0;
                                        this.audioService.setAutoResume(false);
                                        this.audioService.seekTo(0);
                                        if (this.cacheService != null) {
                                            this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                        }

                                        progressReset = true;
                                    } else if (this.cacheService != null) {
                                        this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                        progressReset = true;
                                    }

                                    // Rows are redrawn so the reset shows; without an adapter the
                                    // method still returns true through its final line.
                                    if (progressReset) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem track = this.playlist.getItem(itemId);
                                    if (track != null) {
                                        if (this.cacheService != null) {
                                            this.cacheService.deleteItem(track.uri);
                                            return true;
                                        }

                                        Intent deleteIntent = new Intent("com.miritix.dollyparton.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.miritix.dollyparton.extra.FROM_URI", track.uri);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            default:
                                return super.onContextItemSelected(item);
                        }

                        getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                }
            } else if (this.playlist != null) {
                AudioItem infoItem = this.playlist.getItem(itemId);
                if (infoItem != null) {
                    infoItem.source.isLiveStream();
                    this.pendingItem = infoItem;
                    this.showDialog(3);
                }
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the screen in order: control strip inflation, button listeners, list and layout
     * manager, saved state, launch intent, then the playlist source. The playlist is loaded or
     * expanded by the manager, built directly from resource arrays, or left to a manager job
     * already running. Volume keys, the ad banner, rotation and the initial tints come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio543398_activity_title);
        // music_controls starts as a ViewStub; once inflated it is replaced by the inflated
        // layout, which keeps its own root id.
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID: the inflated layout keeps its own root id instead of taking the stub's id.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached for updatePlayPauseButtons; prev, next, shuffle and repeat
        // only need their listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The RecyclerView is used without a null check here and in several later paths, so the
        // audio_main layout must contain it.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getNameId(this);
        }

        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when the dialog was showing or a fetch was underway at
        // save time; it changes the playlist load below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // These three flags are restored so the refresh action and its spinner survive
            // recreation while a manager job runs.
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // AutoPlayTrack asks for a row to start as soon as list and service are ready.
        Intent startIntent = this.getIntent();
        if (startIntent != null) {
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        // autoPlayPending starts false on every creation; only the launching intent's index can
        // trigger autoplay from here.
        this.autoPlayPending = false;
        // When the manager is idle, this screen starts the playlist work itself; when it is busy,
        // the broadcasts of the running job will deliver the playlist.
        if (!Audio543398_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio543398_track_types, R.array.Audio543398_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms, one day, is the accepted age of a saved copy; 0 is passed instead
                // while the track info dialog is showing or being restored.
                long acceptableAge = !this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                this.startPlaylistLoad(acceptableAge);
            } else {
                // A list that needs no expansion is built synchronously from the four resource
                // arrays and shown at once, with the stored modes applied.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio543398/playlist_984770_861315_543398";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio543398_track_files, R.array.Audio543398_track_titles, R.array.Audio543398_track_descriptions, R.array.Audio543398_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = this.getShuffleModePref();
                trackExpander.repeatMode = this.getRepeatModePref();
                trackExpander.ownerClass = this.getClass().getName();
                this.playlist = trackExpander.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation they were already
            // restored from the saved state.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio543398_track_types, R.array.Audio543398_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // A running expansion shows the spinner; PLAYLIST_EXPANDED or an expansion error will
            // stop it.
            if (Audio543398_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        this.setVolumeControlStream(3);
        AdHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive tints from the toolbar theme; onToolbarSwatchReady
        // may apply them again later.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown during a
     * fetch. These are managed dialogs, so onPrepareDialog runs each time one is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its rows and scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new AlertDialog.Builder(this)).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing by OK or cancel clears the flag, so the dialog is not reopened
                        // after a later recreation.
                        Audio543398.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio543398.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog pendingDialog = new ProgressDialog(this);
                pendingDialog.setMessage(this.getString(R.string.getting_track_info));
                pendingDialog.setIndeterminate(true);
                pendingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the running fetch and removes the dialog, so the next
                        // request builds a fresh one through onCreateDialog; with no fetch
                        // running, cancel does nothing extra.
                        if (Audio543398.this.pendingTask != null) {
                            Audio543398.this.pendingTask.cancel(true);
                            Audio543398.this.pendingTask = null;
                            Audio543398.this.pendingItem = null;
                            Audio543398.this.removeDialog(3);
                        }

                    }
                });
                return pendingDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is pinned to the action bar (2 is MenuItem.SHOW_AS_ACTION_ALWAYS) with its icon, or
     * removed when share is disabled. The refresh action is kept only for expandable lists, and a
     * spinner asked for before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;
        if (this.shareMenuEnabled) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Storing refreshMenuItem here is what lets startRefreshAnimation and stopRefreshAnimation
        // reach the action view later.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * A running info fetch is cancelled and the service reference dropped, so code reached
     * afterwards treats the service as unbound.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the scroll position and re-expands the list.
     * Go-to-current scrolls to the current index or shows a toast. Share builds text from the
     * service or the local list. Stop sends the service's stop action. Shuffle and repeat items
     * set the modes without a toast. Items not marked handled are passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleModePref;
        Playlist.RepeatMode repeatModePref;
        boolean isHandled = false;
        switch(item.getItemId()) {
            case R.id.refresh:
                this.savePlaylistPosition();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                isHandled = true;
                break;
            case R.id.goto_current_track:
                if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                isHandled = true;
                break;
            case R.id.share:
                String shareText = "";
                String trackName;
                // A prepared service supplies the text: the now-playing text unless it is empty or
                // the no_track placeholder, followed by the URI of a remote current item. Without
                // a prepared service, the local list's current item is used when there is one.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    trackName = this.audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, trackName);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    trackName = this.buildNowPlayingText(this.playlist.getCurrentItem());
                    shareText = trackName;
                }

                // When no track text could be built, the share falls back to the app name in the
                // listening_to format.
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppInfo.getName(this, this.appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(shareIntent);
                isHandled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                isHandled = true;
                break;
            // The shuffle items leave isHandled false, so the item is still offered to super after
            // the mode changes.
            case R.id.shuffle_mode_off:
                shuffleModePref = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleModePref, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleModePref = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleModePref, null);
                break;
            // Repeat items count as handled only when a local list exists; without one nothing
            // changes and super gets the item.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatModePref = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatModePref, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatModePref = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatModePref, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatModePref = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatModePref, null);
                    isHandled = true;
                }
        }

        boolean superHandled;
        if (!isHandled) {
            superHandled = super.onOptionsItemSelected(item);
            if (superHandled) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Saving the scroll position and current track here means it is stored every time the screen
     * leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistPosition();
        this.retainedInstance = false;
    }

    /**
     * Fills the managed dialogs just before they show. For dialog 2, each row is filled from the
     * stored fields. For dialog 3, the fetch for pendingItem is started: stream metadata for live
     * streams, asset details for packaged files, item details otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView title;
        View artistLineView;
        if (id == 2) {
            // Every detail row (heading, divider line, text) is hidden when its value is null or
            // empty. showTrackInfo always clears artist, album and year, so only title,
            // stream statistics and description can appear from that path.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                title = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // A missing or empty title shows the track_has_no_title string instead.
                    title.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted Runnable, after the text
                        // has been laid out, so the scroll view has its full height to scroll
                        // within.
                        final ScrollView scrollableView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollableView != null) {
                            scrollableView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollableView.scrollTo(0, Audio543398.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The item is copied to a final local so the error Runnable below can still name it
            // after pendingItem is cleared.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // Live streams fetch metadata only when their URL differs from lastBadHtml.
                    // For the remembered URL the dialog opens at once, showing just the title
                    // and description.
                    if (this.hasNewTrackHtml(item.uri)) {
                        // The metadata fetch reports through Audio543398StatusCallback, which
                        // receives the item so the result can be paired with its track.
                        this.pendingItem = item;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio543398StatusCallback(this, item));
                        this.pendingTask = metadataTask;
                        metadataTask.execute(item.uri);
                        return;
                    }

                    // For the remembered URL no network fetch runs; a Runnable posted to the
                    // handler handles the item directly.
                    this.handler.post(new Audio543398TrackInfoRunnable(this, item));
                    return;
                }

                this.pendingItem = item;
                TrackInfoCallback postLoadRunnable = new Audio543398TrackInfoCallback(this, item);
                // Packaged audio is read through an AssetFileDescriptor opened here on the calling
                // thread; other items are fetched by URI in ItemInfoTask.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(postLoadRunnable);
                    this.pendingTask = assetInfoTask;
                    try {
                        String url = item.uri;
                        String folder = this.playlist.folder;
                        // The asset path joins the list's folder and the item URI: folder "tracks"
                        // with "a.mp3" gives "tracks/a.mp3", and a null or empty folder leaves
                        // just "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio543398.this.removeDialog(3);
                                    Toast.makeText(Audio543398.this, Audio543398.this.getString(R.string.error_unable_to_read_asset_for_track_info, item.getIndex() + 1), Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        return;
                    }
                }

                ItemInfoTask itemInfoTask = new ItemInfoTask(postLoadRunnable);
                this.pendingTask = itemInfoTask;
                itemInfoTask.execute(item.uri);
                return;
            }

            // With no pending item, for example after its fetch was cancelled, an error Runnable
            // is posted instead of starting any fetch.
            if (this.handler != null) {
                this.handler.post(new Audio543398ShowErrorRunnable(this));
            }
        }

    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat preferences, so the menu
     * reflects the saved values every time it opens; an unexpected repeat mode leaves the off
     * entry checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleModePref();
                int modeResourceId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeResourceId = R.id.shuffle_mode_off;
                } else {
                    modeResourceId = R.id.shuffle_mode_on;
                }

                MenuItem modeMenuItem = shuffleSubMenu.findItem(modeResourceId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatModePref = this.getRepeatModePref();
                int modeResourceId = R.id.repeat_mode_off;
                switch(repeatModePref) {
                    case ONE_TRACK:
                        modeResourceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeResourceId = R.id.repeat_mode_all;
                }

                MenuItem modeMenuItem = repeatSubmenu.findItem(modeResourceId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the menu codes passed by setAudioAsTypeWithPermission. A grant starts
     * SetRingtoneService with type 1, 2 or 4 (the alarm code 3 becomes 4); denial, or an empty
     * result array from an interrupted request, starts nothing. The pending values are cleared in
     * every case, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int pendingPermission;
        switch(requestCode) {
            case 1:
                // 0 is PackageManager.PERMISSION_GRANTED; only the first result is checked because
                // only one permission was requested.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    pendingPermission = this.pendingTrackIndex;
                    byte pendingPermissionAudioType = 1;
                    this.startSetRingtoneService(pendingPermission, pendingPermissionAudioType);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    pendingPermission = this.pendingTrackIndex;
                    byte pendingPermissionAudioType = 2;
                    this.startSetRingtoneService(pendingPermission, pendingPermissionAudioType);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    pendingPermission = this.pendingTrackIndex;
                    byte pendingPermissionAudioType = 4;
                    this.startSetRingtoneService(pendingPermission, pendingPermissionAudioType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Coming back from the stopped state, an expandable list is refreshed from the manager's last
     * recorded status: an expanded list is expanded again, a saved one is reloaded with a one-day
     * age limit, and any other status triggers nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus pStatus = Audio543398_PlaylistManager.readStatus(this);
            if (pStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (pStatus == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept for a configuration change; onPause sets the flag back
     * to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is taken from the live dialog view
     * only while the track info dialog is showing; otherwise onCreate falls back to 0 for that
     * key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a fetch is underway; onCreate treats its presence as a
        // track info dialog to restore.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to the audio service and registers the three local broadcast receivers, then draws the
     * controls from whatever service state is already known. Each receiver is registered only if
     * its field is null, and onStop sets the fields back to null, so repeated starts do not
     * register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        Intent serviceIntent;
        // The two flags stop a second bind while one is already connected or in flight.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            serviceIntent = new Intent("com.miritix.dollyparton.audio.action.START", (Uri)null, this, AudioService.class);
            serviceIntent.putExtra("com.miritix.dollyparton.extra.PLAYER_TYPE", 0);
            // Flag 1 is Context.BIND_AUTO_CREATE, so the service is created if it is not running.
            this.bindService(serviceIntent, this.playerConnection, 1);
        }

        IntentFilter filter;
        // Local broadcasts are used, so only broadcasts sent within this app's process reach these
        // receivers.
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.miritix.dollyparton.broadcast.STATE_CHANGED");
            filter.addAction("com.miritix.dollyparton.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.miritix.dollyparton.broadcast.POSITION_CHANGED");
            filter.addAction("com.miritix.dollyparton.broadcast.TRACK_CHANGED");
            filter.addAction("com.miritix.dollyparton.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Audio543398.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.miritix.dollyparton.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.miritix.dollyparton.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new Audio543398.SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            filter = new IntentFilter("com.miritix.dollyparton.Audio543398.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.miritix.dollyparton.Audio543398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.miritix.dollyparton.Audio543398.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.miritix.dollyparton.Audio543398.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.miritix.dollyparton.Audio543398.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new Audio543398.PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Runs before the binding completes; with no service yet, the controls show their reset
        // state until onServiceConnected calls updateControls again.
        this.updateControls();
    }

    /**
     * Tears down what onStart set up. An expandable list is saved unless the manager is already
     * saving or expanding, and the cache sync task is cancelled. The binding and all receivers are
     * released, cached views dropped and the spinner stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipping the save while the manager is busy keeps a second write from overlapping the
        // one in progress.
        if (this.playlistExpandable && !Audio543398_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A binding still on its way, or one whose service disconnected, is released too.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The cached views are dropped so the next start looks them up again.
        this.trackTitleView = null;
        this.progressBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    {
        // Default tints used until applyThemeColors computes theme-based ones.
        this.activeColor = 0xDFFFFFFF;
        this.inactiveColor = 0xDFFFFFFF;
        this.handler = new Handler();
        // Each run flips the current-time label between visible and invisible; how often it runs
        // is up to BlinkHelper. Without the label the run does nothing and the phase does not
        // advance.
        this.blinkTask = new BlinkHelper(new Runnable() {
            @Override
            public final void run() {
                if (Audio543398.this.currentTimeView != null) {
                    TextView timeView;
                    int visibility;
                    if (Audio543398.this.blinkOn) {
                        timeView = Audio543398.this.currentTimeView;
                        visibility = View.VISIBLE;
                    } else {
                        timeView = Audio543398.this.currentTimeView;
                        visibility = View.INVISIBLE;
                    }

                    timeView.setVisibility(visibility);
                    Audio543398.this.blinkOn = !Audio543398.this.blinkOn;
                }

            }
        });
        // Reacts to the service binding: stores the service, refreshes controls, starts the blink
        // if this list is paused, reconciles playlists, plays any pending autoplay track and
        // finally paints the shuffle and repeat indicators from the stored preferences.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The service object is taken from the binder's serviceRef, so the binder has to
                // be a ServiceBinder from the app's own service.
                Audio543398.this.audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
                Audio543398.this.serviceBound = true;
                Audio543398.this.updateControls();
                if (Audio543398.this.audioService != null && Audio543398.this.isPlayingCurrentPlaylist() && Audio543398.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio543398.this.blinkTask != null) {
                    Audio543398.this.blinkTask.start();
                }

                // The playlist reconciliation and autoplay below wait until the local playlist
                // exists; if it arrives later, refreshPlaylistAdapter handles autoplay instead.
                if (Audio543398.this.playlist != null && Audio543398.this.audioService != null) {
                    Playlist availablePlaylist = Audio543398.this.audioService.getPlaylist();
                    // A service holding a non-empty list that matches this one keeps it, and this
                    // screen adopts the service's object so both work on the same list. A null or
                    // empty service list is replaced with this screen's list. A non-empty list
                    // that does not match is left alone.
                    if (availablePlaylist != null && availablePlaylist.size() != 0) {
                        if (Audio543398.this.playlist.matches(availablePlaylist)) {
                            Audio543398.this.playlist = availablePlaylist;
                            Audio543398.this.audioService.startPosition = 0;
                            Audio543398.this.audioService.setAutoResume(false);
                            TrackListAdapter tracksAdapter = (TrackListAdapter)Audio543398.this.recyclerView.getAdapter();
                            if (tracksAdapter != null) {
                                tracksAdapter.setPlaylist(availablePlaylist);
                            }
                        }
                    } else {
                        Audio543398.this.audioService.setPlaylist(Audio543398.this.playlist);
                        Audio543398.this.audioService.startPosition = 0;
                        Audio543398.this.audioService.setAutoResume(false);
                    }

                    // An explicit track index wins over the plain autoplay flag; both are cleared
                    // after playing so later connections do not replay them.
                    if (Audio543398.this.autoPlayTrack >= 0) {
                        Audio543398.this.playTrackAt(Audio543398.this.autoPlayTrack);
                        Audio543398.this.autoPlayTrack = -1;
                        Audio543398.this.autoPlayPending = false;
                    } else if (Audio543398.this.autoPlayPending) {
                        Audio543398.this.playTrackAt(0);
                        Audio543398.this.autoPlayPending = false;
                    }
                }

                Audio543398.this.updateShuffleIndicator(Audio543398.this.getShuffleModePref());
                Audio543398.this.updateRepeatIndicator(Audio543398.this.getRepeatModePref());
            }

            // Only the bound flag is cleared; the service reference and serviceBinding stay as
            // they are until onStop unbinds.
            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio543398.this.serviceBound = false;
            }
        };
        // Once connected, the cache service is told to switch to "audio_cache.dat" and then to
        // prefetch "Audio543398_cache.dat", in that order.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                Audio543398.this.cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
                Audio543398.this.cacheBound = true;
                Audio543398.this.cacheService.switchCache("audio_cache.dat");
                Audio543398.this.cacheService.prefetchFile("Audio543398_cache.dat");
            }

            // A disconnect clears the bound flag and audioCache; cacheService keeps its old
            // reference.
            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio543398.this.cacheBound = false;
                Audio543398.this.audioCache = null;
            }
        };
        // Each run copies the position to the bar and label, showing "0:00" for an unknown
        // position of -1, and reposts itself one second later only while the service reports
        // playing, so the loop ends on its own at pause or stop.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio543398.this.progressBar != null && Audio543398.this.audioService != null) {
                    String timeString;
                    int currentPosition = Audio543398.this.audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        Audio543398.this.progressBar.setProgress(currentPosition);
                        timeString = TimeFormatter.format(currentPosition);
                    } else {
                        Audio543398.this.progressBar.setProgress(currentPosition);
                        timeString = "0:00";
                    }

                    Audio543398.this.setCurrentTimeText(timeString);
                    if (Audio543398.this.audioService.isPlaying()) {
                        Audio543398.this.progressBar.postDelayed(Audio543398.this.progressUpdater, 1000L);
                    }

                }
            }
        };
    }

    /**
     * Plays one row: moves the local cursor first, then requires the adapter to return an item for
     * that index and the service to exist. The service is given this list, a zero start position
     * and no auto resume before the play intent with the index is sent. Without an item or a
     * service, only the cursor moves.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            serviceIntent.putExtra("com.miritix.dollyparton.extra.TRACK_INDEX", index);
            this.startService(serviceIntent);
            // The cached title view is dropped so updateControls finds it again and refreshes the
            // title for the new track.
            this.trackTitleView = null;
            // If the service is not bound yet, it is bound with the same play intent, and the
            // connection callback then draws the controls; otherwise they are refreshed at once.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(serviceIntent, this.playerConnection, 1);
            } else {
                this.updateControls();
            }

        }
    }

    /**
     * Off the main thread, reconciles the cache service's records with the files on storage and
     * with what the audio service is doing, and returns whether any record changed so
     * onPostExecute can redraw the rows. Each loop step checks isCancelled, so onStop's cancel
     * stops the scan between tracks.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Has to be assigned before execute, because doInBackground reads it without a null check.
         */
        Audio543398 owner;

        @Override
        protected final Boolean doInBackground(Void[] params) {
            Playlist ownerPlaylist = this.owner.playlist;
            boolean itemChanged = false;
            String url;
            CacheItem cacheItem;
            boolean playingPlaylist;
            AudioItem trackItem;
            CacheItem.CacheState cacheState;
            // Nothing is checked without both a playlist and a cache service, and the result then
            // stays false.
            if (ownerPlaylist != null && this.owner.cacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.canDownload();
                if (this.owner.audioService != null) {
                    playingPlaylist = this.owner.playlist.matches(this.owner.audioService.getPlaylist());
                    // When the service is not playing this list, tracks are compared with an empty
                    // item, so no row counts as the playing track.
                    AudioItem currentItem = playingPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = this.owner.playlist.size();
                    itemChanged = false;

                    for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        trackItem = this.owner.playlist.getItem(i);
                        if (trackItem != null) {
                            url = trackItem.uri;
                            boolean isSameTrack = trackItem.matches(currentItem);
                            // File reconciliation applies only to URIs the cache service reports
                            // as downloaded; other rows can still get a playback state below.
                            if (this.owner.cacheService.isDownloaded(url)) {
                                cacheItem = this.owner.cacheService.getItem(url);
                                // A pinned item stays pinned only while storage is available with its cached
                                // file present; otherwise the pin is dropped.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && this.owner.cachedFileExists(cacheItem.fileName))) {
                                        this.owner.cacheService.setItemFlag(url, false);
                                        itemChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        this.owner.cacheService.setItemFlag(url, true);
                                    } else {
                                        this.owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    itemChanged = true;
                                }

                                cacheState = cacheItem.state;
                                // Queued downloads are started only when downloads are possible, and
                                // never for local files or live streams.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.source.isLiveStream()) {
                                        this.owner.cacheService.download(trackItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !isSameTrack)) {
                                    this.owner.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    itemChanged = true;
                                }
                            }

                            // The current track of the playing list is marked STREAMING or PLAYING
                            // while the service plays, or PAUSED while it is paused; a stopped
                            // service leaves its state unchanged.
                            if (playingPlaylist && isSameTrack) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.owner.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    itemChanged = true;
                                } else if (this.owner.audioService.isPaused()) {
                                    this.owner.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file and pin reconciliation runs; queued
                    // downloads and playback states are left alone.
                    int trackCount = this.owner.playlist.size();
                    itemChanged = false;

                    for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        trackItem = this.owner.playlist.getItem(i);
                        if (trackItem != null) {
                            url = trackItem.uri;
                            if (this.owner.cacheService.isDownloaded(url)) {
                                cacheItem = this.owner.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && this.owner.cachedFileExists(cacheItem.fileName))) {
                                        this.owner.cacheService.setItemFlag(url, false);
                                        itemChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        this.owner.cacheService.setItemFlag(url, true);
                                    } else {
                                        this.owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    itemChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                AudioCacheService cacheService = this.owner.cacheService;
            }

            return itemChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only for a task that finished uncancelled and changed at least one
         * record.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!this.isCancelled() && result && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Receives the playlist manager's results. A loaded list is adopted with the stored modes,
     * merged into the service, shown, indicated and saved again. A missing saved copy triggers an
     * expansion, an expanded list is adopted like a loaded one without the extra save, and an
     * expansion error only stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // autoPlay ends up true only when a service exists and it holds no list or one
            // matching the previous local list, so the later service calls inside the autoPlay
            // branch always have a service.
            boolean autoPlay = true;
            if ("com.miritix.dollyparton.Audio543398.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio543398.this.audioService == null || Audio543398.this.audioService.getPlaylist() != null && !Audio543398.this.audioService.getPlaylist().matches(Audio543398.this.playlist)) {
                    autoPlay = false;
                }

                Playlist.RepeatMode repeatModeUsed = Audio543398.this.getRepeatModePref();
                Playlist.ShuffleMode shuffleModeUsed = Audio543398.this.getShuffleModePref();
                // The list comes from the manager's static slot, not from the broadcast's extras.
                Playlist loadedPlaylist = Audio543398_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio543398.this.playlist = loadedPlaylist;
                    // Stored preferences override whatever modes the loaded file carried.
                    Audio543398.this.playlist.repeatMode = repeatModeUsed;
                    Audio543398.this.playlist.shuffleMode = shuffleModeUsed;
                    Audio543398.this.mergePlaylist(Audio543398.this.playlist);
                    Audio543398.this.refreshPlaylistAdapter();
                    Audio543398.this.updateShuffleIndicator(Audio543398.this.getShuffleModePref());
                    Audio543398.this.updateRepeatIndicator(Audio543398.this.getRepeatModePref());
                    // The loaded list is written back at once, so the file picks up the current
                    // modes and merged index.
                    Audio543398.this.savePlaylist();
                    if (autoPlay) {
                        Audio543398.this.audioService.setPlaylist(Audio543398.this.playlist);
                        Audio543398.this.audioService.startPosition = 0;
                    }

                    Audio543398.this.updateControls();
                    if (Audio543398.this.audioService != null && Audio543398.this.isPlayingCurrentPlaylist() && Audio543398.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio543398.this.blinkTask != null) {
                        Audio543398.this.blinkTask.start();
                    }
                }
            } else if ("com.miritix.dollyparton.Audio543398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, for example one older than the accepted age, leads to a
                // rebuild from the resource arrays.
                Audio543398.this.expandPlaylist();
            } else if ("com.miritix.dollyparton.Audio543398.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio543398.this.audioService == null || Audio543398.this.audioService.getPlaylist() != null && !Audio543398.this.audioService.getPlaylist().matches(Audio543398.this.playlist)) {
                    autoPlay = false;
                }

                Playlist.RepeatMode repeatModeUsed = Audio543398.this.getRepeatModePref();
                Playlist.ShuffleMode shuffleModeUsed = Audio543398.this.getShuffleModePref();
                Playlist loadedPlaylist = Audio543398_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio543398.this.playlist = loadedPlaylist;
                    Audio543398.this.playlist.repeatMode = repeatModeUsed;
                    Audio543398.this.playlist.shuffleMode = shuffleModeUsed;
                    Audio543398.this.mergePlaylist(Audio543398.this.playlist);
                    Audio543398.this.refreshPlaylistAdapter();
                    Audio543398.this.updateShuffleIndicator(Audio543398.this.getShuffleModePref());
                    Audio543398.this.updateRepeatIndicator(Audio543398.this.getRepeatModePref());
                    if (autoPlay) {
                        Audio543398.this.audioService.setPlaylist(Audio543398.this.playlist);
                        Audio543398.this.audioService.startPosition = 0;
                    }
                }

                // The spinner stops after an expansion even when the manager returned no list.
                Audio543398.this.stopRefreshAnimation();
            } else if (!"com.miritix.dollyparton.Audio543398.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.miritix.dollyparton.Audio543398.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name goes through PlaylistStatus.valueOf, which throws for an unknown
                // name; only ERROR_EXPANDING triggers an action, and PLAYLIST_SAVED is
                // deliberately left without any action.
                String errorStatus = intent.getStringExtra("com.miritix.dollyparton.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch(status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        Audio543398.this.stopRefreshAnimation();
                        return;
                    default:
                        return;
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.miritix.dollyparton.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.miritix.dollyparton.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Updates the controls from the service's local broadcasts, but only while the service is
     * playing this screen's list; broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio543398.this.isPlayingCurrentPlaylist()) {
                if ("com.miritix.dollyparton.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.miritix.dollyparton.extra.STATE");
                    intent.getIntExtra("com.miritix.dollyparton.extra.PLAYER_TYPE", 0);
                    // valueOf turns the broadcast's state name into the enum and throws for a
                    // missing or unknown name.
                    AudioService.PlaybackState stateValue = AudioService.PlaybackState.valueOf(state);
                    switch(stateValue) {
                    // Preparing shows the new track's title and the pause button, stops any blink
                    // and sets the bar and time back to zero before playback starts.
                    case Preparing:
                        if (Audio543398.this.audioService != null) {
                            Audio543398.this.setTrackTitle(Audio543398.this.audioService.getNowPlayingText());
                        }

                        Audio543398.this.updatePlayPauseButtons(true);
                        Audio543398.this.stopTrackTitleBlink();
                        if (Audio543398.this.progressBar != null) {
                            Audio543398.this.progressBar.setProgress(0);
                        }

                        Audio543398.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar and time, shows play and stops the blink; a real
                    // title is blanked, while the no_track placeholder is kept.
                    case Stopped:
                        if (Audio543398.this.progressBar == null) {
                            Audio543398.this.progressBar = (SeekBar) Audio543398.this.findViewById(R.id.seekbar);
                        }

                        if (Audio543398.this.progressBar != null) {
                            Audio543398.this.progressBar.setProgress(0);
                        }

                        Audio543398.this.setCurrentTimeText("0:00");
                        Audio543398.this.updatePlayPauseButtons(false);
                        Audio543398.this.stopTrackTitleBlink();
                        if (Audio543398.this.statusText != null && !Audio543398.this.statusText.equals(Audio543398.this.getString(R.string.no_track))) {
                            Audio543398.this.setTrackTitle("");
                        }
                        break;
                    // Playing goes through updateControls, which also starts the once-a-second
                    // progress updater.
                    case Playing:
                        Audio543398.this.updateControls();
                        Audio543398.this.updatePlayPauseButtons(true);
                        Audio543398.this.stopTrackTitleBlink();
                        break;
                    // Paused shows the play button and starts the blink of the current-time label.
                    case Paused:
                        Audio543398.this.updatePlayPauseButtons(false);
                        if (Audio543398.this.blinkTask != null) {
                            Audio543398.this.blinkTask.start();
                        }
                        break;
                    default:
                        break;
                    }

                    // After any state change the rows are redrawn so their playback marking
                    // follows the service.
                    RecyclerView.Adapter adapter = Audio543398.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.miritix.dollyparton.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra defaults to 0 when missing; the update is skipped while
                    // the seek bar is not cached.
                    if (Audio543398.this.progressBar != null) {
                        int currentPosition = intent.getIntExtra("com.miritix.dollyparton.extra.SEEK_POSITION", 0);
                        Audio543398.this.progressBar.setProgress(currentPosition);
                        Audio543398.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                } else if ("com.miritix.dollyparton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.miritix.dollyparton.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        // Non-empty text received while the service is stopped and a real title is
                        // showing becomes empty, matching the Stopped handling; empty or missing
                        // text becomes the no_track placeholder.
                        if (Audio543398.this.audioService != null && Audio543398.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio543398.this.statusText != null && !Audio543398.this.statusText.equals(Audio543398.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Audio543398.this.getString(R.string.no_track);
                    }

                    Audio543398.this.setTrackTitle(nowPlayingText);
                } else if (!"com.miritix.dollyparton.broadcast.TRACK_CHANGED".equals(action)
                        && "com.miritix.dollyparton.broadcast.ERROR".equals(action)) {
                    // An error message from the service replaces the title; a broadcast without a
                    // message changes nothing, and TRACK_CHANGED has no handling here.
                    String errorMessage = intent.getStringExtra("com.miritix.dollyparton.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio543398.this.setTrackTitle(errorMessage);
                    }
                }

            }
        }
    }

}
