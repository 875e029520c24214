package com.miritix.dollyparton;

import android.Manifest;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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

/**
 * Registers itself as the click listener for the transport buttons and as the adapter's item-click
 * and context-menu listener, so taps, row clicks and row context menus all arrive at methods of
 * this class.
 */
public class Audio543410 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {

    /**
     * Single file name handed to the playlist manager for loading, expanding and saving, and used
     * again to build the reload intent attached to downloads, so all of them read and write the
     * same stored playlist.
     */
    protected static final String PLAYLIST_FILE = "Audio543410_playlist.json";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, small enough to compute in int
     * before it widens to long. It is the max age passed to ordinary playlist loads; onCreate
     * passes 0 instead when it restores an open info dialog or a pending lookup.
     */
    private static final long CACHE_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Managed-dialog ids: showDialog with one of these runs onCreateDialog once and
     * onPrepareDialog on every show, which is where the info view is filled and the lookup is
     * started.
     */
    static final int DIALOG_ID_TRACK_INFO = 2;
    static final int DIALOG_ID_UPDATING_STATS = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request. The storage-permission dialog uses the codes below, which arrive
     * through onRequestPermissionsResult instead.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * These three codes double as the type argument of setRingtoneWithPermission; for example code
     * 2 becomes RingtoneManager.TYPE_NOTIFICATION both there and in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_SETRINGTONE = 1;
    private static final int REQUEST_PERMISSION_SETNOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_SETALARM = 3;

    /**
     * Context-menu group ids: the group carries the action and the item id carries the track
     * index. onCreateItemContextMenu adds groups 1, 2, 3, 4 and 6; onContextItemSelected also
     * answers the download, playback and cache groups.
     */
    private static final int GROUP_ID_SET_RINGTONE = 1;
    private static final int GROUP_ID_SET_NOTIFICATION = 2;
    private static final int GROUP_ID_SET_ALARM = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_TRACK_INFO = 6;
    private static final int GROUP_ID_START_DOWNLOAD = 11;
    private static final int GROUP_ID_QUEUE_DOWNLOAD = 12;
    private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_ID_PLAY = 14;
    private static final int GROUP_ID_PLAY_TRACK = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_RESTART = 18;
    private static final int GROUP_ID_DELETE_CACHED = 19;

    private static boolean defaultFlag = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the key material.
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();
    int appNameId = -1;
    /**
     * Last toolbar color delivered to onToolbarSwatchReady, applied as the background of the music
     * controls.
     */
    private int toolbarColor;

    /**
     * Playlist shown in the list. Once onServiceConnected finds a matching list in the service it
     * holds the service's own object, so changing its current index or shuffle order here changes
     * what the service plays. Null until built in onCreate or delivered by the playlist manager.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * A ringtone request waiting on the settings screen or a permission dialog is remembered as
     * request code and track index; -1 in either means none. Each exit path of those dialogs and
     * results sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView trackTitleView;
    /**
     * Text last passed to setTrackTitle, saved across recreation. Comparing it with the no_track
     * string tells updatePlaybackUi and the receivers whether a real title is on screen that
     * should not be overwritten or blanked.
     */
    private String statusText;
    private SeekBar seekBar;
    /**
     * Created lazily and reused by showToast, which only swaps its text before each show.
     */
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Tint colors for active and inactive controls; they start as the ARGB literal below and are
     * replaced by applyThemeColors during onCreate and again when a toolbar swatch arrives.
     */
    private int highlightColor = 0xdfffffff;
    private int dimColor = 0xdfffffff;
    /**
     * serviceBound is true only between onServiceConnected and onServiceDisconnected;
     * serviceBindRequested is set by each bindService call and cleared in onStop, so onStart does
     * not bind a second time while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Gates for the context-menu entries; onContextItemSelected checks the same flag again before
     * acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility the next blink tick applies to the time view; each tick applies it and then flips
     * it.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity on its thread, so runnables posted from lookup callbacks run where
     * views and dialogs may be touched.
     */
    private final Handler handler = new Handler();
    private AudioService audioService;
    /**
     * Connection for the audio service, bound in onStart and, after a lost connection, in
     * playTrack.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands over the service through a reference whose get may yield null;
            // audioService is checked before each use below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Redraws at once because updatePlaybackUi shows only the idle display while
            // audioService is null, which it was until this callback.
            updatePlaybackUi();
            // Connecting to a service that is paused on this list starts the blink, so the paused
            // state shows without waiting for a STATE_CHANGED broadcast.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list that matches ours replaces ours and goes into the
                // adapter, so list and service share one Playlist object and the same current
                // index. A non-empty list that does not match is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startPosition 0 and auto-resume off are set each time a list is handed
                        // over here, as they are in playTrack and in the pause, stop and restart
                        // menu items.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // An index from the AutoPlayTrack extra wins over playFirstOnLoad; both are
                // cleared after one use so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }
            // Indicators are redrawn from the saved modes after the playlist may have been
            // swapped.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops; serviceBindRequested stays set, so onStart does not call
            // bindService again and onStop still unbinds.
            serviceBound = false;
        }

    };
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Connection for the download cache service. On connect it selects a cache file and then
     * prefetches this activity's own file, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.prefetchFile("Audio543410_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // audioCache is cleared along with the bound flag.
            audioCache = null;
        }

    };
    private AudioCache audioCache;
    /**
     * Background cache reconciliation; onStop cancels it with interruption and drops the
     * reference.
     */
    private CacheSyncTask cacheUpdateTask;
    /**
     * Each tick toggles the current-time view rather than the title, hiding and showing it while a
     * track is paused; stopTitleBlink stops the helper and leaves the view visible.
     */
    private BlinkHelper titleBlinker = new BlinkHelper(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Inflated once in onCreateDialog and kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved while it shows and reapplied after layout in
     * onPrepareDialog; reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog, set by setTrackInfoFields and kept in the instance state so a
     * recreated activity can redraw the dialog; a null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null from the menu choice until a result, an error or
     * a cancel. It is saved as a parcelable, so after recreation onPrepareDialog can start the
     * lookup again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup, cancelled from the progress dialog's cancel listener and from onDestroy.
     */
    InfoLoadTask trackInfoTask;
    /**
     * URL that isNewHtml treats as already seen: a live stream with this URL skips the fetch and
     * takes the fallback runnable. Read from and written to the instance state; volatile so a
     * write from another thread is visible here.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be on screen; cleared by its OK button and by cancel.
     * In onCreate it also makes the playlist load use a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Whether the playlist comes from the playlist manager; only then do onRestart, onStop and the
     * refresh action take part.
     */
    private boolean playlistExpandable;
    private boolean playFirstOnLoad;
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu then applies it.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu item; when false onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;
    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, or -1; consumed by onServiceConnected or
     * refreshPlaylistView, whichever first finds both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // State is restored from the bundle before the playlist is built or requested, because the
        // restored flags decide how the load is started.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio543410_activity_title);
        // The controls live in a ViewStub; inflating it before the findViewById calls below is
        // what lets those lookups find the buttons.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of NO_ID lets the inflated controls keep the id from their own layout.
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons may already be cached; otherwise they are looked up, and any missing one is
        // skipped rather than wired.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler view must exist in the layout: it is dereferenced without a check here and
        // in several methods below.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the "not yet resolved" sentinel for appNameId.
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getNameId(this);
        }

        // Four parallel string arrays describe the tracks: files, titles, descriptions and types;
        // expandPlaylist sends the same ids to the manager.
        final int tracksResId = R.array.Audio543410_track_files;
        final int titlesResId = R.array.Audio543410_track_titles;
        final int descsResId = R.array.Audio543410_track_descriptions;
        final int typesResId = R.array.Audio543410_track_types;

        // Becomes true when the saved state shows the info dialog was open or a lookup was
        // pending.
        boolean taskWasAlreadyExecuting = false;
        if (savedInstanceState != null) {
            // Each key read here is written under the same name in onSaveInstanceState, odd
            // spellings included; renaming one side alone loses the value.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            taskWasAlreadyExecuting = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                taskWasAlreadyExecuting = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is put back at once so the bar does not show no_track while the
            // service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intentFromDetail = getIntent();
        if (intentFromDetail != null) {
            // Index of a track to start once both playlist and service are ready; -1 when the
            // extra is absent.
            autoPlayTrack = intentFromDetail.getIntExtra("AutoPlayTrack", -1);
            intentFromDetail.getBooleanExtra("fromNotification", false);
        }
        this.playFirstOnLoad = false;

        // If the manager service is not already loading or expanding, this activity starts the
        // work itself; otherwise it waits for the manager's broadcasts and only restores the
        // refresh flags.
        if (!Audio543410_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, typesResId, tracksResId);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A normal start passes 86,400,000 as the max age; a restart with the info dialog
                // open or a lookup pending passes 0. The result arrives later as PLAYLIST_LOADED
                // or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
                loadPlaylist(!showingTrackInfo && !taskWasAlreadyExecuting ? CACHE_MAX_AGE_MILLISECS : 0L);
            } else {
                // A non-expandable list is built synchronously from the resource arrays with the
                // saved shuffle and repeat modes and shown at once; no manager broadcast is
                // involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio543410/playlist_984770_861315_543410";
                expander = expander.addTracks(this, tracksResId, titlesResId, descsResId, typesResId);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                this.playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation they already came
            // from the bundle.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, typesResId, tracksResId);
                this.needRefreshAction = this.playlistExpandable;
            }
            // If expansion is running, the spinner is shown now or deferred until the menu exists.
            if (Audio543410_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner into the same layout again once the base class signals a delayed ad
        // load.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds once per start: serviceBindRequested stays true until onStop clears it.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // Binding with BIND_AUTO_CREATE creates the service if it is not running; the
            // connection callback above does the rest.
            Intent intent = new Intent("com.miritix.dollyparton.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.miritix.dollyparton.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when null; onStop unregisters and nulls it,
        // so registration happens once per start-stop cycle.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.miritix.dollyparton.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.miritix.dollyparton.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.miritix.dollyparton.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.miritix.dollyparton.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.miritix.dollyparton.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.miritix.dollyparton.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.miritix.dollyparton.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.miritix.dollyparton.Audio543410.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.miritix.dollyparton.Audio543410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.miritix.dollyparton.Audio543410.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.miritix.dollyparton.Audio543410.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.miritix.dollyparton.Audio543410.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Draws the idle state if the service is not connected yet; onServiceConnected redraws
        // when it is.
        updatePlaybackUi();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only a pending lookup is stored; restoring it in onCreate sets taskWasAlreadyExecuting.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause sets it
        // back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        // On return to the activity an expandable playlist is refreshed from the state the manager
        // reports: an expanded list is expanded again, a saved list is loaded with the one-day max
        // age, and other states are left alone.
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio543410_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(CACHE_MAX_AGE_MILLISECS);
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen is handled here. If the user granted the setting, the
        // remembered request goes on to the storage-permission step; otherwise the pending values
        // are dropped.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    // Both pending values must be set; a settings screen reached without a pending
                    // request does nothing.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // permission was denied
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStop() {
        // Teardown mirrors onStart: the playlist is saved, the cache task cancelled, the service
        // unbound and all three receivers unregistered.
        super.onStop();

        if (this.playlistExpandable) {
            // Saving is skipped while the manager reports saving or expanding; expandPlaylist
            // already asks the manager to save after expanding.
            if (!Audio543410_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (this.cacheUpdateTask != null) {
            this.cacheUpdateTask.cancel(true);
            this.cacheUpdateTask = null;
        }
        // A binding still on its way, or one whose service disconnected, is released too.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next setTrackTitle and updatePlaybackUi look them up
        // again.
        this.trackTitleView = null;
        this.seekBar = null;
        // Removes any refresh spinner and clears the deferred spinner flag.
        hideRefreshAction();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio543410_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onDestroy() {
        // Cancels a running lookup and clears the pending item and the service reference before
        // the base class tears down.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service. The seek bar is looked up
     * again on each call because onStop clears the cached reference; without one, nothing is
     * drawn.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        // Idle display, used when the service is not connected or is playing a different list, so
        // another list's progress never shows here.
        if (this.audioService == null || !isPlayingPlaylist()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
            if (baseAdapter != null) {
                baseAdapter.notifyDataSetChanged();
            }
        } else {
            this.seekBar.setEnabled(true);
            // Position and duration are read only once the service reports the track prepared;
            // before that the bar stays at 0.
            if (audioService.isPrepared()) {
                this.seekBar.setMax(audioService.getDuration());
                // The service title replaces ours only when none is shown yet or it is the
                // no_track text; a title set by a broadcast or restored from state is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                String timeText = null;
                int position = audioService.getCurrentPosition();
                // The service reports -1 when it has no position; that shows as 0 on the bar and
                // 0:00 as text.
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);

                String durationText = null;
                int duration = audioService.getDuration();
                if (duration != -1) {
                    durationText = TimeFormatter.format(duration);
                } else {
                    durationText = "0:00";
                }
                setTotalTimeText(durationText);

                // Starts the one-second poller only while playing; the poller reposts itself until
                // playback stops.
                if (audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }

            // A new listener is set on every call. Dragging seeks the service only while it plays
            // this list; the time label follows the thumb either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Button visibility follows the service's playing flag, further limited to this list
            // inside updatePlayPauseButtons.
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position, playback state and current index are written on every pause, so
        // refreshPlaylistView can restore the scroll later.
        savePlaylistPosition();

        this.retainingInstance = false;
    }

    /**
     * Stops blinking and forces the time view visible, since a tick may have left it hidden. Does
     * nothing if the time view was never looked up.
     */
    void stopTitleBlink() {
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the adapter on first use or hands the current playlist to the existing one, restores
     * the scroll saved by savePlaylistPosition, then runs any pending autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio543410));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Per-activity preferences, separate from the named file returned by getPrefs.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int i = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }
        // A pending autoplay starts only when the service is stopped, or is paused on a
        // different list. It is cleared either way so it never fires twice.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstOnLoad = false;
            } else if (playFirstOnLoad) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                playFirstOnLoad = false;
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playback
     * state name and current index, in this activity's own preferences. Without a layout manager
     * nothing is written.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences == null) {
                return;
            }
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", pos);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes to storage before returning.
                editor.commit();
            }
        }
    }

    /**
     * Named shared file for the repeat and shuffle choices, so any activity opening the same name
     * sees them, unlike getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.miritix.dollyparton.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF. A stored string that is not a constant name
     * makes valueOf throw IllegalArgumentException. The playlist, service and OFF fallbacks below
     * apply only when the preferences object itself is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode s = null;
        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            s = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        }

        if (s == null) {
            if (playlist != null) {
                s = playlist.repeatMode;
            } else if (audioService != null) {
                s = audioService.getRepeatMode();
            } else {
                s = Playlist.RepeatMode.OFF;
            }
        }

        return s;
    }

    /**
     * Same pattern as getRepeatMode, with SEQUENTIAL as default under the key PLAYLIST_MODE.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode s = null;
        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            s = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));

        }

        if (s == null) {
            if (playlist != null) {
                s = playlist.shuffleMode;
            } else if (audioService != null) {
                s = audioService.getShuffleMode();
            } else {
                s = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return s;
    }

    /**
     * Applies a repeat mode to the service and the local list, redraws the indicator, saves it
     * under REPEAT_MODE, and shows the message when one is given; a null or empty message shows
     * nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to the local list and the service's list. Turning shuffle on shuffles
     * the local list at once; turning it off only sets the mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is not shuffled again when it has our tracks' order. When
                // both are the same object, that avoids shuffling one list twice.
                boolean playlistIsSimilarSet = false;
                if (playlist != null) {
                    playlistIsSimilarSet = servicePlaylist.hasSameOrder(playlist);
                }
                if (!playlistIsSimilarSet) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // Saved under PLAYLIST_MODE, which getShuffleMode reads back.
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The Toast is made with empty text and then given the message, so the same object serves
     * every later message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Picks the repeat icon by mode: ALL_TRACKS and ONE_TRACK get the highlight tint, OFF the dim
     * tint. The tint is applied last with SRC_IN, which paints the icon's opaque pixels in that
     * color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        int af = 0;
        if (indicator != null) {
            switch (mode) {
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(color);
                    af = highlightColor;
                    break;
                }
                case ONE_TRACK:  {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    af = highlightColor;
                    break;
                }
                case OFF:
                default:         {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    af = dimColor;
                    break;
                }
            }
            indicator.setColorFilter(af, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE only switches the tint to highlight and keeps whatever drawable is set; SEQUENTIAL
     * also resets the drawable before dimming it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        int af = 0;
        if (indicator != null) {
            switch (mode) {
                case SHUFFLE: {
                    af = highlightColor;
                    break;
                }
                case SEQUENTIAL:
                default:      {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    af = dimColor;
                    break;
                }
            }
            indicator.setColorFilter(af, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A true argument shows the pause button and hides play, but only when the service is playing
     * this activity's list; every other case shows play and hides pause.
     */
    private void updatePlayPauseButtons(boolean isPlayBtn) {
        final boolean showPlay = isPlayBtn && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it is kept and saved in the
     * instance state until a view exists.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = ((TextView)findViewById(R.id.track_title));
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Caches the view on first use; with no such view in the layout the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * If the refresh item exists it gets the progress layout now; if not, startProgressWhenReady
     * is set so onCreateOptionsMenu applies it later.
     */
    private void updateRefreshAction() {
        boolean handled = false;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            handled = true;
        }
        this.startProgressWhenReady = !handled;
    }

    /**
     * Clears the spinner and the deferred flag, so a menu created later shows the plain refresh
     * item.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Returns the bar and current time to zero, looking the bar up again if onStop cleared it.
     */
    private void resetProgressUi() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Asks the playlist manager service to load the stored file with the given max age in
     * milliseconds. The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long max) {
        Intent intent = new Intent("com.miritix.dollyparton.Audio543410.PlaylistManager.action.LOAD", null,
                this, Audio543410_PlaylistManager.class);
        intent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.FILENAME", Audio543410.PLAYLIST_FILE);
        intent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.MAX_AGE_MILLISECS", max);
        startService(intent);
    }

    /**
     * Starts a full rebuild through the manager: a seed playlist with the name, modes and owner
     * class is handed to the manager before the start intent, and the intent carries the four
     * track-array ids and the file to save to afterward.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.miritix.dollyparton.Audio543410.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio543410_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio543410/playlist_984770_861315_543410";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio543410_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio543410_track_files);
        intent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio543410_track_titles);
        intent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio543410_track_descriptions);
        intent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio543410_track_types);
        intent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh spinner, or defers it until the menu exists; PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status hides it.
        updateRefreshAction();
    }

    /**
     * Hands the current playlist to the manager and asks it to write PLAYLIST_FILE; the
     * PLAYLIST_SAVED reply needs no handling here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.miritix.dollyparton.Audio543410.PlaylistManager.action.SAVE", null,
                this, Audio543410_PlaylistManager.class);
        intent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio543410_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the action bar with its icon, or removed; refresh is kept only when
        // needRefreshAction is set, and its reference is stored so updateRefreshAction can swap in
        // the spinner.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is applied now.
            if (this.startProgressWhenReady) {
                updateRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the saved shuffle and repeat modes each time the
        // menu opens, so changes made with the indicator buttons show up here.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            final SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            final SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                menuItem = subMenu.findItem(checkedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that set handled to true return true without the base class; the shuffle items leave
     * it false, as do the repeat items when there is no playlist, so those also go to the base
     * class and its answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        boolean handled = false;

        final int id = item.getItemId();

        switch (id) {
            // Stop goes to the service as an intent built from the service's own stop action and
            // class.
            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            Audio543410.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                // Share text prefers the service's current title and, for remote items, its URI;
                // failing that the local current item; failing both, the app name.
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    final String title = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // Saves the scroll position first, since refreshPlaylistView restores it when the
            // expanded list arrives.
            case R.id.refresh: {
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Scrolls to the current track, or says with a long toast that there is none.
            case R.id.goto_current_track: {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Handles the transport and indicator buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        Intent intent = null;
        final int viewId = v.getId();

        switch (viewId) {
            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            Audio543410.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // The repeat button cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each
            // step with a toast.
            case R.id.indicator_repeat: {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                }
                break;
            }
            // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode rather than the
            // list's field.
            case R.id.indicator_shuffle: {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            // When connected, play hands the local list to the service first, so pressing play
            // switches the service to this list. The track index is the list's current index, or 0
            // with no list.
            case R.id.play: {
                if (this.audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, Audio543410.this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.miritix.dollyparton.extra.TRACK_INDEX", index);
                    intent.putExtra("com.miritix.dollyparton.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (this.audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, Audio543410.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Goes to the service only when it is playing this list; otherwise the local cursor
            // moves back and the rows are redrawn, without starting playback.
            case R.id.prev: {
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null, Audio543410.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
                    if (baseAdapter != null) {
                        baseAdapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Same as previous, moving forward with the MANUAL reason.
            case R.id.next: {
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, Audio543410.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
                    if (baseAdapter != null) {
                        baseAdapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    /**
     * Before API 23 there is no runtime check, so writing settings counts as allowed; from API 23
     * the system setting is asked.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Remembers the request, then asks the user to open the system write-settings screen. OK
     * launches it for REQUEST_WRITE_SETTINGS, which onActivityResult picks up; Cancel, any other
     * button and a dismissal all drop the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.miritix.dollyparton"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }

                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder alertDialogBuilder;
        alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Maps the request code back to a ringtone type and sets it for the remembered track when the
     * first grant result is PERMISSION_GRANTED. An empty result array, which the system delivers
     * when the request is interrupted, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_SETRINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_PERMISSION_SETNOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_PERMISSION_SETALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Pending values are cleared for every code, including ones passed to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * True only when both exist and the service's list matches this one; the display, receiver and
     * transport paths use it to ignore another list's playback.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null) ?
                playlist.matches(audioService.getPlaylist()) : false;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_ID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone is offered only on devices that report a phone radio, or that have no telephony
        // service to ask.
        if (ringtoneMenuEnabled && isPhoneCapable()) {
            menu.add(GROUP_ID_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(GROUP_ID_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(GROUP_ID_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(GROUP_ID_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu items encode the track index as the item id and the action as the group id,
        // as built in onCreateItemContextMenu. An id of -1 is not one of ours and goes to the
        // superclass.
        final int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        final int menuId = item.getGroupId();

        Intent intent = null;

        switch (menuId) {
            // The item is remembered and the progress dialog shown; onPrepareDialog then starts
            // the actual lookup.
            case GROUP_ID_TRACK_INFO: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        this.pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_ID_UPDATING_STATS);
                    }
                }
                break;
            }

            // The three sound types share one path: with settings writable they go to the
            // storage-permission step, otherwise to the write-settings request first.
            case GROUP_ID_SET_RINGTONE: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_PERMISSION_SETRINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_SETRINGTONE, trackIndex);
                    }
                }
                break;
            }

            case GROUP_ID_SET_NOTIFICATION: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_PERMISSION_SETNOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_SETNOTIFICATION, trackIndex);
                    }
                }
                break;
            }

            case GROUP_ID_SET_ALARM: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_PERMISSION_SETALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_SETALARM, trackIndex);
                    }
                }
                break;
            }

            // Starts the track through playTrack, which also hands the list to the service.
            case GROUP_ID_PLAY:
            case GROUP_ID_PLAY_TRACK: {
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Builds the text from the selected row rather than the playing track.
            case GROUP_ID_SHARE: {
                if (shareMenuEnabled) {
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            String message = getNowPlayingText(selectedItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // For a downloadable, non-live item, a PLAY intent for the audio service is wrapped in
            // a PendingIntent and given to the cache service as the autoplay intent of the
            // download.
            case GROUP_ID_START_DOWNLOAD: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        // Fresh request codes keep this PendingIntent and the playlist-load one
                        // apart from earlier ones: the system treats PendingIntents with the same
                        // request code and an equal intent as one, and extras do not count toward
                        // that equality.
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;
                        intent = new Intent("com.miritix.dollyparton.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("com.miritix.dollyparton.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.miritix.dollyparton.extra.PLAYER_TYPE", 0);
                        if (this.playlist != null) {
                            intent.putExtra("com.miritix.dollyparton.extra.PLAYLIST_ID", this.playlist.id);
                        }
                        intent.putExtra("com.miritix.dollyparton.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio543410_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.miritix.dollyparton.extra.TITLE", title);
                        }
                        // A second PendingIntent wraps the manager's load intent for the playlist
                        // file and travels inside the PLAY intent as an extra.
                        Intent checkIntent = Audio543410_PlaylistManager.createLoadIntent(this, Audio543410.PLAYLIST_FILE);
                        intent.putExtra("com.miritix.dollyparton.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), checkIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        // If no PendingIntent comes back, a toast reports it and the item still
                        // counts as handled.
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                        } else {
                            intent = new Intent("com.miritix.dollyparton.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.miritix.dollyparton.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.miritix.dollyparton.extra.AUTOPLAY", true);
                            intent.putExtra("com.miritix.dollyparton.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            // Same direct-or-intent choice, without autoplay.
            case GROUP_ID_QUEUE_DOWNLOAD: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        Intent queueDownloadIntent;
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri);
                        } else {
                            queueDownloadIntent = new Intent("com.miritix.dollyparton.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            queueDownloadIntent.putExtra("com.miritix.dollyparton.extra.FROM_URI", audioItem.uri);
                            queueDownloadIntent.putExtra("com.miritix.dollyparton.extra.AUTOPLAY", false);
                            startService(queueDownloadIntent);
                        }
                    }
                }
                break;
            }
            // Needs the bound cache service; there is no intent fallback here.
            case GROUP_ID_CANCEL_DOWNLOAD: {
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Direct call when the cache service is bound, a DELETE intent otherwise.
            case GROUP_ID_DELETE_CACHED: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            intent = new Intent("com.miritix.dollyparton.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.miritix.dollyparton.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Pause and stop act only when the row is the current track of the list the service is
            // playing.
            case GROUP_ID_PAUSE: {
                if (this.audioService != null && this.playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case GROUP_ID_STOP: {
                if (this.audioService != null && this.playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // For the playing track the service seeks to 0 and the saved progress resets; for
            // another track only the cache progress resets, and only with the cache service bound.
            // The rows are redrawn if either happened.
            case GROUP_ID_RESTART: {
                if (this.audioService != null && this.playlist != null) {
                    boolean modifyPlaylist = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        modifyPlaylist = true;
                    } else if (this.audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        modifyPlaylist = true;
                    }
                    if (modifyPlaylist) {
                        RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
                        if (baseAdapter != null) {
                            baseAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Builds each managed dialog once; later shows reuse it until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        if (id == DIALOG_ID_TRACK_INFO) {
            trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            // OK and cancel both clear showingTrackInfo, so the dialog is not restored after
            // recreation.
            dialog = builder.setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        } else if (id == DIALOG_ID_UPDATING_STATS) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the lookup and removes the dialog, so the next show creates and
            // prepares a fresh one. With no task running, cancelling only dismisses it.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_ID_UPDATING_STATS);
                    }
                }
            });
            dialog = progressDialog;
        } else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs on every show. For the info dialog it fills the view from the saved fields; for the
     * progress dialog it starts the lookup, so showing the progress dialog is what launches the
     * work.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_ID_TRACK_INFO) {
            // The view is filled only while showingTrackInfo is set.
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each section has a heading, a divider line and a text; all three are shown with
                // the value or hidden together when it is null or empty. The same pattern repeats
                // for album, year, stream statistics and description.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // Only the description section restores the scroll offset, and the scroll
                        // is posted so it runs after the new text is laid out.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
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
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_ID_UPDATING_STATS) {
            // A null pending item, as after a cancel, gets the dialog removed again on the next
            // loop.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {

                // Live streams fetch metadata from their URL unless it equals lastBadHtml, in
                // which case the fallback runnable is posted instead.
                if (item.source.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        MetadataFetchTask newTrackInfoTask = new MetadataFetchTask(new TrackInfoResultListener(this, item));
                        trackInfoTask = newTrackInfoTask;
                        newTrackInfoTask.execute(item.uri);
                    } else {
                        handler.post(new TrackInfoFallbackRunnable(this, item));
                    }
                } else {
                    this.pendingTrackInfoItem = item;

                    TrackInfoCallback callback = new TrackInfoLoadListener(this, item);
                    // Other items read their tags: assets through an asset file descriptor,
                    // everything else by URI, both reporting to the same TrackInfoLoadListener.
                    if (item.isAsset()) {
                        AssetInfoTask newTrackInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = newTrackInfoTask;
                        try {
                            String filename = item.uri;
                            // Asset paths are relative to the playlist folder when it has one; for
                            // example folder audio and uri a.mp3 give audio/a.mp3.
                            String path = playlist.folder;
                            if (path != null && !"".equals(path)) {
                                filename = path + "/" + filename;
                            }
                            newTrackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            // When openFd fails no task is running, so the pending state is
                            // cleared and the error runnable posted.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this));
                            }
                        }
                    } else {
                        ItemInfoTask newTrackInfoTask = new ItemInfoTask(callback);
                        trackInfoTask = newTrackInfoTask;
                        newTrackInfoTask.execute(item.uri);
                    }
                }
            } else if (this.handler != null) {
                // Posted rather than removed now, because this runs inside the show that is
                // preparing the dialog.
                this.handler.post(new Runnable() {

                    @Override
                    public void run() {
                        removeDialog(DIALOG_ID_UPDATING_STATS);
                    }
                });
            }
        }
    }

    /**
     * Receives a finished lookup. The task and pending item are cleared at once; the dialog swap
     * is posted to the handler so it happens on the activity's thread.
     */
    void showTrackInfo(final AudioItem item, final AudioResult result) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // view only while that flag is true.
                    removeDialog(DIALOG_ID_UPDATING_STATS);
                    setTrackInfoFields(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isNewHtml(item.uri);
                }

            });
        }
    }

    /**
     * With a result other than the shared empty one, the title gets two line breaks and the
     * result's title appended, and the statistics become five lines: status, current and unique
     * listeners, peak, max and bitrate. Otherwise only the item title is used and the statistics
     * are blank. Artist, album and year are always cleared, so those sections stay hidden.
     */
    private void setTrackInfoFields(AudioItem item, AudioResult result) {
        String line;
        // Identity comparison: only the exact object returned by AudioResult.empty() counts as
        // empty.
        if (result != null && result != AudioResult.empty()) {
            final String newLine = System.getProperty("line.separator");
            if (result.getTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + result.getTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A status of 0 shows offline, anything else online.
            line = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
            line += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine;
            line += getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine;
            line += getString(R.string.metadata_max_listeners, result.maxListeners) + newLine;
            line += getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            line = "";
        }
        trackInfoShoutcast = line;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False for a null URL or one equal to lastBadHtml; with a null lastBadHtml every non-null URL
     * is new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only with the cache service bound, a non-empty path, and an existing file at the path
     * the service maps it to.
     */
    private boolean isFileCached(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    // Copies the service's playback position into a freshly loaded playlist and hands it to the service.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Needs both a service and a new list; a service holding no list simply receives the new
        // one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds the activity's current list object, which in the
                // receiver's calls is the new list itself, no remapping is needed. Otherwise a
                // service list that does not match the new one ends the method with the service
                // untouched.
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service is playing; otherwise that item is searched in the new list by
                    // identity, then by URI. An index still -1 or out of range leaves the new
                    // list's index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before it is handed over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Negative positions are ignored; others start that track.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Always returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means no swatch color, leaving the controls' background as it is; the theme color still
     * goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int themeColor) {
        if (rgb != -1) {
            this.toolbarColor = rgb;
            LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(themeColor);
    }

    /**
     * Polls the service once a second while it plays, moving the bar and current time; it stops
     * reposting when playback stops or when the service or bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            String formattedPosition;
            if (position != -1) {
                seekBar.setProgress(position);
                formattedPosition = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(position);
                formattedPosition = "0:00";
            }
            setCurrentTimeText(formattedPosition);
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }

    };

    /**
     * The index is set on the list first; the item comes from the adapter, so adapter positions
     * must match playlist indexes. Nothing is sent without both an item and a connected service.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra("com.miritix.dollyparton.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // If the connection is gone, the play intent is reused to bind again and
            // onServiceConnected redraws; otherwise the display is redrawn now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Sets a track as ringtone, notification or alarm by starting SetRingtoneService with the
     * item, folder and type. A toast refuses it when external storage is not mounted, there is no
     * playlist, the index is invalid, the item is a live stream, or a ringtone is asked for on a
     * device without phone capability.
     */
    private void setRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String typeName = getSoundTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            AudioItem item = null;
            if (this.playlist.isValidIndex(index)) {
                item = this.playlist.getItem(index);
            }
            if (item != null) {
                if (item.source.isLiveStream()) {
                    String typeName = getSoundTypeName(type);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName),
                            Toast.LENGTH_LONG).show();
                } else {
                    boolean phoneCapable = isPhoneCapable();
                    boolean promptWifi = !phoneCapable && type == RingtoneManager.TYPE_RINGTONE;
                    if (promptWifi) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.miritix.dollyparton.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.miritix.dollyparton.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.folder);
                        setRingtoneIntent.putExtra("com.miritix.dollyparton.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(setRingtoneIntent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as phone-capable; otherwise any phone type except
     * PHONE_TYPE_NONE does.
     */
    private boolean isPhoneCapable() {
        boolean result = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            result = true;
        } else {
            int type = tm.getPhoneType();
            if (type != TelephonyManager.PHONE_TYPE_NONE) {
                result = true;
            }
        }
        return result;
    }

    /**
     * type here is one of the REQUEST_PERMISSION codes, not a RingtoneManager type. With storage
     * write permission the sound is set at once and the pending values cleared; without it the
     * permission is requested, after a rationale dialog when the system asks for one, and
     * onRequestPermissionsResult finishes the job.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK requests the permission with the remembered code; its
            // other outcomes drop the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio543410.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                    }
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case REQUEST_PERMISSION_SETRINGTONE: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_PERMISSION_SETNOTIFICATION: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_PERMISSION_SETALARM: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Builds a share line: the title, then album, artist and year in parentheses joined by commas,
     * then the URI for remote items. For example title Song, album A and year 1990 with no artist
     * give Song (A, 1990). With no title the URI alone is used, or empty text. Every result goes
     * through the listening_to format string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                boolean hasYear = false;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                if (hasAlbum || hasArtist || hasYear) {
                    text = text + " (";
                    if (hasAlbum) {
                        text = text + album;
                        if (hasArtist) {
                            text = text + ", ";
                            text = text + artist;
                        }
                        if (hasYear) {
                            text = text + ", ";
                            text = text + year;
                        }

                    } else if (hasArtist) {
                        text = text + artist;
                        if (hasYear) {
                            text = text + ", ";
                            text = text + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                text = "";
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String typeName = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return typeName;
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the service's
     * playback, returning whether anything changed so onPostExecute can redraw the rows. activity
     * must be set before execute, since doInBackground dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio543410 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean reload = (Boolean) result;
            // A cancelled run, or one that changed nothing, leaves the rows as they are.
            if (!isCancelled() && reload && activity.recyclerView != null) {
                RecyclerView.Adapter baseAdapter = activity.recyclerView.getAdapter();
                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs off the main thread and reads the activity's fields directly.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean reload = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.canDownload();
                // With the audio service connected the pass also updates play states; without it
                // only the cached-file flags are reconciled.
                if (this.activity.audioService != null) {
                    boolean playingPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item is used so no row counts
                    // as current.
                    AudioItem serviceItem = playingPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean current = item.matches(serviceItem);
                            if (this.activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                // Flag and file must agree: a record marked cached whose file is
                                // missing, or whose storage is unavailable, is unmarked; a
                                // DOWNLOADED record gets the flag if its file exists, or drops
                                // back to NONE.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && this.activity.isFileCached(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(url, false);
                                        reload = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.isFileCached(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    reload = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads resume only while downloads are allowed, and never for live
                                // streams or non-cacheable items.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !current)) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    reload = true;
                                }
                            }
                            // The current row of the playing list gets STREAMING or PLAYING while
                            // playing and PAUSED while paused; in any other service state it is
                            // left unchanged.
                            if (playingPlaylist && current) {
                                CacheItem.CacheState newState = null;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                this.activity.audioCacheService.setItemStatus(url, newState);
                                reload = true;
                            }

                        }

                    }
                } else {
                    // Same flag reconciliation without play states; rows whose record already
                    // agrees are skipped and do not count as changes.
                    int count = this.activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (storageAvailable && this.activity.isFileCached(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.isFileCached(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                reload = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            return reload;
        }
    }

    /**
     * With -1 the highlight becomes the contrast color of the toolbar theme, and with no toolbar
     * theme it keeps its previous value. Dim is derived from the theme color and the highlight, or
     * equals the highlight when there is no theme.
     */
    private void applyThemeColors(int themeColor) {
        TextView textView = null;
        if (themeColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, themeId));
                this.highlightColor = themeColor;
            }
        } else {
            this.highlightColor = themeColor;
        }
        this.dimColor = this.highlightColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.dimColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, themeId), this.highlightColor);
        }
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.highlightColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.highlightColor);
        }
        image = (ImageView)findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start dimmed; updateShuffleIndicator and updateRepeatIndicator
        // highlight them later for active modes.
        ImageView imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.highlightColor);
        }
    }

    /**
     * Loaded and expanded lists replace the local playlist and are merged with the service's; a
     * failed load falls back to expanding; an expansion error only hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Decided before the playlist is replaced: the service gets the new list afterward
            // only if it exists and holds no list or one matching the old local list. A null
            // service always leaves this false, so the audioService calls below are never reached
            // with null.
            boolean needsRepeatShuffleSync = true;
            if ("com.miritix.dollyparton.Audio543410.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null) {
                    needsRepeatShuffleSync = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.matches(playlist)) {
                        needsRepeatShuffleSync = false;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null list from the manager means nothing is applied.
                Playlist loadedPlaylist = Audio543410_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The saved modes override whatever the stored list carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back to the file at once.
                    savePlaylist();
                    if (needsRepeatShuffleSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.miritix.dollyparton.Audio543410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No stored list was loaded, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.miritix.dollyparton.Audio543410.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null) {
                    needsRepeatShuffleSync = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.matches(playlist)) {
                        needsRepeatShuffleSync = false;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio543410_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (needsRepeatShuffleSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Hidden even when no list came back.
                hideRefreshAction();
            } else if ("com.miritix.dollyparton.Audio543410.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.miritix.dollyparton.Audio543410.PlaylistManager.broadcast.ERROR".equals(action)) {
                String label = intent.getStringExtra("com.miritix.dollyparton.PlaylistManager.extra.STATUS");
                if (label != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(label);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default: {
                            break;
                        }
                    }
                }
            }
        }

    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miritix.dollyparton.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.miritix.dollyparton.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Everything is ignored unless the service is playing this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.miritix.dollyparton.broadcast.STATE_CHANGED".equals(action)) {
                String stateLabel = intent.getStringExtra("com.miritix.dollyparton.extra.STATE");
                intent.getIntExtra("com.miritix.dollyparton.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name a PlaybackState constant; a null or
                // unknown name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateLabel);
                switch (state) {
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    // Stopped clears progress and blanks the title, unless it already shows the
                    // no_track text.
                    case Stopped: {
                        resetProgressUi();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }
                    // Paused keeps the title and starts blinking the time view.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    }
                    // Preparing takes the new track's title from the service and resets progress
                    // before playback begins.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the rows so the current track's state shows.
                RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                }
            } else if ("com.miritix.dollyparton.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION reads as 0.
                    int position = intent.getIntExtra("com.miritix.dollyparton.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.miritix.dollyparton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.miritix.dollyparton.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while the service is stopped, a real text is blanked
                // instead if a real title is already showing.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("com.miritix.dollyparton.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.miritix.dollyparton.broadcast.ERROR".equals(action)) {
                // Errors replace the title line; a missing message leaves it as it is.
                String errorMessage = intent.getStringExtra("com.miritix.dollyparton.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
