/*
 * Shows one playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, keeping a control bar (play and pause, previous and next, seek bar, time labels,
 * shuffle and repeat indicators) in step through local broadcasts from that service. The playlist
 * is either built directly from resource arrays or, when it is expandable, loaded, expanded and
 * saved by a separate playlist-manager service, which hands the result back through a static slot
 * followed by a broadcast. The playlist field is shared by the service connection, the broadcast
 * receivers, the option and context menus and the list adapter, and each of them may replace it.
 * When the service's playlist matches it, one instance is shared so both sides see the same state.
 * The service binding and all three receivers are set up in onStart and released in onStop, so
 * service-driven UI updates arrive only between those calls.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.content.LocalBroadcastManager;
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the control-bar buttons, and as item-click and context-menu provider
 * for the TrackListAdapter it creates in refreshList, passing itself in for both roles.
 */
public class Audio543425 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {
    private final static int PLAYER_TYPE_DEFAULT = 0;
    /**
     * Context-menu group ids. Each entry's item id carries the track index, so
     * onContextItemSelected dispatches on the group id and reads the track from the item id. The
     * first three also serve as permission request codes in ensureStoragePermission and
     * onRequestPermissionsResult.
     */
    private final static int MENU_NOTIFICATION_RINGTONE = 1;
    private final static int MENU_NOTIFICATION_NOTIFICATION = 2;
    private final static int MENU_NOTIFICATION_ALARM = 3;
    private final static int MENU_NOTIFICATION_SHARE = 4;
    private final static int MENU_TRACK_INFO = 6;
    private final static int MENU_CACHE_PLAY = 11;
    private final static int MENU_CACHE_DOWNLOAD = 12;
    private final static int MENU_CACHE_CANCEL = 13;
    private final static int MENU_PLAY_TRACK = 14;
    private final static int MENU_RESUME_TRACK = 15;
    private final static int MENU_PAUSE_TRACK = 16;
    private final static int MENU_STOP_TRACK = 17;
    private final static int MENU_RESET_PROGRESS = 18;
    private final static int MENU_CACHE_DELETE = 19;
    /**
     * Action and extra names used when starting or binding AudioService directly, rather than
     * through the action getters on a bound service instance.
     */
    private final static String ACTION_PLAY = "com.miritix.dollyparton.audio.action.PLAY";
    private final static String ACTION_START = "com.miritix.dollyparton.audio.action.START";
    private final static String EXTRA_PLAYER_TYPE_INTERNAL = "com.miritix.dollyparton.extra.PLAYER_TYPE";
    private final static String EXTRA_TRACK_INDEX = "com.miritix.dollyparton.extra.TRACK_INDEX";
    private final static String EXTRA_PLAYLIST_ID = "com.miritix.dollyparton.extra.PLAYLIST_ID";
    private final static String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.miritix.dollyparton.extra.PLAYLIST_MANAGER_PREFIX";
    private final static String EXTRA_PLAYLIST_LOAD_INTENT = "com.miritix.dollyparton.extra.PLAYLIST_LOAD_INTENT";
    private final static String EXTRA_TITLE_INTERNAL = "com.miritix.dollyparton.extra.TITLE";

    /**
     * Broadcast actions and extras that AudioServiceReceiver listens for. It acts on them only
     * while the service plays this activity's playlist.
     */
    private final static String BROADCAST_STATE_CHANGED = "com.miritix.dollyparton.broadcast.STATE_CHANGED";
    private final static String BROADCAST_POSITION_CHANGED = "com.miritix.dollyparton.broadcast.POSITION_CHANGED";
    private final static String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.miritix.dollyparton.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private final static String BROADCAST_TRACK_CHANGED = "com.miritix.dollyparton.broadcast.TRACK_CHANGED";
    private final static String BROADCAST_ERROR = "com.miritix.dollyparton.broadcast.ERROR";
    private final static String EXTRA_STATE = "com.miritix.dollyparton.extra.STATE";
    private final static String EXTRA_SEEK_POSITION = "com.miritix.dollyparton.extra.SEEK_POSITION";
    private final static String EXTRA_NOW_PLAYING_TEXT = "com.miritix.dollyparton.extra.NOW_PLAYING_TEXT";
    private final static String EXTRA_ERROR_MESSAGE = "com.miritix.dollyparton.extra.ERROR_MESSAGE";

    /**
     * Cache-service actions used when no AudioCacheService instance is held, so the request goes
     * through startService instead of a direct method call.
     */
    private final static String ACTION_DOWNLOAD = "com.miritix.dollyparton.AudioCache.action.DOWNLOAD";
    private final static String ACTION_DELETE_ITEM = "com.miritix.dollyparton.AudioCache.action.DELETE";
    private final static String EXTRA_FROM_URI_INTERNAL = "com.miritix.dollyparton.extra.FROM_URI";
    private final static String EXTRA_AUTOPLAY = "com.miritix.dollyparton.extra.AUTOPLAY";
    private final static String EXTRA_AUTOPLAY_INTENT = "com.miritix.dollyparton.extra.AUTOPLAY_INTENT";
    /**
     * Saved-instance-state keys. onSaveInstanceState writes them and onCreate reads them back.
     */
    private final static String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String STATE_LAST_7_BAD_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * The first two keys live in the shared preferences file returned by getPrefs. The remaining
     * three go to the activity-private file from getPreferences and are written by
     * savePlaybackState.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_SCROLL_POSITION = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Playlist-manager actions, broadcasts and extras. The playlist object itself is passed
     * through Audio543425_PlaylistManager's static setter and getter, not as an extra.
     */
    private static final String ACTION_PLAYLIST_LOAD = "com.miritix.dollyparton.Audio543425.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_SAVE = "com.miritix.dollyparton.Audio543425.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_EXPAND = "com.miritix.dollyparton.Audio543425.PlaylistManager.action.EXPAND";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.miritix.dollyparton.Audio543425.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.miritix.dollyparton.Audio543425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.miritix.dollyparton.Audio543425.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.miritix.dollyparton.Audio543425.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_MANAGER_ERROR = "com.miritix.dollyparton.Audio543425.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.miritix.dollyparton.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.miritix.dollyparton.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.miritix.dollyparton.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.miritix.dollyparton.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.miritix.dollyparton.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.miritix.dollyparton.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.miritix.dollyparton.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.miritix.dollyparton.PlaylistManager.extra.STATUS";
    /**
     * Value of pendingRingtoneType when no ringtone request is in progress.
     */
    private final static int SET_RINGTONE_TYPE_NONE = -1;
    private final static String EXTRA_AUDIO_ITEM = "com.miritix.dollyparton.SetRingtoneService.AUDIO_ITEM";
    private final static String EXTRA_AUDIO_FOLDER = "com.miritix.dollyparton.SetRingtoneService.AUDIO_FOLDER";
    private final static String EXTRA_RINGTONE_TYPE = "com.miritix.dollyparton.SetRingtoneService.RINGTONE_TYPE";
    private final static String BROADCAST_RINGTONE_SET = "com.miritix.dollyparton.SetRingtoneService.RINGTONE_SET";
    private final static String BROADCAST_SET_RINGTONE_ERROR = "com.miritix.dollyparton.SetRingtoneService.ERROR";
    /**
     * Dialog ids passed to showDialog, onCreateDialog and onPrepareDialog.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_GETTING_TRACK_INFO = 3;
    private static boolean debugEnabled = true;
    /**
     * Static, so every instance of this activity shares one checker. isParentReachable queries it.
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();
    /**
     * True while the track-info dialog should be shown. showTrackInfo sets it and the dialog's OK
     * and cancel handlers clear it. It is kept across recreation, and onCreate then loads the
     * saved playlist with a maximum age of zero.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The track-info fields hold the dialog text. showTrackInfo fills them, onPrepareDialog reads
     * them, and all are saved and restored across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null from the context-menu pick until
     * showTrackInfo or a cancel clears it, and it is saved in the instance state so a recreated
     * activity knows a fetch was pending.
     */
    AudioItem gettingTrackInfoItem;
    InfoLoadTask trackInfoTask;
    /**
     * Volatile, so a read here sees the latest write from any thread. isNewHtml compares a stream
     * uri against it to skip a status page that failed before.
     */
    volatile String lastBadHtml;
    /**
     * -1 means the app-name resource id has not been looked up yet. onCreate fills it once.
     */
    int appNameId = -1;
    private int toolbarColor;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    private LocalBroadcastManager broadcastManager;
    private MenuItem refreshItem;
    private Playlist playlist;
    private String statusText;
    /**
     * Holds a ringtone request while permission dialogs or the system settings screen are up.
     * Every outcome resets both fields to SET_RINGTONE_TYPE_NONE and -1.
     */
    private int pendingRingtoneType = SET_RINGTONE_TYPE_NONE;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint colours for the controls. applyToolbarTheme replaces both once the theme or the toolbar
     * swatch is known.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Binding guards. onStart binds only when both are false, onStop unbinds when either is true,
     * and onServiceDisconnected clears only serviceBound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
     * startProgressWhenReady records that a refresh spinner was requested before the menu existed.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;
    private boolean startProgressWhenReady;
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean titleBlinkOn = false;
    /**
     * Created while the activity is being constructed, so it posts to that thread's looper.
     * showTrackInfo and onPrepareDialog use it to run UI work there.
     */
    private final Handler handler = new Handler();
    private AudioCache audioCache;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. The first
     * successful use in onServiceConnected or refreshList resets it to -1.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            // The binder is expected to be a ServiceBinder. The audioService null checks below
            // cover serviceRef.get() returning null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs first so the seek bar, times and buttons reflect the service's state before the
            // playlist handoff below.
            updatePlaybackUi();
            // A service already paused on this playlist resumes the blinking current-time label.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }
            // An empty service gets this activity's playlist, without auto-resume. A service whose
            // playlist matches keeps its own instance, which the activity and adapter then adopt.
            // A service holding a different playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null ||
                        currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.matches(currentPlaylist)) {
                        // Use the service's playlist instance, since it reflects
                        // the current playback state.
                        playlist = currentPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        TrackListAdapter trackListAdapter = (TrackListAdapter) Audio543425.this.recyclerView.getAdapter();
                        if (trackListAdapter != null)
                            trackListAdapter.setPlaylist(currentPlaylist);
                    }
                }

                // Auto-play waits until both the service and the playlist exist. An explicit track
                // index wins over autoPlayFirst, and both are consumed here.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The indicators are drawn from the stored preferences, which getShuffleMode and
            // getRepeatMode read before any playlist value.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            // Only the bound flag is cleared. audioService keeps its last reference.
            serviceBound = false;
        }
    };
    /**
     * On connect, picks the cache data file and then prefetches this screen's cache file. On
     * disconnect, the audioCache field is dropped along with the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // switchCache runs before prefetchFile, so the prefetch works against the cache just
            // selected.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.prefetchFile("Audio543425_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            cacheBound = false;
            audioCache = null;
        }
    };
    private boolean cacheBound;
    /**
     * Each tick toggles the current-time label. titleBlinkOn starts false, so the first tick hides
     * the label, the second shows it, and so on. stopTitleBlink forces the label back to visible.
     */
    private BlinkHelper titleBlinker = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Polls the service once per second while it is playing and reschedules itself only in that
     * case, so polling ends by itself on pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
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
                    if (audioService.isPlaying()) {
                        // queue up next update
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item: the title, then the present parts of artist, album and
     * year in parentheses, then the uri for remote items. Untitled items use the uri alone. The
     * result is always wrapped in the listening_to format string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", no artist, album "LP", year "1990" gives "Song (LP,
                // 1990)". With only an artist "X" it gives "Song (X)". With none of the three, no
                // parentheses are added.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += (", " + album);
                            if (hasYear)
                                title += (", " + year);
                        } else if (hasYear) {
                            title += (", " + year);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                            title += (", " + year);
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // For remote items the uri follows after a space, e.g. "Song (X) " plus the uri.
                if (audioItem.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.uri;
                }
                nowPlaying = title;
            } else {
                // No title: the uri is used when non-empty. Otherwise nowPlaying stays "", which
                // is still formatted below.
                String shoutcast = audioItem.uri;
                if (shoutcast != null && shoutcast.length() > 0)
                    nowPlaying = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Records the request, then either asks for WRITE_EXTERNAL_STORAGE or, when it is already
     * granted, applies the ringtone at once. The menu group id doubles as the permission request
     * code, so onRequestPermissionsResult can tell which sound type was wanted.
     */
    private void ensureStoragePermission(int type, int index) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a confirm dialog explains the reason first.
            // Only OK goes on to the system request, and any other button or a cancel drops the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code is the pending group id (1 to 3), matched
                                        // by the cases in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio543425.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = SET_RINGTONE_TYPE_NONE;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = SET_RINGTONE_TYPE_NONE;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No rationale needed: request straight away. The result arrives in
                // onRequestPermissionsResult, which reads pendingTrackIndex.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the menu group to a RingtoneManager type. Other ids, such as share, fall
            // through and do nothing.
            switch (type) {
                case MENU_NOTIFICATION_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_NOTIFICATION_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_NOTIFICATION_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after a direct apply, so a later permission result cannot repeat it.
            this.pendingRingtoneType = SET_RINGTONE_TYPE_NONE;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the allowed age in
     * milliseconds. The answer comes back as a LOADED or NOT_LOADED broadcast, handled in
     * PlaylistManagerReceiver. A NOT_LOADED answer leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent(ACTION_PLAYLIST_LOAD,
                null,
                this,
                Audio543425_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, "Audio543425_playlist.json");
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
        startService(loadIntent);
    }

    /**
     * Clears the fetch state right away, then posts the UI work to the handler's thread. There it
     * removes the progress dialog, fills the track-info fields from the result or from the item
     * alone, and shows the info dialog.
     */
    void showTrackInfo(AudioItem item, AudioResult result) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // AudioResult.empty() is compared by reference and marks "no data". With data,
                    // a status title "Live" on an item titled "Show" becomes "Show", two line
                    // separators, then "Live".
                    if (result != null && result != AudioResult.empty()) {
                        String LineSeparator = System.getProperty("line.separator");
                        String title = result.getTitle();
                        if (title.length() > 0) {
                            title = item.title + LineSeparator + LineSeparator + title;
                        } else {
                            title = item.title;
                        }
                        trackInfoTitle = title;
                        StringBuilder builder = new StringBuilder();
                        // A non-zero status reads as online, zero as offline. The listener counts
                        // and bitrate follow, one per line.
                        builder.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        builder.append(LineSeparator);
                        builder.append(
                                getString(
                                        R.string.metadata_current_listeners,
                                        result.currentListeners,
                                        result.uniqueListeners
                                )
                        );
                        builder.append(LineSeparator);
                        builder.append(
                                getString(
                                        R.string.metadata_peak_listeners,
                                        result.peakListeners
                                )
                        );
                        builder.append(LineSeparator);
                        builder.append(
                                getString(
                                        R.string.metadata_max_listeners,
                                        result.maxListeners
                                )
                        );
                        builder.append(LineSeparator);
                        builder.append(
                                getString(
                                        R.string.metadata_bitrate,
                                        result.bitrate
                                )
                        );
                        trackInfoShoutcast = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked on this path, so onPrepareDialog
                    // hides those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon with the inactive tint. SHUFFLE keeps the current icon and
     * uses the active tint. Any other value gets the icon and inactive tint and returns before the
     * shared setColorFilter line.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int selectedColor;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    selectedColor = this.inactiveColor;
                    break;
                case SHUFFLE:
                    selectedColor = this.activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, redraws the
     * indicator, stores the mode and shows the optional toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String text) {
        Playlist currentPlaylist = playlist;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist activePlaylist = audioService != null
                ? audioService.getPlaylist()
                : null;
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when there is no activity playlist or
                // the two orders differ. When both fields hold the same instance, the shuffle
                // above has already been applied and is not repeated.
                if (playlist == null
                        ? true
                        : !activePlaylist.hasSameOrder(playlist)) {
                    activePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Stored because getShuffleMode reads preferences before any playlist value, so the new
        // mode is what later reads return.
        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (text != null
                && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * OFF uses the plain repeat icon with the inactive tint. ONE_TRACK uses the repeat-one icon.
     * ALL_TRACKS uses the plain icon. For the three known modes, the chosen colour is applied last
     * with SRC_IN at the end of the method.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int SelectedColor = this.activeColor;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    SelectedColor = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    SelectedColor = this.inactiveColor;
                    imageView.setColorFilter(SelectedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(SelectedColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on the activity's playlist when each exists, then redraws
     * the indicator, stores the mode for getRepeatMode and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        Playlist currentPlaylist = this.playlist;
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (text != null
                && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Both buttons share one click listener, so callers branch on the which argument. The cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audio543425.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows the pause button only when the argument is true and the service is on this playlist,
     * and shows play otherwise. Buttons are looked up lazily and cached in fields.
     */
    private void updatePlayPauseButtons(boolean checkCurrentPlaylist) {
        boolean setPause;
        if (checkCurrentPlaylist && isPlayingCurrentPlaylist()) {
            setPause = true;
        } else {
            setPause = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (setPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (setPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when there is no cache service instance or the name is null or empty. Otherwise checks
     * the path the service maps the name to.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null uri that differs from the last one whose status page failed. With no
     * recorded failure, any non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Records the request, then after the user confirms opens the system screen for granting this
     * app the write-settings permission. onActivityResult continues the flow with the pending
     * values.
     */
    private void ensureWriteSettingsPermission(int type, int index) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.miritix.dollyparton"));
                                // Request code 50 is the one onActivityResult checks for.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = SET_RINGTONE_TYPE_NONE;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = SET_RINGTONE_TYPE_NONE;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Brings the service's playlist in line with a newly loaded or expanded
     * playlist, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. When the service's playlist is the
        // activity's current instance, no index work is needed. When the service's playlist does
        // not match the new one, the method returns and the service keeps its unrelated playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.prepare();
                if (!playerPlaylist.isSame(playlist)) {
                    if (!playerPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only while it still points at the service's
                    // current item. Otherwise the item is looked up in the new playlist, first as
                    // an item and then by uri, and -1 means it was not found.
                    int trackIndex = playerPlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(playerPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                // Fall back to looking the track up by its path.
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new instance takes the service's playback state, so list rows and
                // savePlaybackState report the real state.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached also when the service had no playlist, in which case the new one is simply
            // handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one showing instead of
     * queueing behind it. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * A swatchColor of -1 means the active colour is taken from the contrast of the toolbar
     * theme's primary colour. Without a toolbar theme, the previous activeColor stays. Any other
     * value is used directly.
     */
    private void applyToolbarTheme(int swatchColor) {
        // Get theme info
        int positiveColor;
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int primaryColor = ThemeUtils.getThemeColor(this, toolbarTheme);
                positiveColor = ThemeUtils.getContrastColor(primaryColor);
                this.activeColor = positiveColor;
            }
        } else {
            activeColor = swatchColor;
        }

        // The inactive tint defaults to the active one and is dimmed against the theme's primary
        // colour when a toolbar theme exists. Play, pause, previous, next and the time and title
        // text get the active colour. The shuffle and repeat indicators get the inactive one.
        inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int primaryColor = ThemeUtils.getThemeColor(this, toolbarTheme);
            inactiveColor = ThemeUtils.getInactiveColor(primaryColor, this.activeColor);
        }

        // Set component colors
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, index valid, item not
     * a live stream, and, for the ringtone type only, the device is a phone. Each failure shows a
     * long toast. On success the item, the playlist folder and the type go to SetRingtoneService.
     */
    private void setRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(Audio543425.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed on devices without telephony.
                        // Only the ringtone type is refused there.
                        if (!isCellularPhone() &&
                                type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio543425.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent setIntent = new Intent(Audio543425.this,
                                    SetRingtoneService.class);
                            setIntent.putExtra(EXTRA_AUDIO_ITEM, item);
                            setIntent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
                            setIntent.putExtra(EXTRA_RINGTONE_TYPE, type);
                            startService(setIntent);
                        }
                    }
                } else {
                    Toast.makeText(Audio543425.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio543425.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio543425.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and cached. When it is missing from the layout, the text is
     * dropped.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks the track current, then starts the service with the play action and index.
     * startService keeps the service running beyond this binding. Nothing happens when the adapter
     * has no item at the index or no service is held.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, index);
                startService(intent);
                // Clearing titleView makes updatePlaybackUi take the now-playing text from the
                // service, since its title check treats a null view as needing a refresh.
                titleView = null;
                // Not bound yet: bind with the same intent. onServiceConnected then refreshes the
                // UI.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Lazily looks up and caches the current-time label. The text is dropped when the label is
     * missing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display string. Any other value throws
     * IllegalArgumentException, and the callers here pass only the three RingtoneManager types.
     */
    private String getRingtoneTypeName(int type) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * statusText is recorded even when the view is missing, because the playback UI and the
     * receivers compare against it and onSaveInstanceState saves it.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Builds an empty playlist carrying the name, modes and owner class, and hands it to the
     * manager through its static slot. The intent carries the resource array ids and asks for a
     * save after expanding. The manager answers with an EXPANDED or error broadcast, and the
     * spinner started here is hidden on EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(ACTION_PLAYLIST_EXPAND,
                null,
                getApplicationContext(),
                Audio543425_PlaylistManager.class);
        // Minimal playlist carrying the options the PlaylistManager service
        // needs in order to expand it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio543425.this);
        // Same name as the playlist onCreate builds directly from the resource arrays.
        expander.name = "Audio543425/playlist_984770_861315_543425";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Playlist loadedPlaylist = expander.build();
        // Handed to the PlaylistManager statically instead of as an intent extra.
        Audio543425_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
        intent.putExtra(EXTRA_FILES_RES_ID,
                R.array.Audio543425_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID,
                R.array.Audio543425_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID,
                R.array.Audio543425_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID,
                R.array.Audio543425_track_types);
        intent.putExtra(EXTRA_FILENAME, "Audio543425_playlist.json");
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        updateRefreshVisibility();
    }

    /**
     * Creates the adapter on the first call and hands the new playlist to it afterwards. Then it
     * scrolls to the saved first-visible row and, when a service is held, performs any pending
     * auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new TrackListAdapter(Audio543425.this,
                    this,
                    Audio543425.this,
                    playlist,
                    R.layout.audio_list_row_audio543425);
            recyclerView.setAdapter(adapter);
        } else {
            TrackListAdapter trackListAdapter = (TrackListAdapter) adapter;
            if (trackListAdapter != null)
                trackListAdapter.setPlaylist(playlist);
        }
        // getPreferences is the activity-private file written by savePlaybackState, not the shared
        // one from getPrefs.
        SharedPreferences sharedPrefs = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            int firstSeen = sharedPrefs.getInt(PREF_PLAYLIST_SCROLL_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstSeen);
            }
        }
        if (playlist != null) {
            if (audioService != null) {
                // A track requested by the launching intent is played only when the service is
                // stopped, or paused on another playlist, so playback already running is not
                // interrupted. The request is consumed either way.
                if (autoPlayTrack >= 0) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    boolean isCurrentPlaylist = playlist.matches(currentPlaylist);
                    // && binds tighter than ||, so this reads: stopped, or paused while on a
                    // different playlist.
                    if (audioService.isStopped() ||
                            audioService.isPaused() && !isCurrentPlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayFirst) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    boolean isCurrentPlaylist = playlist.matches(currentPlaylist);
                    if (audioService.isStopped() ||
                            audioService.isPaused() && !isCurrentPlaylist) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                // Reached after either auto-play branch. With no service held, both requests stay
                // pending for onServiceConnected.
                autoPlayFirst = false;
            }
        }

    }

    /**
     * Shared named preferences holding the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.miritix.dollyparton.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name, defaulting to OFF, wins over the playlist and service values. valueOf
     * throws IllegalArgumentException for a name that is not a RepeatMode constant. The fallback
     * chain runs only when preferences are unavailable.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedPrefs = this.getPrefs();
        Playlist.RepeatMode repeat = null;
        if (sharedPrefs != null) {
            String modeName = sharedPrefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Same pattern as getRepeatMode: the stored name, defaulting to SEQUENTIAL, comes first, and
     * the playlist, service and SEQUENTIAL fallbacks apply only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sharedPrefs = getPrefs();
        Playlist.ShuffleMode shuffle = null;
        if (sharedPrefs != null) {
            String modeName = sharedPrefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, and, when a playlist
     * exists, its playback state name and current index. Nothing is saved before the layout
     * manager exists. Runs in onPause and before a manual refresh.
     */
    private void savePlaybackState() {
        // Remember list position and playback state in the activity's preferences.
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_PLAYLIST_SCROLL_POSITION, firstVisibleItem);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist matches this one, whatever the play state. Other methods
     * use it both as a playback check and as a guarantee that audioService is non-null.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isCurrent = false;
        if (audioService != null && playlist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            isCurrent = playlist.matches(currentPlaylist);
        }
        return isCurrent;
    }

    /**
     * Below API 23 the permission is granted at install time, so the result is true. From API 23
     * the system check decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * True unless the telephony service reports PHONE_TYPE_NONE. A missing TelephonyManager also
     * counts as a phone.
     */
    private boolean isCellularPhone() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * When the refresh menu item exists, its action view becomes a progress layout right away.
     * Otherwise the request is remembered, and onCreateOptionsMenu calls back here once the item
     * exists.
     */
    void updateRefreshVisibility() {
        boolean startProgress;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgress = false;
        } else {
            startProgress = true;
        }
        this.startProgressWhenReady = startProgress;
    }

    /**
     * Restores the plain refresh item and drops any remembered spinner request.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again on each call, because onStop clears it. When the service is on
     * this playlist, the bar, times and title follow the service. Otherwise every control resets
     * to idle and the list rows are redrawn. Without a seek bar in the layout, nothing changes.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no view is cached, no text is
                    // set, or the text is the "no track" placeholder. A status or error message
                    // already shown stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String text;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    // A duration of -1, meaning unknown, shows "0:00" as the total.
                    int duration = audioService.getDuration();
                    text = "0:00";
                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(text);
                    // Starts the one-second polling loop in progressUpdater.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on each call. It seeks only for user drags and only
                // while the service is on this playlist, so calls to setProgress from code never
                // trigger a seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (Audio543425.this.isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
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

                // Passing isPlaying makes a paused or preparing service show the play button.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static slot and asks it to write the
     * JSON file. The SAVED reply needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent(ACTION_PLAYLIST_SAVE,
                null,
                Audio543425.this,
                Audio543425_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, "Audio543425_playlist.json");
        // Handed to the PlaylistManager statically instead of as an intent extra.
        Audio543425_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Acts only once the current-time view has been looked up. The label is forced visible, so a
     * stop in the middle of a blink never leaves it hidden.
     */
    void stopTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the track index. The info
     * entry appears only for a non-null item, and the ringtone entry only on devices with
     * telephony. Nothing is added for an invalid index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled) {
                if (this.isCellularPhone()) {
                    menu.add(MENU_NOTIFICATION_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (this.notificationMenuEnabled) {
                menu.add(MENU_NOTIFICATION_NOTIFICATION,
                        index,
                        Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(MENU_NOTIFICATION_ALARM,
                        index,
                        Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(MENU_NOTIFICATION_SHARE,
                        index,
                        Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Title used as the analytics label.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio543425_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names the base activity treats as possible parents, read from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen. When the permission is now
     * granted, the pending request moves on to the storage check. Otherwise it is dropped. super
     * always runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != SET_RINGTONE_TYPE_NONE &&
                        pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = SET_RINGTONE_TYPE_NONE;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play gives the service this playlist and plays its current index, or 0 without a playlist.
     * Pause and stop forward the service's own actions. Previous and next go through the service
     * only when it plays this playlist, and otherwise just move the list's cursor.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            Audio543425.this,
                            audioService.getClass());
                    // getCurrentIndex is passed through as is, including -1 when nothing is
                    // current.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                    intent.putExtra(EXTRA_PLAYER_TYPE_INTERNAL, PLAYER_TYPE_DEFAULT);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            Audio543425.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            Audio543425.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else {
                if (id == R.id.prev) {
                    // A true result here also means audioService is non-null, so the unguarded
                    // calls below cannot reach a null service.
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(),
                                null,
                                Audio543425.this,
                                audioService.getClass());
                        startService(intent);
                    } else {
                        // Not the service's playlist: only the local cursor moves, and the rows
                        // are redrawn to show it.
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio543425.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (id == R.id.next) {
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null,
                                Audio543425.this,
                                audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio543425.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (id == R.id.indicator_shuffle) {
                    // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL
                    // counts as on and switches to SEQUENTIAL.
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        String text = getString(R.string.audio_shuffle_is_on);
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, text);
                    } else {
                        String text = getString(R.string.audio_shuffle_is_off);
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, text);
                    }
                } else if (id == R.id.indicator_repeat) {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                    // step.
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 means an entry without a track index, so it goes to super.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;
        switch (item.getGroupId()) {
            case MENU_NOTIFICATION_RINGTONE:
                // Ringtone flow: the write-settings permission first (API 23 and up), then
                // storage, then setRingtone. Each stage records the pending type and index so the
                // next stage can pick them up.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(MENU_NOTIFICATION_RINGTONE, trackIndex);
                    } else {
                        ensureWriteSettingsPermission(MENU_NOTIFICATION_RINGTONE, trackIndex);
                    }
                }
                break;
            case MENU_NOTIFICATION_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(MENU_NOTIFICATION_NOTIFICATION, trackIndex);
                    } else {
                        ensureWriteSettingsPermission(MENU_NOTIFICATION_NOTIFICATION, trackIndex);
                    }
                }
                break;
            case MENU_NOTIFICATION_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(MENU_NOTIFICATION_ALARM, trackIndex);
                    } else {
                        ensureWriteSettingsPermission(MENU_NOTIFICATION_ALARM, trackIndex);
                    }
                }
                break;
            // Shares the item's now-playing text as plain text. A missing playlist or item shows
            // an error toast instead.
            case MENU_NOTIFICATION_SHARE:
                if (shareMenuEnabled) {
                    Intent i = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String nowPlaying = getNowPlayingText(audioItem);
                            // An empty text falls back to the app name inside the listening_to
                            // format.
                            if (nowPlaying.length() == 0) {
                                String appName = AppInfo.getName(this, appNameId);
                                nowPlaying = getString(R.string.listening_to, appName);
                            }
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(Audio543425.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio543425.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (i != null) {
                        startActivity(i);
                    }
                }
                break;
            // Only records the item and shows the progress dialog. onPrepareDialog for
            // DIALOG_GETTING_TRACK_INFO starts the actual fetch.
            case MENU_TRACK_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        gettingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Downloads the track with auto-play. A PendingIntent that starts AudioService on this
            // track, carrying the playlist id, manager prefix, title and a nested PendingIntent
            // for reloading the playlist, is given to the cache service to fire after the
            // download. Each PendingIntent gets its own request code from RequestCodes.next().
            case MENU_CACHE_PLAY:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent(ACTION_PLAY,
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE_INTERNAL, PLAYER_TYPE_DEFAULT);
                        if (currentPlaylist != null) {
                            playIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        }
                        playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
                                Audio543425_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra(EXTRA_TITLE_INTERNAL, title);
                        }
                        Intent loadIntent = Audio543425_PlaylistManager.createLoadIntent(this,
                                "Audio543425_playlist.json");
                        playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a PendingIntent, a toast shows and the break still reports the
                        // item as handled.
                        if (autoplayIntent == null) {
                            Toast.makeText(Audio543425.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            break;
                        }
                        // With a held cache service the call is direct. Otherwise an intent
                        // carries the same uri, auto-play flag and PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent(ACTION_DOWNLOAD,
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra(EXTRA_FROM_URI_INTERNAL, audioItem.uri);
                            downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                            downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Plain download without auto-play. Live streams and items that cannot be downloaded
            // are skipped.
            case MENU_CACHE_DOWNLOAD:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent(ACTION_DOWNLOAD,
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI_INTERNAL, audioItem.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancel works only through a held cache service instance.
            case MENU_CACHE_CANCEL:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case MENU_PLAY_TRACK:
            case MENU_RESUME_TRACK:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause acts only when the picked track is the current one on the service's matching
            // playlist.
            case MENU_PAUSE_TRACK:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            // Stop has the same guard as pause.
            case MENU_STOP_TRACK:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the current track the service seeks to 0 and the stored progress is reset. For
            // other tracks only the stored progress is reset, and only with a held cache service.
            // Rows are redrawn whenever something was reset.
            case MENU_RESET_PROGRESS:
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, directly or through an intent when no cache service is
            // held.
            case MENU_CACHE_DELETE:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent(ACTION_DELETE_ITEM,
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI_INTERNAL, audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Order: controls inflated and wired, list set up, saved state restored, the auto-play extra
     * read, then the playlist obtained. If the manager is busy, the activity waits for its
     * broadcast. An expandable playlist is loaded from the saved file, and any other one is built
     * from resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio543425_activity_title);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep its own id instead of taking the stub's.
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            View layoutView = musicControlsStub.inflate();
            if (layoutView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Setup click listeners for music control buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Looked up only once per instance.
        if (appNameId == -1) {
            appNameId = AppInfo.getNameId(this);
        }

        // See if we need to restore state
        boolean gettingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_7_BAD_HTML);
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // A restored pending item means a fetch was under way. The maximum age below then
            // becomes zero.
            gettingInfo = gettingTrackInfoItem != null
                    ? true
                    : false;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                // A restored status text is shown at once, so the title survives recreation before
                // the service reconnects.
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        // See if intent provided a track to auto-play.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayFirst starts false on every create, so auto-play here comes from the
        // AutoPlayTrack extra.
        autoPlayFirst = false;
        // If not waiting for playlist manager, create or load playlist.
        if (!Audio543425_PlaylistManager.isLoadingOrExpanding(Audio543425.this)) {
            // Whether the playlist must go through the manager is decided from the track-type and
            // file arrays.
            playlistExpandable = Playlist.isExpandable(Audio543425.this,
                    R.array.Audio543425_track_types,
                    R.array.Audio543425_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis;
                // The saved playlist may be up to a day old. With the info dialog showing or a
                // fetch pending, the maximum age is zero instead.
                if (showingTrackInfo || gettingInfo) {
                    maxAgeMillis = 0;
                } else {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Create playlist from resources and refresh list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio543425.this);
                expander.name = "Audio543425/playlist_984770_861315_543425";
                Playlist.PlaylistExpander pl = expander.addTracks(Audio543425.this,
                        R.array.Audio543425_track_files,
                        R.array.Audio543425_track_titles,
                        R.array.Audio543425_track_descriptions,
                        R.array.Audio543425_track_types);
                pl.expandMode = Playlist.ExpandMode.AUTOMATIC;
                pl.shuffleMode = getShuffleMode();
                pl.repeatMode = getRepeatMode();
                pl.ownerClass = getClass().getName();
                playlist = pl.build();

                refreshList();
            }
        } else {
            // On a fresh start the flag is recomputed. After recreation the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audio543425.this,
                        R.array.Audio543425_track_types,
                        R.array.Audio543425_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Playlist isn't expanded yet, so don't refresh list at this point.
            if (Audio543425_PlaylistManager.isExpanding(Audio543425.this)) {
                // An expansion in progress shows the spinner, or marks it to start once the menu
                // exists.
                updateRefreshVisibility();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(Audio543425.this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Keep track of device's screen rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Records the current display rotation.
            this.lastRotation = display.getRotation();
        }

        // -1 means colours come from the theme. onToolbarSwatchReady later applies the swatch
        // colours.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and its scroll position.
                trackInfoView = LayoutInflater.from(Audio543425.this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Audio543425.this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both dismissal paths clear the flag, so a recreation does not
                                // show the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                // Indeterminate spinner shown while a track-info task runs.
                ProgressDialog progress = new ProgressDialog(Audio543425.this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the wait cancels the task, which then delivers no result, and
                        // drops the item.
                        if (trackInfoTask != null) {
                            // Cancelling with interruption means the task delivers no result. The
                            // item is dropped and the dialog removed so a later request recreates
                            // it.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced to always show, with its icon, or removed entirely when sharing
        // is off.
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for an expandable playlist. Its spinner starts here if one
        // was requested before the menu was built.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshVisibility();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the banner into the content ad layout once the delayed ad load is signalled.
        AdHelper.loadBanner(Audio543425.this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels an unfinished info task and drops the fetch and service references. The binding
        // itself is released in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A false result sends the item on to super. The shuffle items return false even after
        // acting, and the repeat items return false only when there is no playlist.
        boolean result = true;
        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            // The list scrolls to the current track. The toast is only for a list without one.
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(Audio543425.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                result = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                result = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                result = false;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        Audio543425.this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.refresh) {
            // The row position and playback state are saved before expanding, so refreshList can
            // scroll back to the same row.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.share) {
            // With a prepared service, its now-playing text is used unless it is the "no track"
            // placeholder, and a remote item's uri is appended. Otherwise the playlist's current
            // item is formatted by getNowPlayingText. An empty result falls back to the app name.
            String nowPlaying = "";
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null) {
                    if (title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, title);
                        }
                    }
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                }
            } else {
                if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlaying = getNowPlayingText(audioItem);
                    }
                }
            }

            if (nowPlaying.length() == 0) {
                String appName = AppInfo.getName(this, appNameId);
                nowPlaying = getString(R.string.listening_to, appName);
            }

            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(i);
        } else {
            result = false;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Saves the list position and playback state each time the activity leaves the foreground, and
     * resets the retaining flag set in onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For the info dialog, fills the title, using a placeholder when it is empty, and shows each
     * of the artist, album, year, status and description sections only when its text is non-empty.
     * Each section's heading, divider and text are hidden together. Nothing is filled unless
     * showingTrackInfo is set.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            String title = trackInfoTitle != null &&
                                    trackInfoTitle.length() > 0
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title);
                            textView.setText(title);
                        }
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null &&
                                trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null &&
                                trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null &&
                                trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null &&
                                trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null &&
                                trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted, so the saved scroll offset is applied after the new
                                    // description has been laid out.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }

                        }
                    }
                }
                break;
            // Starts the fetch for the recorded item. A live stream gets a metadata fetch unless
            // its uri failed before. An asset is read through a file descriptor, and any other
            // item through its uri. Without an item, an error toast is posted instead.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item;
                if ((item = gettingTrackInfoItem) != null) {
                    if (item.source.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            gettingTrackInfoItem = item;
                            final MetadataFetchTask.StatusCallback listener = new TrackMetadataCallback(this, item);
                            final MetadataFetchTask task = new MetadataFetchTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            // The stream's status page returned bad HTML last time, so skip fetching it.
                            showTrackInfo(item, AudioResult.empty());
                        }
                    } else {
                        gettingTrackInfoItem = item;
                        final TrackInfoCallback listener = new TrackInfoCallbackImpl(this, item);
                        if (item.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String assetPath = item.uri;
                                String folder = this.playlist.folder;
                                // Asset paths are relative to the playlist folder, e.g. folder
                                // "music" and uri "a.mp3" give "music/a.mp3". An empty or null
                                // folder leaves the uri as is.
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                AssetFileDescriptor fileDescriptor = this.getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[]{fileDescriptor});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                // Opening the asset failed, so the fetch state is cleared and
                                // ResolveTrackRunnable is posted for this item.
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new ResolveTrackRunnable(this, item));
                                }
                            }
                        } else {
                            final ItemInfoTask task = new ItemInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new ToastErrorRunnable(this));
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle submenu entry that matches the stored mode. Any mode other than
        // SEQUENTIAL checks the "on" entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = submenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = submenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF and any unlisted mode check the "off" entry.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the ringtone menu group ids chosen in ensureStoragePermission. A grant
     * applies the sound to pendingTrackIndex. The pending request is cleared after every result,
     * including codes that go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MENU_NOTIFICATION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_NOTIFICATION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_NOTIFICATION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = SET_RINGTONE_TYPE_NONE;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on restart. An EXPANDED status re-runs the
        // expansion and a SAVED status reloads the file with a one-day maximum age. Other statuses
        // change nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio543425_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the system retains state across a configuration change. onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending fetch item is written only when present, so onCreate reads null otherwise.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, gettingTrackInfoItem);
        }
        outState.putString(STATE_LAST_7_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows. Without it, onCreate
        // restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again on every start.
        PlayerType type = PodcastPreferences.getPlayerType(Audio543425.this);
        this.playerType = type;

        // Binds with the START action unless a binding is already in place or in progress.
        // onServiceConnected finishes the setup.
        if (!this.serviceBound &&
                !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent(ACTION_START,
                    null,
                    Audio543425.this,
                    AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE_INTERNAL, PLAYER_TYPE_DEFAULT);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio service receiver
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        // Register SetRingtone service receiver
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
            filter.addAction(BROADCAST_SET_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        // Register PlaylistManager service receiver
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Runs before the binding completes. With no service yet, the controls show the idle state
        // until onServiceConnected refreshes them.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on stop unless the manager is already saving or expanding.
        if (this.playlistExpandable) {
            if (!Audio543425_PlaylistManager.isSavingOrExpanding(Audio543425.this)) {
                // Save off playlist so it can be reloaded when this activity comes back.
                this.savePlaylist();
            }
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding leaves audioService set; the two flags are reset so the next onStart binds
        // again. A binding still on its way, or one whose service disconnected, is released too.
        if (this.serviceBound || this.serviceBinding) {
            Audio543425.this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // Unregister audio service receiver
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        // Unregister SetRingtone service receiver
        if (this.setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister PlaylistManager service receiver
        if (this.playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cleared so the next use looks the views up again, and so updatePlaybackUi takes a fresh
        // title from the service.
        this.titleView = null;
        this.seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int contrastColor) {
        // A primary colour of -1 means no swatch colour. Otherwise it colours the music-controls
        // background, and the contrast colour goes to applyToolbarTheme, where -1 falls back to
        // the theme.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            // Update music controls background.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(contrastColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout that onCreate's findViewById calls expect.
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered for both ringtone outcomes, but takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_RINGTONE_SET.equals(action)) {
                // Nothing to do.
            } else if (BROADCAST_SET_RINGTONE_ERROR.equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Handles playlist-manager replies. LOADED and EXPANDED replace the playlist and sync the
     * service. NOT_LOADED starts an expansion. Only ERROR_EXPANDING among the errors changes the
     * UI, by hiding the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Decided before the playlist field is replaced, because the match must be checked
                // against the old playlist the service may be holding.
                boolean updateServicePlaylist = false;
                if (audioService != null) {
                    Playlist activePlaylist = audioService.getPlaylist();
                    if (activePlaylist == null) {
                        updateServicePlaylist = true;
                    } else if (activePlaylist.matches(playlist)) {
                        updateServicePlaylist = true;
                    }
                }
                // The modes are read before the swap and forced onto the loaded playlist, so the
                // stored preferences win over the saved file's values.
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();

                Playlist loadedPlaylist = Audio543425_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist, now carrying the current modes, is written back through
                    // the manager.
                    savePlaylist();
                    if (updateServicePlaylist) {
                        // Service was using this playlist, so hand it the new instance.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // A service paused on this playlist restarts the blinking time label.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // Didn't have valid playlist saved, so expand from scratch.
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Same flow as LOADED, without the extra save, since the expand request already
                // asked the manager to save. The spinner is hidden at the end.
                boolean updateServicePlaylist = false;
                if (audioService != null) {
                    Playlist activePlaylist = audioService.getPlaylist();
                    if (activePlaylist == null) {
                        updateServicePlaylist = true;
                    } else if (activePlaylist.matches(playlist)) {
                        updateServicePlaylist = true;
                    }
                }

                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();

                Playlist loadedPlaylist = Audio543425_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateServicePlaylist) {
                        // Service was using this playlist, so hand it the new instance.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
                // Nothing to do once the playlist has been saved.
            } else if (BROADCAST_PLAYLIST_MANAGER_ERROR.equals(action)) {
                String strStatus = intent.getStringExtra(EXTRA_STATUS);
                if (strStatus != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // hide refresh progress wheel if trying to expand.
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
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

    /**
     * Acts on a broadcast only while the service plays this activity's playlist, so broadcasts
     * about another playlist never touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if (BROADCAST_STATE_CHANGED.equals(action)) {
                    String strState = intent.getStringExtra(EXTRA_STATE);
                    intent.getIntExtra(EXTRA_PLAYER_TYPE_INTERNAL, PLAYER_TYPE_DEFAULT);
                    // A missing state extra or an unknown name makes valueOf throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
                    switch (state) {
                        // Preparing shows the new now-playing text, switches to the pause button
                        // and resets the time to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopTitleBlink();
                            // Stopped keeps the "no track" placeholder but clears any other title.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // List rows are redrawn after each state change so per-row play indicators
                    // follow it.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra moves the bar to 0.
                        int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    String title = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                    // An empty text shows the "no track" placeholder. While the service is
                    // stopped, a new non-empty text clears an old status instead of being shown.
                    if (title == null ||
                            title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                // While stopped, clear an old status text instead of showing the new one.
                                if (statusText != null &&
                                        !statusText.equals(getString(R.string.no_track))) {
                                    title = "";
                                }
                            }
                        }
                    }
                    setTitleText(title);
                } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
                    // Nothing to do.
                } else if (BROADCAST_ERROR.equals(action)) {
                    // Error messages replace the title, and statusText records them.
                    String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (msg != null) {
                        setTitleText(msg);
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache records with the files on disk and with the service's
     * playback state. It returns whether any record changed, and onPostExecute then redraws the
     * list. The activity field must be assigned before execute, because every step reads through
     * it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio543425 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // A cached file counts only while storage is available, and queued downloads start
                // only while downloading is allowed.
                boolean canPlayOffline = NetworkState.isStorageAvailable();
                boolean canQueue = NetworkState.canDownload();
                if (activity.audioService != null) {
                    // Current item only counts if we are playing the current playlist.
                    boolean playingCurrentPlaylist =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is used as the
                    // current item, so isCurrentlyPlaying is judged against it.
                    AudioItem currentItem = playingCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop ends early once the task is cancelled.
                    for (int i = 0;
                         i < count && !isCancelled();
                         i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentlyPlaying = item.matches(currentItem);
                            if (activity.audioCacheService.isDownloaded(key)) {
                                // Item is in cache
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                // Flagged as cached but the file is missing or storage is
                                // unavailable: the flag is cleared.
                                if (cacheItem.cached) {
                                    if (!(canPlayOffline && activity.cacheFileExists(cacheItem.fileName))) {
                                        // File was not found, so clear flag.
                                        activity.audioCacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canPlayOffline && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        // Broken file, so set status of item back to none.
                                        activity.audioCacheService.setItemStatus(key,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading when allowed. A PLAYING or
                                // STREAMING status left on an item that is no longer playing is
                                // turned into STOPPED.
                                if (canQueue &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playingCurrentPlaylist ||
                                                !isCurrentlyPlaying)) {
                                    activity.audioCacheService.setItemStatus(key,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Update cache status for the currently playing item.
                            if (playingCurrentPlaylist && isCurrentlyPlaying) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    playState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                activity.audioCacheService.setItemStatus(key, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Not playing, so only update file cached state flags as needed.
                    int count = activity.playlist.size();
                    for (int i = 0;
                         i < count && !isCancelled();
                         i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.isDownloaded(key)) {
                                // Item is in cache
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.cached) {
                                    if (canPlayOffline && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canPlayOffline && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground. Rows are redrawn only when the task
            // was not cancelled, something changed and the list still exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                // Playlist or status changed, so refresh list.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
