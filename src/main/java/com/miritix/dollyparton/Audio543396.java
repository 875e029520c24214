/*
 * Runs one track-list screen: a RecyclerView of playlist entries plus play, pause, previous, next,
 * shuffle, repeat and seek controls. The controls drive AudioService through start-service
 * intents, while a bound reference to it supplies the state the display shows. The playlist is
 * either built at once from four string-array resources or, when those resources mark it
 * expandable, loaded and expanded by Audio543396_PlaylistManager, which answers through local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the playback service and registers
 * the receivers, and onStop undoes both; playback state changes arrive through
 * AudioServiceReceiver and redraw the controls and rows. The row context menu carries its action
 * as the group id and the row position as the item id, leading to ringtone setting behind
 * permission round trips, sharing, cache actions and a track info fetch that shows dialog 3 and
 * then dialog 2.
 */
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
 * Acts as the click listener for the control buttons and as the row click and context-menu
 * listener for TrackListAdapter, so user input funnels through onClick, onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio543396 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The list being displayed. When the bound service already plays a matching list,
     * onServiceConnected replaces this with the service's own instance, so index and order changes
     * made here are seen by the player.
     */
    private Playlist playlist;
    private AudioCache audioCache;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Created once by showToast and reused, so a new message replaces the text of the one on
     * screen instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Both start as placeholders and are replaced in applyThemeColors; accentColor tints active
     * controls and dimColor tints the shuffle and repeat indicators when their mode is off.
     */
    private int accentColor = 0xdfffffff;
    private int dimColor = 0xdfffffff;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Taken from the binder in onServiceConnected; null before binding completes, after onDestroy,
     * and when the binder's reference yields nothing, which is why nearly every use checks it
     * first.
     */
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until disconnection or onStop; bindPending
     * marks a bindService call made in onStart or playTrack, so a second bind isn't issued while
     * one is outstanding. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean configChanging;
    /**
     * Last text given to setTrackTitle; saved across recreation and compared with the no_track
     * string to decide whether a stale title should be cleared or replaced.
     */
    private String statusText;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getNameId, and it names the app in
     * share text when nothing better is available.
     */
    int stationNameRes = -1;
    /**
     * Carry the sound type (1 ringtone, 2 notification, 3 alarm, the same numbers as the context
     * menu groups) and the row position across permission prompts and the system settings screen;
     * -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Connection to AudioService; both callbacks run on the main thread, so the fields they touch
     * are shared with the UI code without locking.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder holds a reference to the service whose get() may yield null, so
            // audioService is checked below before use.
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioService = (AudioService)(binder.serviceRef.get());
            serviceBound = true;

            // Update the user interface.
            refreshPlaybackUi();

            // A service found paused on this playlist starts the elapsed-time blink at once.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }

            // Reconciles the two playlists: the service gets this list when it has none or an
            // empty one, and when the service's list matches this one the activity adopts the
            // service's instance and feeds it to the adapter, so both share one current index and
            // order. A non-matching service list is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    TrackListAdapter listAdapter = (TrackListAdapter)recyclerView.getAdapter();
                    if (listAdapter != null)
                        listAdapter.setPlaylist(servicePlaylist);
                }

                // An AutoPlayTrack row from the launching intent wins over autoPlayFirst; both are
                // cleared so a later reconnect doesn't start the track again. Example:
                // AutoPlayTrack 2 plays row 2 and autoPlayTrack goes back to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The indicator icons are repainted from the persisted modes every time the service
            // connects.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Called when the connection with the service disconnects unexpectedly.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Connection to AudioCacheService; while audioCacheService is set, cache actions in the
     * context menu call it directly instead of sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Cast the IBinder to ServiceBinder and pull out an instance of the running service.
            ServiceBinder binder = (ServiceBinder)iBinder;
            // On every connection the shared cache file is selected first and this screen's own
            // cache file is prefetched after it.
            audioCacheService = (AudioCacheService)(binder.serviceRef.get());
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.prefetchFile("Audio543396_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Called when the connection with the service disconnects unexpectedly.
            cacheBound = false;
            // The cache object is dropped together with the binding flag.
            audioCache = null;
        }
    };
    /**
     * Each run flips currentTimeView between visible and invisible, so the elapsed time blinks
     * while playback is paused; stopTrackTimeBlink stops it and leaves the view visible.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (Audio543396.this.currentTimeView != null) {
                Audio543396.this.currentTimeView.setVisibility(Audio543396.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio543396.this.blinkVisible = !Audio543396.this.blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Receivers exist only between onStart and onStop; null means not registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * here, such as the dialog switch in showTrackInfo, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Background pass that reconciles cache states; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * autoPlayFirst asks for row 0 to start once both the playlist and the service are ready;
     * autoPlayTrack holds a row requested by the intent, -1 for none.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;
    /**
     * True when the track resource arrays describe a list that Audio543396_PlaylistManager must
     * load or expand; it decides whether onStop saves the list and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Records a spinner request made while refreshItem doesn't exist yet; onCreateOptionsMenu
     * honours it once the menu is built.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * Content of the track info dialog; saved and restored so the dialog survives recreation with
     * the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running info fetch; cancelled on destroy or when the progress dialog is cancelled.
     */
    InfoLoadTask trackInfoLoader;
    /**
     * True while dialog 2 is meant to be up; its OK button and its cancel both clear it.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info dialog 3 is fetching; onPrepareDialog reads it, so it must be set before
     * showDialog(3).
     */
    AudioItem pendingTrackInfoItem;
    /**
     * volatile so a value written on one thread is seen by isNewHtml on another; a live-stream URI
     * equal to it is not fetched again.
     */
    volatile String lastBadHtml;
    /**
     * The inflated body of dialog 2, kept so onPrepareDialog and onSaveInstanceState can reach its
     * views.
     */
    private View trackInfoView;


    /**
     * Copies the service position into the seek bar and elapsed time, then reposts itself after
     * 1000 ms while the service is playing; once playback stops it stops rescheduling until
     * refreshPlaybackUi posts it again.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio543396.this.audioService != null) {
                if (Audio543396.this.seekBar != null) {
                    int time = Audio543396.this.audioService.getCurrentPosition();
                    // -1 means the service has no position to report, shown as 0:00.
                    if (time != -1) {
                        Audio543396.this.seekBar.setProgress(time);
                        Audio543396.this.setCurrentTimeText(TimeFormatter.format(time));
                    } else {
                        Audio543396.this.seekBar.setProgress(time);
                        Audio543396.this.setCurrentTimeText("0:00");
                    }

                    if (Audio543396.this.audioService.isPlaying()) {
                        Audio543396.this.seekBar.postDelayed(Audio543396.this.progressRunnable, 1000);
                    }
                }
            }
        }
    };


    /**
     * Looks the view up on first use and keeps it; a layout without R.id.time_current makes the
     * call do nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Same lazy lookup for the total time; a missing view is skipped.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Sets up the controls and list, restores saved dialog and spinner state, and then gets the
     * playlist either by building it from resources or by asking the playlist manager, unless the
     * manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts stay inside this app; all three receivers register with this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio543396_activity_title);

        // The control panel is inflated into its stub; with NO_ID the inflated root keeps the id
        // declared in its own layout, and a failed inflation hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View result = stub.inflate();
            if (result == null) // if the control panel wasn't added
                stub.setVisibility(View.GONE);
        }

        // Buttons found in the layout are registered with this activity, whose onClick dispatches
        // on the view id; missing buttons are skipped.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton tmpButton = (ImageButton)findViewById(R.id.prev);
        if (tmpButton != null)
            tmpButton.setOnClickListener(this);

        tmpButton = (ImageButton)findViewById(R.id.next);
        if (tmpButton != null)
            tmpButton.setOnClickListener(this);

        tmpButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (tmpButton != null)
            tmpButton.setOnClickListener(this);

        tmpButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (tmpButton != null)
            tmpButton.setOnClickListener(this);

        // The recycler view is required here: a layout without R.id.recycler fails on the next
        // call.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // The LayoutManager handles the scroll view
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationNameRes == -1)
            stationNameRes = AppInfo.getNameId(this);

        // The local flag also turns true when a track info fetch was in progress, so loadPlaylist
        // gets a maximum age of 0 rather than one day; the field keeps only the saved dialog
        // state.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                showingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is shown at once, before the service has connected.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // Spinner and refresh-menu state are restored here because onCreateOptionsMenu reads
            // them later.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The launching intent may name a row to play; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is neither loading nor expanding, this screen starts its own work: an
        // expandable list is requested from the manager, while a fixed list is built here from the
        // four resource arrays and shown at once.
        if (!Audio543396_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio543396_track_types, R.array.Audio543396_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 60 * 60 * 24 * 1000 = 86,400,000 ms, one day, is the maximum age passed to the
                // manager; 0 is passed when the track info dialog was showing or being fetched.
                loadPlaylist(showingTrackInfo || this.showingTrackInfo ? 0 : (60 * 60 * 24 * 1000l));
            } else {
                // The fixed list takes the persisted shuffle and repeat modes so it comes up the
                // way the user left it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio543396/playlist_984770_861315_543396";
                Playlist.PlaylistExpander loaded = expander.addTracks(
                        this,
                        R.array.Audio543396_track_files,
                        R.array.Audio543396_track_titles,
                        R.array.Audio543396_track_descriptions,
                        R.array.Audio543396_track_types
                );
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClass = this.getClass().getName();
                playlist = loaded.build();
                refreshAdapter();
            }
        } else {
            // The manager is already busy, so no new request is sent and its result arrives
            // through PlaylistManagerReceiver. Only without saved state is the expandable flag
            // computed afresh.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio543396_track_types, R.array.Audio543396_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The options menu doesn't exist yet, so this only records the request in
            // startProgressWhenReady.
            if (Audio543396_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner is loaded into contentAdLayout here and again in onDelayedAdLoad.
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the current display rotation.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null)
            rotation = d.getRotation();

        // -1 asks applyThemeColors to derive the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled the share item is forced onto the toolbar with its icon; otherwise
        // it is removed from the menu.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only when a refresh action exists. Otherwise it is null, and the
        // spinner methods only update startProgressWhenReady.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshSpinner();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the banner again into the same container when the base class signals a delayed ad
        // load.
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancelling with interruption stops any track info fetch; the item and service references
        // are then dropped.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private int rotation = -1;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the sub-item matching the persisted shuffle mode; any mode other than SEQUENTIAL
        // checks shuffle_mode_on.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = R.id.shuffle_mode_on;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    id = R.id.shuffle_mode_off;

                item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        // Same for repeat: OFF, ONE_TRACK and ALL_TRACKS map to their sub-items, and
        // repeat_mode_off is the starting choice.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        // handled decides whether super also sees the item; the shuffle cases leave it false, so
        // those items reach super as well.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls the list to the current track; the toast is for a playlist without one.
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            // Repeat choices count as handled only while a playlist exists; otherwise they go on
            // to super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Saves the scroll row and current track first, then asks the manager to expand the
            // playlist again and shows the spinner.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                buildAnalyticsEvent();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // Share text preference: the service's now-playing text plus the stream URI for a
            // remote item, else the playlist's current item through describeItem, else the app
            // name. Example: now playing "Song" from a remote item with URI U gives the
            // listening_to text for "Song", a space, then U.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is not worth sharing and is skipped.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, nowPlaying);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null) {

                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareText = describeItem(audioItem);
                    }
                }

                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppInfo.getName(this, stationNameRes));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
            }

            handled = true;
            break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stopping goes through a start-service intent using the service's own stop action.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
            }
            break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Hands the manager a playlist built without tracks, carrying name, modes and owner, before
     * starting it; the intent carries the resource ids to expand from and asks the manager to save
     * the result under Audio543396_playlist.json.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.miritix.dollyparton.Audio543396.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio543396_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio543396/playlist_984770_861315_543396";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = this.getClass().getName();
        Audio543396_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.FILES_RES_ID", R.array.Audio543396_track_files);
        intent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio543396_track_titles);
        intent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio543396_track_descriptions);
        intent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio543396_track_types);
        intent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.FILENAME", "Audio543396_playlist.json");
        intent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Sets the action view at once if the menu exists, or defers it through
        // startProgressWhenReady.
        startRefreshSpinner();
    }

    /**
     * Installs the adapter on the first call and later swaps the playlist into it, restores the
     * saved scroll row, and then handles a pending auto-play request.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            TrackListAdapter listAdapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio543396);
            recyclerView.setAdapter(listAdapter);
        } else {
            TrackListAdapter listAdapter = (TrackListAdapter)recyclerView.getAdapter();
            if (listAdapter != null)
                listAdapter.setPlaylist(playlist);
        }

        // listIndex comes from savePlaybackState; 0, when none was saved, scrolls to the top.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Auto-play starts only when the service is stopped, or paused on a different playlist, so
        // a list already playing or paused here isn't restarted. Without a bound service nothing
        // happens here and onServiceConnected handles the request.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
                    playTrack(autoPlayTrack);
                // The row request is consumed even when playback wasn't started.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
                    playTrack(0);
            } else
                return;

            // autoPlayFirst is cleared only after one of the branches ran; the bare return leaves
            // it set.
            autoPlayFirst = false;
        }
    }

    /**
     * Item ids carry the row position and group ids the action: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share, each listed only when its flag allows; the ringtone entry
     * also needs a phone device.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a row whose item could be read.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneMenuEnabled && isPhoneDevice())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position given when the menu was built; -1 is passed to super as
        // an item not from the row menu.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // Groups 1 to 3 need permission to write system settings first; without it the
            // settings screen is requested and the sound is set later in onActivityResult. A
            // disabled entry breaks out to the final return true.
            case 1: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        setItemAsSound(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                    return true;
                }
            }
            break;

            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        setItemAsSound(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                    return true;
                }
            }
            break;

            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        setItemAsSound(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                    return true;
                }
            }
            break;

            case 4: {
                if (shareMenuEnabled) {
                    // The share text here always describes the chosen row, not the playing track.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = describeItem(audioItem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppInfo.getName(this, stationNameRes));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    return true;
                }
            }
            break;

            // Dialog 3 is the progress dialog; its onPrepareDialog starts the fetch for
            // pendingTrackInfoItem.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
            }
            return true;

            case 11: { // music cache download for listen later
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only downloadable, non-live items are queued; anything else ends in return
                    // true with nothing done.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.
                        // PendingIntents that differ only in extras would otherwise be matched and
                        // reused.
                        int id = RequestCodes.next();
                        Playlist playlistCopy = playlist;
                        String title = audioItem.title;

                        // This intent, wrapped in a PendingIntent, is what the cache service
                        // receives to play the row after its download; the track index, player
                        // type 0, playlist id and title travel with it.
                        Intent intent = new Intent("com.miritix.dollyparton.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.miritix.dollyparton.extra.TRACK_INDEX", position);
                        intent.putExtra("com.miritix.dollyparton.extra.PLAYER_TYPE", 0);

                        // These help ensure that we can rebuild a reasonable facsimile of the current playlist if needed
                        if (playlistCopy != null)
                            intent.putExtra("com.miritix.dollyparton.extra.PLAYLIST_ID", playlistCopy.id);
                        intent.putExtra("com.miritix.dollyparton.extra.PLAYLIST_MANAGER_PREFIX", Audio543396_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.miritix.dollyparton.extra.TITLE", title);
                        }
                        // A second PendingIntent, with its own request code, carries the intent
                        // that reloads the saved playlist file.
                        Intent loadIntent = Audio543396_PlaylistManager.createLoadIntent(this, "Audio543396_playlist.json");
                        intent.putExtra("com.miritix.dollyparton.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, id, intent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        } else {
                            // A bound cache service is called directly; otherwise the same
                            // download goes through an intent, with AUTOPLAY true so the download
                            // is tied to playback.
                            if (audioCacheService != null)
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            else {
                                Intent downloadIntent = new Intent("com.miritix.dollyparton.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.miritix.dollyparton.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.miritix.dollyparton.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.miritix.dollyparton.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                        }

                        buildAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
            }

            return true;

            case 12: { // music cache download only
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        // Same split between a direct call and an intent, with AUTOPLAY false.
                        if (audioCacheService != null)
                            audioCacheService.download(audioItem.uri);
                        else {
                            Intent downloadIntent = new Intent("com.miritix.dollyparton.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.miritix.dollyparton.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.miritix.dollyparton.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
            }
            return true;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            return true;

            case 19: { // music cache remove item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null)
                            audioCacheService.deleteItem(audioItem.uri);
                        else {
                            Intent deleteIntent = new Intent("com.miritix.dollyparton.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.miritix.dollyparton.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
            }
            return true;

            case 18: { // reset this track's progress
                if (audioService != null && playlist != null) {
                    boolean redraw = false;
                    // For the row now playing from this list, the player itself seeks to 0 and
                    // drops auto-resume; for any other row only the cache's stored progress is
                    // reset, which needs the cache service. Either way the rows are redrawn.
                    boolean isPlaying = playlist.matches(audioService.getPlaylist());
                    boolean thisTrack = isPlaying && playlist.isCurrentIndex(position);
                    if (thisTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        redraw = true;
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        redraw = true;
                    }

                    if (redraw) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;

            case 14: // play this track
            case 15: // resume this track
                playTrack(position);

                buildAnalyticsEvent();
                getActivityTitleForAnalytics();

                return true;

            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing; other rows are ignored.
            case 16: { // pause this track
                boolean paused = false;
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.matches(audioService.getPlaylist());
                    if (isPlaying && playlist.isCurrentIndex(position))
                        paused = true;
                    if (paused) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
            }
            return true;

            case 17: { // stop this track
                boolean stopped = false;
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.matches(audioService.getPlaylist());
                    if (isPlaying && playlist.isCurrentIndex(position))
                        stopped = true;
                    if (stopped) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
            }
            return true;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Nothing is sent without a bound service or an item at that row in the adapter, though the
     * current index has already moved.
     */
    private void playTrack(int position) {
        // The displayed playlist becomes the player's playlist, then playback starts from the selected track.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        TrackListAdapter listAdapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = listAdapter != null ? (AudioItem)listAdapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.miritix.dollyparton.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes refreshPlaybackUi rewrite the title from the
            // service's now-playing text.
            trackTitleView = null;
            // The play intent doubles as the bind intent when no connection exists; a bound
            // activity only refreshes the controls.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0)
            return;

        playTrack(position);
        buildAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * SEQUENTIAL shows the shuffle icon dimmed, SHUFFLE keeps the current drawable tinted with the
     * accent, and any other mode resets the icon and dims it.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton tmpButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (tmpButton != null) {
            int color = dimColor;
            switch (shuffleMode) {
                default:
                    tmpButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tmpButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;

                case SEQUENTIAL:
                    tmpButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;
            }

            tmpButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local list and separately to the service's list, then repaints the
     * indicator, persists the mode under PLAYLIST_MODE and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // When the service's list already has this list's order, as when both are one
            // instance, it isn't shuffled a second time; a list with a different order is shuffled
            // on its own.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored and read back with valueOf; commit writes synchronously,
                // before the toast appears.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the repeat icon dimmed, ALL_TRACKS the same icon in accent, ONE_TRACK the
     * single-track icon in accent; any other mode resets to the dimmed repeat icon.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView tmpImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (tmpImage != null) {
            int color = dimColor;
            switch (repeatMode) {
                default:
                    tmpImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tmpImage.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;

                case OFF:
                    tmpImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;

                case ALL_TRACKS:
                    tmpImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tmpImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                case ONE_TRACK:
                    tmpImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
            }

            tmpImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the service first, then the local list, then the icon and the REPEAT_MODE preference,
     * and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Prefers the persisted REPEAT_MODE, defaulting to OFF when unset; valueOf throws
     * IllegalArgumentException for a stored name that isn't a constant. The playlist and service
     * fallbacks run only when getAudioPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null) {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same scheme for PLAYLIST_MODE, defaulting to SEQUENTIAL when unset, with the same valueOf
     * behaviour and fallbacks.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAudioPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * One listener serves both buttons, and callers tell them apart by the which argument; the
     * cancel listener covers back-press or a touch outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the first fully visible row, the playback state name and the current track in the
     * activity's own preferences; refreshAdapter reads listIndex back.
     */
    private void savePlaybackState() {
        if (layoutManager == null)
            return;

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1, when no row is fully visible, is stored as 0.
        if (listIndex == -1)
            listIndex = 0;

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Keys must match those read in onCreate, including the spelling LastBad7Html.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Marks recreation for a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Dispatches on view id. Play hands this playlist to the service and starts its current index,
     * or 0 without a playlist; pause and stop only send intents while the service is bound.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.miritix.dollyparton.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.miritix.dollyparton.extra.PLAYER_TYPE", 0);
                startService(intent);

                buildAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {

            // While the service plays this list, previous and next go to the service; otherwise
            // only the list's cursor moves and the rows redraw, without starting playback.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, with a toast for the
            // new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * swatchColor -1 derives the accent as the contrast color of the toolbar theme; any other
     * value is used as the accent. dimColor starts equal to the accent and becomes the theme's
     * inactive variant when a toolbar theme exists.
     */
    private void applyThemeColors(int swatchColor) {
        // set toolbar theme based on toolbar Swatch colors
        if (swatchColor == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                accentColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, resId));
            }
        } else
            accentColor = swatchColor;

        dimColor = accentColor;

        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            dimColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, resId), accentColor);
        }

        // Set the play and pause button tints.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // Set the text color for the text controls.
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(accentColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);

        // Set the 'prev' and 'next' button colors.
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start dimmed; updateShuffleIcon and updateRepeatIcon later apply the
        // accent for an active mode.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(accentColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio543396_activity_title);
    }

    /**
     * Takes the RingtoneManager type constants passed by setAsSoundType: TYPE_RINGTONE 1,
     * TYPE_NOTIFICATION 2, TYPE_ALARM 4. Any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);

            case 2:
                return getString(R.string.notification_sound);

            case 4:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Lower-casing the type name yields "audio_event".
     */
    private static String buildAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Walks the playlist on a background thread and brings each downloaded item's cache record in
     * line with the files on disk and with the player's state, returning whether any row needs
     * redrawing. activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, CacheItem, Object> {
        Audio543396 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean invalidate = false;

            // Nothing is checked without both a playlist and the cache service.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Storage and download availability are read once for the whole pass.
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.canDownload();
                boolean isPlayingPlaylist;
                AudioItem cp;
                // With a service, file checks are combined with play-state updates; the branch
                // without one only does the file checks.
                if (activity.audioService != null) {
                    isPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    if (isPlayingPlaylist) {
                        // cp is the service's current item when it plays this list and a
                        // placeholder otherwise; in the latter case isPlayingPlaylist is false, so
                        // the comparisons below don't depend on cp.
                        cp = activity.audioService.getCurrentItem();
                    } else
                        cp = AudioItem.empty();

                    int count = activity.playlist.size();
                    int i;
                    // The loop ends early once the task is cancelled.
                    for (i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean equal = item.matches(cp);
                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem ci = activity.audioCacheService.getItem(uri);
                            // A record flagged as cached whose file is gone loses the flag; a
                            // record not flagged but in DOWNLOADED state gets the flag when its
                            // file exists and falls back to NONE when it doesn't.
                            if (ci.cached) {
                                boolean isLocal = false;
                                // A file counts as present only while storage is available;
                                // otherwise isLocal stays false and the record is treated as
                                // having no file.
                                if (storageAvailable && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                                    File dir = new File(activity.audioCacheService.getFilePath(ci.fileName));
                                    isLocal = dir.exists();
                                }
                                if (!isLocal) {  // no local file
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    invalidate = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                invalidate = true;
                                boolean isLocal = false;
                                if (storageAvailable && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                                    File dir = new File(activity.audioCacheService.getFilePath(ci.fileName));
                                    isLocal = dir.exists();
                                }
                                if (!isLocal) {  // no local file
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                } else {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                }
                            }

                            CacheItem.CacheState cs = ci.state;
                            // Queued items start downloading only when downloading is allowed and
                            // the item is a downloadable non-live file. An item still marked
                            // PLAYING or STREAMING is set to STOPPED unless it is the service's
                            // current item on this list.
                            if (downloadAllowed && cs == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable()) {
                                    if (!item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                            } else if (cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING) {
                                if (!isPlayingPlaylist || !equal) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    invalidate = true;
                                }
                            }
                        }

                        // The current item gets STREAMING, PLAYING or PAUSED from the service; any
                        // other service state leaves it alone and skips the invalidate.
                        if (isPlayingPlaylist && equal) {
                            if (activity.audioService.isPlaying()) { // Playing
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                            } else if (activity.audioService.isPaused()) // Paused
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            else
                                continue;

                            invalidate = true;
                        }
                    }
                } else {
                    // Without a service only the cache records are checked against disk.
                    int count = activity.playlist.size();
                    int i;

                    for (i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem ci = activity.audioCacheService.getItem(uri);
                            boolean isLocal = false;
                            if (ci.cached) {
                                if (storageAvailable && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                                    File dir = new File(activity.audioCacheService.getFilePath(ci.fileName));
                                    isLocal = dir.exists();
                                }
                                if (!isLocal) {  // no local file
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    invalidate = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                                    File dir = new File(activity.audioCacheService.getFilePath(ci.fileName));
                                    isLocal = dir.exists();
                                }
                                if (!isLocal) {  // no local file
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                } else {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                }

                                invalidate = true;
                            }
                        }
                    }
                }
            }

            return invalidate;
        }

        /**
         * Redraws all rows when the background pass changed something and the task wasn't
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean invalidate = (Boolean)result;
            if (!isCancelled() && invalidate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Receives the playback service's local broadcasts while the activity is started; every
     * broadcast is dropped unless the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
                return;

            if ("com.miritix.dollyparton.broadcast.STATE_CHANGED".equals(action)) {
                // STATE_CHANGED carries the state enum name; each state sets the buttons, seek
                // bar, blink and title, and all rows redraw afterwards.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.miritix.dollyparton.extra.STATE"));
                intent.getIntExtra("com.miritix.dollyparton.extra.PLAYER_TYPE", 0);

                switch (state) {
                    // Preparing shows the new title, resets progress to 0:00 and shows the pause
                    // button.
                    case Preparing:
                        if (Audio543396.this.audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTrackTimeBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Paused leaves progress where it is and makes the elapsed time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    case Playing:
                        // Refresh the display.
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopTrackTimeBlink();
                        break;

                    // Stopped resets progress and clears the title unless it already shows the
                    // no_track text.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTrackTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.miritix.dollyparton.broadcast.POSITION_CHANGED".equals(action)) {
                // A seek moves the bar and the time text directly.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.miritix.dollyparton.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.miritix.dollyparton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. While the service is stopped, a non-empty text
                // is replaced by an empty title unless the screen currently shows no_track.
                String title = intent.getStringExtra("com.miritix.dollyparton.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0)
                    title = Audio543396.this.getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (Audio543396.this.statusText != null && !Audio543396.this.statusText.equals(Audio543396.this.getString(R.string.no_track)))
                        title = "";
                }
                Audio543396.this.setTrackTitle(title);
            } else if ("com.miritix.dollyparton.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing one leaves it.
                String title = intent.getStringExtra("com.miritix.dollyparton.extra.ERROR_MESSAGE");
                if (title != null)
                    Audio543396.this.setTrackTitle(title);
            }
        }
    }

    /**
     * Looks the seek bar up again, since onStop clears it, and redraws the playback controls from
     * the service. A service not playing this list gives a disabled bar, zero times and the
     * no_track title; otherwise the bar follows the service and the user can seek.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {  // Not playing
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopTrackTimeBlink();

                RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
                if (currentAdapter != null)
                    currentAdapter.notifyDataSetChanged();
            } else {  // Is playing
                seekBar.setEnabled(true);

                // Duration and position are read only from a prepared player; an unprepared one
                // leaves the bar at 0.
                if (audioService.isPrepared()) {
                    // Initialize seek bar and playback management.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int currentTime = audioService.getCurrentPosition();

                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    if (totalTime != -1)
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    else
                        setTotalTimeText("0:00");

                    // If the service is playing then make sure the seek display updates
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                } else
                    seekBar.setProgress(0);

                // Only user drags seek, and only while this list is playing; setProgress calls
                // from the progress runnable report fromUser false and don't reach seekTo.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (Audio543396.this.isPlayingPlaylist())
                                audioService.seekTo(i);

                            setCurrentTimeText(TimeFormatter.format(i));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * True only when both exist and the service's playlist matches this one; most controls act on
     * the service only in that case.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlayingPlaylist = false;
        if (audioService != null && playlist != null)
            isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
        return isPlayingPlaylist;
    }

    /**
     * The pause button shows, and play hides, only when playing is true and the service plays this
     * list; otherwise play shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playerActive = playing ? isPlayingPlaylist() : false;

        // Initialize the Play / Pause buttons
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playerActive)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playerActive)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the text in statusText even when the view can't be found, so it is still saved and
     * compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    // Stops the elapsed time from blinking and leaves it visible.
    private void stopTrackTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // If we are playing the old playlist, hand the new one to the service.
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Needs a bound service and a new list. When servicePlaylist.isSame(playlist) is false,
        // the new list must match the service's list or the service is left alone; the playing
        // item is then located in the new list, by item and then by URI, and made current.
        // Example: a service index whose item differs from the playing one, found at index 5 by
        // URI, makes 5 current.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    int nowPlayingIndex = servicePlaylist.getCurrentIndex();
                    if (nowPlayingIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(nowPlayingIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            nowPlayingIndex = newPlaylist.indexOf(nowPlayingItem);
                            if (nowPlayingIndex == -1)
                                nowPlayingIndex = newPlaylist.indexOfUri(nowPlayingItem.uri);
                        } else
                            nowPlayingIndex = -1;
                    }

                    if (newPlaylist.isValidIndex(nowPlayingIndex))
                        newPlaylist.setCurrentIndex(nowPlayingIndex);
                }

                // The new list takes the service's playback state before it replaces the service's
                // list.
                newPlaylist.playbackState = audioService.getState();
            }

            // Load the updated playlist into the service.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the playlist manager's local broadcasts: a loaded or expanded list replaces the
     * displayed one, a missing saved list triggers an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miritix.dollyparton.Audio543396.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no list or is on
                // the old one, and possible only with a bound service, so the setPlaylist below
                // has a service.
                boolean updateRequired = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist) : false;

                // Preserve current shuffle and repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The new list comes from the manager's static holder, not from the intent; a null
                // list leaves everything as it was.
                Playlist newPlaylist = Audio543396_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The freshly loaded list is written back through the manager.
                    savePlaylist();

                    if (updateRequired) {
                        // If we've replaced the playlist and the current activity is still interested in
                        // playing it, it's time to update the service again.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Refresh the display.
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            } else if ("com.miritix.dollyparton.Audio543396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is expanded from its resources
                // instead.
                expandPlaylist();
            } else if ("com.miritix.dollyparton.Audio543396.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateRequired = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist) : false;

                // Preserve the current shuffle and repeat modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio543396_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateRequired) {
                        // If we've replaced the playlist and the current activity is still interested in playing it, it's time to update the service again.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when no new list was available.
                stopRefreshSpinner();
            } else if ("com.miritix.dollyparton.Audio543396.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.miritix.dollyparton.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only an expansion error ends the spinner; save and load errors change
                    // nothing on screen.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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
     * type is the menu group (1 ringtone, 2 notification, 3 alarm). Without storage permission the
     * request is made, through a rationale dialog when the platform suggests one, with type as the
     * request code, and the method returns so onRequestPermissionsResult finishes the job. With
     * permission the matching RingtoneManager type is set at once and the pending values cleared.
     */
    private void setItemAsSound(int type, int position) {
        pendingRequestCode = type;
        pendingTrackIndex = position;

        int result = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String request = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode equals type here, so the result comes back
                                // under case 1, 2 or 3.
                                ActivityCompat.requestPermissions(
                                        Audio543396.this,
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        Audio543396.this.pendingRequestCode
                                );
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio543396.this.pendingRequestCode = -1;
                                Audio543396.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio543396.this.pendingRequestCode = -1;
                        Audio543396.this.pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(request, handler, cancelHandler);
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        type
                );
            }

            return;
        }

        switch (type) {
            case 1:
                setAsSoundType(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSoundType(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSoundType(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a readable item at the row, not a
     * live stream, and for ringtones a phone device, each failure with its own toast. On success
     * SetRingtoneService gets the item, the playlist's folder and the type.
     */
    private void setAsSoundType(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                else
                    item = null;

                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.miritix.dollyparton.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.miritix.dollyparton.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.miritix.dollyparton.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Request codes 1, 2 and 3 are the sound types used by setItemAsSound, and the row comes from
     * pendingTrackIndex. A denial does nothing further; the pending values are cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            case 1: {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSoundType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
            case 2: {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSoundType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
            case 3: {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSoundType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. Returning with the
        // permission re-enters setItemAsSound with the stored type and row, which then checks
        // storage permission; returning without it drops the request. Example: ringtone for row 4
        // stores (1, 4) and resumes with setItemAsSound(1, 4).
        if (requestCode == 50) { // write settings request
            if (canWriteSettings()) { // Write permission granted
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    setItemAsSound(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Stores the request, explains why, and on OK opens the system screen for this app's
     * write-settings permission; the answer comes back to onActivityResult under code 50. Cancel
     * or back clears the stored request.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingRequestCode = type;
        pendingTrackIndex = position;

        String request = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS with a package URI opens the grant screen
                        // for that one package.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.miritix.dollyparton"));
                        Audio543396.this.startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio543396.this.pendingRequestCode = -1;
                        Audio543396.this.pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio543396.this.pendingRequestCode = -1;
                Audio543396.this.pendingTrackIndex = -1;
            }
        };

        // Ask for permission
        showConfirmDialog(request, handler, cancelHandler);
    }

    private static boolean debugLogging = true;
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean allowed;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            allowed = Settings.System.canWrite(this);
        else
            allowed = true;

        return allowed;
    }


    /**
     * A device counts as a phone unless its TelephonyManager reports PHONE_TYPE_NONE; a missing
     * manager also counts as a phone.
     */
    private boolean isPhoneDevice() {
        boolean isPhone = false;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            isPhone = true;
        return isPhone;
    }

    /**
     * Asks the manager to read Audio543396_playlist.json, passing maxAge in milliseconds; the
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.miritix.dollyparton.Audio543396.PlaylistManager.action.LOAD", null, this, Audio543396_PlaylistManager.class);
        intent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.FILENAME", "Audio543396_playlist.json");
        intent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The intent carries only the file name; the list itself is handed over through
     * setCurrentPlaylist just before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.miritix.dollyparton.Audio543396.PlaylistManager.action.SAVE", null, this, Audio543396_PlaylistManager.class);
        intent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.FILENAME", "Audio543396_playlist.json");
        Audio543396_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * If the refresh item exists, the spinner starts now and nothing stays pending. Otherwise
     * startProgressWhenReady records the request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        boolean start = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            start = false;
        }

        startProgressWhenReady = start;
    }

    /**
     * Also clears startProgressWhenReady, so a spinner request left over from before the menu existed
     * is dropped.
     */
    void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * True for a non-null value different from lastBadHtml; onPrepareDialog fetches live-stream
     * metadata only for such a URI.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Shuffle and repeat modes live in this named file, which any screen opening the same name
     * shares, while list position uses the activity-private getPreferences file.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.miritix.dollyparton.AudioActivity", MODE_PRIVATE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds with the START action, registers the three receivers, and redraws the controls; until
     * the bind completes the redraw shows the not-playing state.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Keep a connection to the play service for controlling playback.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.miritix.dollyparton.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.miritix.dollyparton.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, so repeated starts
        // without a stop don't register twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.dollyparton.broadcast.STATE_CHANGED");
            filter.addAction("com.miritix.dollyparton.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.miritix.dollyparton.broadcast.POSITION_CHANGED");
            filter.addAction("com.miritix.dollyparton.broadcast.TRACK_CHANGED");
            filter.addAction("com.miritix.dollyparton.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.dollyparton.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.miritix.dollyparton.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.dollyparton.Audio543396.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.miritix.dollyparton.Audio543396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.miritix.dollyparton.Audio543396.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.miritix.dollyparton.Audio543396.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.miritix.dollyparton.Audio543396.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable list, reads the manager's last status: EXPANDED requests a fresh
        // expansion, SAVED reloads the file with the one-day age limit, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio543396_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(60 * 60 * 24 * 1000l);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio543396_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancelling stops the background pass, and a cancelled task doesn't redraw in
        // onPostExecute.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Stop service bindings.
        if (serviceBound || bindPending) {
            // A binding still on its way, or one whose service disconnected, is released too. The
            // service stays alive because it was also started.
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }

        // Unregister broadcast receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        // Also clears any deferred spinner request.
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves scroll row and current track whenever the screen leaves the foreground.
        savePlaybackState();
        configChanging = false;
    }


    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // -1 primaryColor means no swatch color; otherwise it colours the control panel
        // background. The accent is passed on, where -1 again means derive it from the theme.
        if (primaryColor != -1) {
            swatchColor = primaryColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(swatchColor);
        }

        applyThemeColors(accentColor);
    }

    private int swatchColor;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // Dialog 2 shows the collected track info. Dismissing or cancelling it clears
            // showingTrackInfo, so it isn't shown again after recreation.
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                View bodyView = factory.inflate(R.layout.audio_track_info, null);
                // Kept so the fields can be filled in onPrepareDialog and the scroll offset saved.
                trackInfoView = bodyView;
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(bodyView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialogInterface, int i) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialogInterface) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
            }
            break;

            // Dialog 3 is the indeterminate progress shown while track info loads; cancelling it
            // cancels a running loader, forgets the item and removes the dialog so it is built
            // anew next time.
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the trackInfo fields each time it is shown: the title falls back
        // to track_has_no_title, and each other section's heading, line and text are hidden when
        // its field is empty.
        if (id == 2) { // track info dialog
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after layout, restoring the offset saved
                        // in onSaveInstanceState or reset to 0 by showTrackInfo.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) { // fetch track info dialog
            // Dialog 3 starts the fetch each time it is shown. Live streams use MetadataFetchTask
            // unless the URI equals lastBadHtml, which shows the info at once with an empty
            // result; assets are read through an AssetFileDescriptor; other items use
            // ItemInfoTask.
            if (pendingTrackInfoItem != null) {
                final AudioItem item = pendingTrackInfoItem;

                if (item.source.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio543396StatusCallback(this, item));
                        trackInfoLoader = task;
                        task.execute(item.uri);
                    } else
                        showTrackInfo(item, AudioResult.empty());
                } else {
                    pendingTrackInfoItem = item;
                    final TrackInfoCallback callback = new Audio543396TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoLoader = task;

                        try {
                            String localUri = item.uri;
                            // Assets are opened from the playlist's audio folder when one is set,
                            // for example "folder/track" instead of "track". A screen turned while
                            // its playlist still loads has none yet, and uses the default folder.
                            String audioFolder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                            if (audioFolder != null && !"".equals(audioFolder))
                                localUri = audioFolder + "/" + localUri;

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(localUri)});
                        } catch (IOException ex) {
                            // An asset that can't be opened ends the fetch, and the item's
                            // runnable is posted instead.
                            ex.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio543396TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        ItemInfoTask task = new ItemInfoTask(callback);
                        trackInfoLoader = task;
                        task.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                // With no pending item, an error runnable is posted instead of a fetch.
                handler.post(new Audio543396ShowErrorRunnable(this));
            }
        }
    }

    /**
     * Ends a fetch: clears the loader and pending item, then on the UI thread removes dialog 3,
     * fills the info fields and shows dialog 2. Only a non-empty result adds the resolved title
     * and a block of online or offline state, listeners, peak, maximum and bitrate; artist, album
     * and year are cleared and the description comes from the item.
     */
    void showTrackInfo(final AudioItem item, final AudioResult resolved) {
        trackInfoLoader = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            // Posting to handler puts the dialog work on the main thread whichever thread calls
            // this method.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio543396.this.removeDialog(3);

                    String shoutcast = "";
                    if (resolved != null && resolved != AudioResult.empty()) {
                        String nl = System.getProperty("line.separator");

                        // Example: item title "Station" with resolved title "Song" gives
                        // "Station", two line separators, then "Song".
                        if (resolved.getTitle().length() > 0)
                            trackInfoTitle = item.title + nl + nl + resolved.getTitle();
                        else
                            trackInfoTitle = item.title;

                        // A non-zero status reads as online, zero as offline.
                        shoutcast = getString(resolved.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += nl;
                        shoutcast += getString(R.string.metadata_current_listeners, resolved.currentListeners, resolved.uniqueListeners);
                        shoutcast += nl;
                        shoutcast += getString(R.string.metadata_peak_listeners, resolved.peakListeners);
                        shoutcast += nl;
                        shoutcast += getString(R.string.metadata_max_listeners, resolved.maxListeners);
                        shoutcast += nl;
                        shoutcast += getString(R.string.metadata_bitrate, resolved.bitrate);
                    } else
                        trackInfoTitle = item.title;

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Switch menu entries on or off; onCreateItemContextMenu, onContextItemSelected and
     * onCreateOptionsMenu read them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Builds "title (artist, album, year)" from the non-empty parts, adds the URI for a remote
     * item, falls back to the bare URI when there is no title, and wraps the result in
     * listening_to. Example: title "Song", artist "Band", album "Live", no year gives "Song (Band,
     * Live)".
     */
    private String describeItem(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear)
                        title += year;

                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }

                shareText = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    shareText = item.uri;
            }
        }

        // The listening_to wrapper is applied in every case, including empty text and a null item.
        shareText = getString(R.string.listening_to, shareText);
        return shareText;
    }

}
