/*
 * Shows one screen's audio playlist in a RecyclerView with play, pause, previous, next, a seek bar
 * and shuffle and repeat indicators, but leaves the playing itself to a bound AudioService. The
 * playlist is either built on the spot from resource arrays or loaded and expanded by the
 * Audio543405_PlaylistManager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver, while playback events reach AudioServiceReceiver. onStart binds the
 * playback service and registers the three receivers and onStop undoes both, so the controls
 * follow playback only while the screen is started. A per-row context menu opens track info
 * dialogs filled by background tasks, shares a track, or sets it as a ringtone, notification or
 * alarm sound after a write-settings step and then a storage-permission step, with
 * pendingRequestCode and pendingTrack carrying the choice between them. Shuffle and repeat modes
 * are kept in shared preferences and copied into both this screen's playlist and the service's.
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
import android.content.res.Resources;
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
 * The activity is its own listener three times over: button clicks for the player controls, row
 * taps from TrackListAdapter, and row context menus from it as well. refreshPlaylistView passes
 * this same instance to the adapter for each of those roles.
 */
public class Audio543405 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {
    /**
     * Vertical scroll offset of the track info dialog's ScrollView. onSaveInstanceState reads it
     * from the live view only while that dialog is showing, onCreate restores it (0 when absent),
     * showTrackInfo resets it to 0 for a new result, and onPrepareDialog applies it with a posted
     * scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. The track-info menu entry sets it before
     * showDialog(DIALOG_GET_TRACK_INFO), and onPrepareDialog starts the fetch from it. It is
     * cleared when a result arrives, on cancel, on an asset error and in onDestroy. It is saved as
     * a Parcelable, and onCreate treats a restored value as a fetch that was still running.
     */
    AudioItem trackInfoItem;
    /**
     * This holds the uri of the last stream whose status page failed. It is kept across
     * recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while the track info result dialog is open. showTrackInfo sets it before showDialog,
     * because onPrepareDialog fills the dialog's views only while it is true. The OK button and a
     * cancel clear it. onCreate also reads it: while it is true the playlist load is asked for
     * with a maximum age of 0.
     */
    boolean showingTrackInfo;
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * for the "material" style.
     */
    private static AndromoActivity.ThemeChecker activityHelper =
            new AndromoActivity.ThemeChecker();

    /**
     * Builds share text for one item from its title and tags, wrapped in the listening_to string.
     * For example title "Song", album "Hits", artist empty and year "1999" give "Song (Hits,
     * 1999)". A remote item then gets a space and its uri. An item without a title falls back to
     * its uri alone, with no tag list, and a null item passes an empty string to the format.
     */
    private String buildNowPlayingText(AudioItem selectedItem) {
        String nowPlayingText = "";
        if (selectedItem != null) {
            String titleText = selectedItem.title;
            if (titleText != null && titleText.length() > 0) {
                String albumName = selectedItem.album;
                String artistName = selectedItem.artist;
                String yearText = selectedItem.year;

                boolean haveAlbum = albumName != null && albumName.length() > 0;
                boolean haveArtist = artistName != null && artistName.length() > 0;
                boolean haveYear = yearText != null && yearText.length() > 0;
                // The parenthesised part is added only when at least one of album, artist or year
                // is non-empty, so a bare title stays as it is.
                if (haveAlbum || haveArtist || haveYear) {
                    titleText += " (";

                    // The first tag present opens the list and each later one adds ", " in front,
                    // in the order album, artist, year. This nesting keeps a comma from appearing
                    // before the first tag.
                    if (haveAlbum) {
                        titleText += albumName;
                        if (haveArtist) {
                            titleText += ", " + artistName;
                        }
                        if (haveYear) {
                            titleText += ", " + yearText;
                        }
                    } else if (haveArtist) {
                        titleText += artistName;
                        if (haveYear) {
                            titleText += ", " + yearText;
                        }
                    } else if (haveYear) {
                        titleText += yearText;
                    }

                    titleText += ")";
                }

                if (selectedItem.isRemote()) {
                    if (titleText.length() > 0) {
                        titleText += " ";
                    }
                    titleText += selectedItem.uri;
                }

                nowPlayingText = titleText;
            } else {
                String link = selectedItem.uri;
                if (link != null && link.length() > 0) {
                    nowPlayingText = selectedItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Step two of the sound-setting chain, also the entry point when write-settings access is
     * already held. The code and position are stored first, because onRequestPermissionsResult
     * later reads pendingTrack rather than receiving it. If storage access is already granted the
     * sound is set at once. Otherwise either a rationale dialog shown first or a direct runtime
     * request asks for it. Request codes 1, 2 and 3 match the context menu groups for ringtone,
     * notification and alarm.
     */
    private void requestStoragePermissionAndSet(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrack = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Rationale path: the system request is made only after the user confirms. Cancelling
            // or declining clears both pending values so a later permission result finds nothing
            // pending.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode, so
                                // onRequestPermissionsResult gets the same 1, 2 or 3 that the
                                // caller passed in.
                                ActivityCompat.requestPermissions(Audio543405.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                    }
                };

                showPermissionDialog(message, okListener, cancelListener);
            } else {
                // No rationale needed: the system dialog is requested straight away, and the
                // pending values stay set until onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Already granted: the code maps 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to
            // TYPE_ALARM. Any other code does nothing, but the pending values are still cleared
            // below.
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Checks in turn that external storage is mounted, that a playlist exists, that the position
     * holds an item, that the item is not a live stream, and that the device has telephony when a
     * ringtone is asked for. Each failed check shows a long toast and stops. If all pass, the work
     * goes to SetRingtoneService as an intent carrying the item, the playlist folder and the
     * ringtone type.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                // isValidIndex covers positions such as -1, the cleared value of pendingTrack, so
                // a stale callback ends with the "could not get selected item" toast and not an
                // exception.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // A live stream has no fixed length to store. The toast names the kind of
                    // sound through getTypeLabel.
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone; notification and alarm sounds can
                    // still be set without one.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service is started and not bound. Its outcome comes back as the
                    // RINGTONE_SET or ERROR broadcast that SetRingtoneReceiver is registered for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.miritix.dollyparton.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.miritix.dollyparton.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.miritix.dollyparton.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * This screen's playlist. It is null until built in onCreate or delivered by the manager.
     * onServiceConnected may replace it with the service's own instance when the two match, and
     * the manager broadcasts replace it with the loaded one.
     */
    private Playlist playlist;
    private AudioCache audioCache;

    /**
     * Asks the playlist manager service to load this screen's saved JSON file, passing the largest
     * age in milliseconds that the caller will accept. The answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist. Callers pass 1000 * 60 * 60 *
     * 24 = 86,400,000 ms (one day) or 0.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.miritix.dollyparton.Audio543405.PlaylistManager.action.LOAD",
                null, this, Audio543405_PlaylistManager.class);
        intent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.FILENAME", "Audio543405_playlist.json");
        intent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Each receiver field is non-null only while it is registered, from onStart until onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Background cache check; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * Takes the result of a stream status fetch for item. The task and item fields are cleared at
     * once, and the UI work is posted to the main-thread handler, so this can be called from
     * another thread. The posted step removes the progress dialog, builds the title and status
     * text, stores them in the trackInfo fields and shows DIALOG_TRACK_INFO.
     */
    void showTrackInfo(final AudioItem item, final AudioResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String titleText;
                    String aboutText;
                    // A result counts only if it is non-null and is not the exact instance
                    // returned by AudioResult.empty(). Anything else shows the item title with an
                    // empty status section, which onPrepareDialog then hides.
                    if (result != null && result != AudioResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // With a stream title the dialog title is the item title, a blank line,
                        // then that title, for example "My Radio\n\nNow Song". Without one, only
                        // the item title is used.
                        if (result.getTitle().length() > 0) {
                            titleText = item.title + newLine + newLine + result.getTitle();
                        } else {
                            titleText = item.title;
                        }

                        // A status of 0 reads as offline and any other value as online.
                        String onlineStatus = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        // Formats take the numbers straight from the result: current together with
                        // unique listeners, then peak, maximum and bitrate. Joined by line
                        // separators, they make five lines of stream status.
                        String currentListenersText = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        String peakListenersText = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        String maxListenersText = getString(R.string.metadata_max_listeners, result.maxListeners);
                        String bitrateText = getString(R.string.metadata_bitrate, result.bitrate);

                        aboutText = onlineStatus + newLine +
                                currentListenersText + newLine +
                                peakListenersText + newLine +
                                maxListenersText + newLine +
                                bitrateText;
                    } else {
                        titleText = item.title;
                        aboutText = "";
                    }

                    trackInfoTitle = titleText;
                    trackInfoShoutcast = aboutText;
                    // Artist, album and year are set empty so onPrepareDialog hides those rows.
                    // The description comes from the item itself, not from the server.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Must be set before showDialog: onPrepareDialog runs during showDialog and
                    // fills the views only while this flag is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and applies the active tint. SEQUENTIAL resets the icon
     * and applies the inactive tint. Any other value resets the icon, tints it inactive and
     * returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            int newColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    newColor = inactiveColor;
                    break;
                case SHUFFLE:
                    newColor = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode in three places. It goes to this screen's playlist, which is
     * reshuffled when shuffling is turned on, and to the service's playlist. Then it updates the
     * indicator, saves the mode's name to preferences with a synchronous commit, and shows the
     * optional toast. Turning shuffle off only changes the mode field; the order is left as the
     * shuffle made it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playbackPlaylist = null;
        if (audioService != null) {
            playbackPlaylist = audioService.getPlaylist();
        }
        if (playbackPlaylist != null) {
            playbackPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's copy is reshuffled only when hasSameOrder says its order differs
                // from this screen's playlist. Without a screen playlist there is nothing to
                // compare against, so it is shuffled.
                boolean needsShuffle = true;
                if (playlist != null) {
                    needsShuffle = !playbackPlaylist.hasSameOrder(playlist);
                }
                if (needsShuffle) {
                    playbackPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with
     * the active tint, and ALL_TRACKS the plain icon with the active tint. Any other value resets
     * the icon, tints it inactive and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int newColor = inactiveColor;
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    newColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    newColor = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    newColor = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service first and then to this screen's playlist, either of
     * which may be missing. It then updates the indicator, saves the mode's name with a
     * synchronous commit and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Step one of the sound-setting chain for when Settings.System.canWrite is false.
     * WRITE_SETTINGS cannot be asked for with the runtime permission dialog, so after confirmation
     * the user is sent to the system screen for this app. onActivityResult, with request code 50,
     * then checks again and moves on to the storage step with the stored code and track.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrack = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The "package:" data uri opens the write-settings page for this app
                        // rather than the general list.
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:com.miritix.dollyparton"));
                        startActivityForResult(i, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlg) {
                pendingRequestCode = -1;
                pendingTrack = -1;
            }
        };

        showPermissionDialog(message, okListener, cancelListener);
    }

    /**
     * Both buttons share one click listener, which tells them apart by whichButton. The cancel
     * listener covers back presses and taps outside, which reach neither button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when the caller reports playing and the service's playlist
     * matches this one. In every other case the play button shows. The two buttons are looked up
     * on first use and then kept.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True from a bindService call until onStop. onServiceConnected does not clear it, so together
     * with serviceBound it stops onStart from binding twice.
     */
    private boolean serviceBinding;

    /**
     * This is false for a null uri and for the uri whose status page last failed. For
     * that uri, the dialog is shown without a fetch.
     */
    private boolean hasNewTrackInfo(String html) {
        // Since lastBadHtml starts null, every non-null uri counts as new until a failure is
        // recorded there.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise it checks
     * the file on disk at the path the cache service builds for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the answer is
     * true. From that level on it is Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean permissionGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionGranted = Settings.System.canWrite(this);
        }

        return permissionGranted;
    }

    /**
     * -1 means not looked up yet. onCreate fills it once, and it names the app in the fallback
     * share text.
     */
    int appNameId = -1;
    private boolean cacheBound;
    /**
     * Each of these flags starts true. A context menu entry is added and handled only while its
     * flag is set. shareMenuEnabled decides whether the toolbar share item is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Produces "audio_event": the type name in lower case plus a suffix.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns a RingtoneManager type into its label for toasts. Any type other than ringtone, alarm
     * or notification throws IllegalArgumentException; the default label is listed first, but it
     * is used only when no case matches.
     */
    private String getTypeLabel(int ringtoneType) {
        int labelResId;
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound;
                break;
        }
        return getString(labelResId);
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, a device with
     * no phone radio, counts as without.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the five AudioService broadcasts registered in onStart: state, position, now-playing
     * text, track change and error.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Everything is ignored unless the service's playlist matches this screen's, so
            // playback started from another playlist leaves these controls alone.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.miritix.dollyparton.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.miritix.dollyparton.extra.STATE");
                intent.getIntExtra("com.miritix.dollyparton.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws NullPointerException for a missing state extra and
                // IllegalArgumentException for a name that is not a PlaybackState.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Playing refreshes the whole player area, which also restarts the
                    // once-a-second progress updates, shows pause and stops the blink.
                    case Playing:
                        updatePlayerUi();

                        updatePlayPauseButtons(true);

                        stopTitleBlink();
                        break;
                    // Paused keeps the position on screen and makes the time blink instead.
                    case Paused:
                        updatePlayPauseButtons(false);

                        startTitleBlink();
                        break;
                    // Stopped resets the seek bar and time. The title is blanked unless it already
                    // shows the no_track text, which is left in place.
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
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // Preparing shows the now-playing text and the pause button before audio
                    // starts, and zeroes the position for the new track.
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
                }

                // Rows are redrawn after every state change so the adapter can mark the playing or
                // paused row. recyclerView is set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.miritix.dollyparton.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar can be null after onStop. The position is in the same units the seek
                // bar's maximum was set in.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.miritix.dollyparton.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.miritix.dollyparton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track string. While the service is stopped a real
                // title is replaced by an empty one, unless the title already shows no_track. For
                // example, stopped with "Song" on screen, a new text "Next" shows as "".
                String titleText = intent.getStringExtra("com.miritix.dollyparton.extra.NOW_PLAYING_TEXT");
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        titleText = "";
                    }
                }
                setTitleText(titleText);
            } else if ("com.miritix.dollyparton.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.miritix.dollyparton.broadcast.ERROR".equals(action)) {
                // An error message takes the title's place, and through setTitleText it also
                // becomes statusText.
                String errorText = intent.getStringExtra("com.miritix.dollyparton.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTitleText(errorText);
                }
            }
        }
    }

    /**
     * Bound from onStart, and from playTrack when not yet bound. On connection it takes the
     * service out of the ServiceBinder, refreshes the controls and resumes the blink for a paused
     * track. It then brings the two playlists together, starts any pending auto-play and redraws
     * the mode indicators.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlayerUi();

            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startTitleBlink();
                }
            }

            // A non-empty service playlist that matches this one is adopted as this screen's
            // playlist, so both sides share one object from then on. An empty or missing service
            // playlist is replaced with this one. A non-empty one that does not match is left
            // playing.
            if (playlist != null && audioService != null) {
                Playlist playbackPlaylist = audioService.getPlaylist();
                if (playbackPlaylist != null && playbackPlaylist.size() != 0) {
                    if (playlist.matches(playbackPlaylist)) {
                        playlist = playbackPlaylist;

                        // startPosition 0 and autoResume off are set in both cases, so the next
                        // play starts from the beginning and is not resumed on its own.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playbackPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // An "AutoPlayTrack" extra from the starting intent wins over refreshPending,
                // which plays track 0. Each value is consumed once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the service reference stays until onDestroy or a new
            // connection.
            serviceBound = false;
        }
    };

    /**
     * The cache service's binder is unwrapped like the playback one. On disconnect, `audioCache`
     * is dropped along with the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Switches the service to the shared cache file first, then prefetches this screen's
            // file, in that order.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.prefetchFile("Audio543405_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCache = null;
        }
    };

    /**
     * Rechecks on a worker thread the cache state of every track in this screen's playlist against
     * the files on disk and the current playback, and returns Boolean true when anything changed.
     * The activity field has to be set before execute, because doInBackground dereferences it
     * without checking. The loop stops early when the task is cancelled, and onPostExecute redraws
     * the list only when something changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio543405 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both checks are made once per run, not once per track.
                boolean cacheAvailable = NetworkState.isStorageAvailable();

                boolean downloadAllowed = NetworkState.canDownload();

                if (activity.audioService != null) {
                    Playlist playbackPlaylist = activity.audioService.getPlaylist();
                    // playingPlaylist means the service holds a playlist matching this screen's.
                    // When it does not, a placeholder item from AudioItem.empty() is used as the
                    // playing item.
                    boolean playingPlaylist = activity.playlist.matches(playbackPlaylist);

                    AudioItem playingItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int n = activity.playlist.size();

                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;

                            boolean matchesPlayingItem = audioItem.matches(playingItem);

                            // Only tracks the cache service lists as downloaded are checked
                            // against disk.
                            if (activity.audioCacheService.isDownloaded(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);

                                // Flagged as cached but the file is gone or storage is
                                // unavailable: the flag is cleared. A flagged item whose file is
                                // present is left alone.
                                if (cacheItem.cached) {
                                    boolean refreshSuccessful = cacheAvailable && activity.cachedFileExists(cacheItem.fileName);
                                    if (!refreshSuccessful) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                } else {
                                    // Not flagged but in DOWNLOADED state: a present file gets the
                                    // cached flag, and a missing one sends the state back to NONE.
                                    // Either way the list needs redrawing.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean refreshSuccessful = cacheAvailable && activity.cachedFileExists(cacheItem.fileName);
                                        if (!refreshSuccessful) {
                                            activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                        } else {
                                            activity.audioCacheService.setItemFlag(key, true);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED track starts downloading only when downloads are
                                // allowed and the track is downloadable and not a live stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!playingPlaylist || !matchesPlayingItem) {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track of the playing list takes its state from the
                            // service: STREAMING or PLAYING while playing, PAUSED while paused.
                            // This runs even for tracks the cache does not list as downloaded.
                            if (playingPlaylist && matchesPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the disk check runs. The continue statements
                    // skip tracks whose state already agrees with disk, so they do not set
                    // changed.
                    int n = activity.playlist.size();

                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            if (activity.audioCacheService.isDownloaded(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);

                                if (cacheItem.cached) {
                                    boolean refreshSuccessful = cacheAvailable && activity.cachedFileExists(cacheItem.fileName);
                                    if (!refreshSuccessful) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                    } else {
                                        continue;
                                    }
                                    changed = true;
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean refreshSuccessful = cacheAvailable && activity.cachedFileExists(cacheItem.fileName);
                                        if (!refreshSuccessful) {
                                            activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                        } else {
                                            activity.audioCacheService.setItemFlag(key, true);
                                        }
                                        changed = true;
                                    } else {
                                        continue;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCache = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The Boolean from doInBackground is unboxed here.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean) o;

            if (!isCancelled()) {
                if (result) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Set in onCreate. Several handlers use it without a null check, so they rely on onCreate
     * having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    /**
     * Whether this screen's tracks have to be expanded by the playlist manager. It is saved across
     * recreation, and it decides whether onStop saves the playlist and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist refresh plays track 0 if the service is
     * free. onCreate sets it false.
     */
    private boolean refreshPending;
    private boolean retainedInstance;
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh spinner was asked for before the refresh menu item existed.
     * onCreateOptionsMenu shows the spinner when it sees this, and the value is saved across
     * recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable.
     */
    private boolean refreshNeeded;

    /**
     * Contents of the track info dialog. They are kept in fields and saved in the bundle so
     * onPrepareDialog can refill a dialog that is shown again after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog and read by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Views looked up on first use. onStop and playTrack reset some of them to null so they are
     * looked up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted from
     * task callbacks run where views may be touched.
     */
    private final Handler handler = new Handler();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the controls, wires the buttons, sets up the list and restores saved state. It then
     * either waits for manager work already running or starts the playlist: a load for an
     * expandable playlist, or a build straight from resource arrays. Last come the volume stream,
     * the ad banner, the display rotation and the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio543405_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the inflated layout keeps the id given in its own
            // layout file.
            musicControls.setInflatedId(ViewStub.NO_ID);

            View musicControlsView = musicControls.inflate();
            if (musicControlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getNameId(this);
        }

        boolean settingsChanged = false;
        // A restored trackInfoItem means a fetch was running at save time. settingsChanged then
        // makes the playlist load below ask for a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            settingsChanged = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title goes through setTitleText so statusText and the view agree.
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play. A track index here is played once the service connects or the
            // playlist view is refreshed.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // If the manager is already loading or expanding, nothing is started here; its broadcast
        // supplies the playlist later.
        if (!Audio543405_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio543405_track_types, R.array.Audio543405_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // The maximum age is one day (86,400,000 ms) normally, and 0 while track info was
                // showing or being fetched when the state was saved.
                loadPlaylist(!showingTrackInfo && !settingsChanged ? 1000L * 60L * 60L * 24L : 0L);
            } else {
                // A playlist that needs no expansion is built here from the track resource arrays,
                // with the saved shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio543405/playlist_984770_861315_543405";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio543405_track_files,
                        R.array.Audio543405_track_titles,
                        R.array.Audio543405_track_descriptions,
                        R.array.Audio543405_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClass = getClass().getName();
                Playlist expandedPlaylist = trackExpander.build();

                playlist = expandedPlaylist;

                refreshPlaylistView();
            }
        } else {
            // On a fresh start while the manager is busy, the expandable flag is worked out again.
            // After recreation the saved values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio543405_track_types, R.array.Audio543405_track_files);
                refreshNeeded = playlistExpandable;
            }
            // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
            if (Audio543405_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.miritix.dollyparton.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.miritix.dollyparton.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;

    /**
     * The text last given to the title, kept even when the view is missing. It is compared with
     * the no_track string to decide resets, and saved as "StatusText".
     */
    private String statusText;
    /**
     * Both colors start as white with alpha 0xDF (223 of 255, about 87% opaque) until
     * applyThemeColors replaces them.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * The preferences store each mode as its enum name, read back with valueOf in getShuffleMode
     * and getRepeatMode.
     */
    private static final String SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Ids for the managed dialogs, handled by onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Handles the playlist manager's broadcasts: loaded, not loaded, expanded, saved and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miritix.dollyparton.Audio543405.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old playlist, before it is replaced. It is true when the
                // service is bound and either has no playlist or holds one matching this screen's.
                boolean playing = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                // The saved modes take precedence over whatever the loaded file contains.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loadedPlaylist = Audio543405_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // The new playlist is handed to the service first, then shown. Then the
                    // indicators are updated and the playlist is saved back, so the file carries
                    // the applied modes.
                    syncPlaybackPlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIndicators();

                    savePlaylist();

                    // When the service was following this screen's playlist, it is given the new
                    // instance and starts from the beginning.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startTitleBlink();
                            }
                        }
                    }
                }
            } else if ("com.miritix.dollyparton.Audio543405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is expanded from the resource arrays; the
                // result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.miritix.dollyparton.Audio543405.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except that nothing is saved here, since expandPlaylist
                // asked the manager to save after expanding. The spinner is hidden even when no
                // playlist came back.
                boolean playing = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loadedPlaylist = Audio543405_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncPlaybackPlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIndicators();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshSpinner();
            } else if ("com.miritix.dollyparton.Audio543405.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.miritix.dollyparton.Audio543405.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name goes through PlaylistStatus.valueOf, which throws for an unknown
                // name. Only an expansion error changes the screen, by hiding the spinner.
                String statusName = intent.getStringExtra("com.miritix.dollyparton.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    // Hands the newly loaded playlist to the service, keeping the current track where possible.
    private void syncPlaybackPlaylist(Playlist newPlaylist) {
        // Playlist.prepare() runs before the comparisons. Callers set playlist to newPlaylist
        // first, so isSame compares the service's playlist with the new one. A service playlist
        // that is neither the same nor a match is left alone. A matching one passes its current
        // track on. Otherwise the index comes from the service's current item.
        if (audioService != null && newPlaylist != null) {
            Playlist playbackPlaylist = audioService.getPlaylist();
            if (playbackPlaylist != null) {
                Playlist.prepare();
                if (!playbackPlaylist.isSame(playlist)) {
                    if (!playbackPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is used as it stands when its item agrees with the
                    // service's current item. Otherwise the current item is looked up in the new
                    // list, first as an item and then by uri. Example: the service says index 3
                    // but plays item X, and X sits at 5 in the new list, so 5 is used. If X is not
                    // found the index stays unchanged.
                    int n = playbackPlaylist.getCurrentIndex();
                    if (n == -1 || !AudioItem.areSame(playbackPlaylist.getItem(n), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            n = newPlaylist.indexOf(playingItem);
                            if (n == -1) {
                                n = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            n = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(n)) {
                        newPlaylist.setCurrentIndex(n);
                    }
                }

                // The playing, paused or stopped state moves to the new list so rows are drawn
                // correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service always ends up holding `newPlaylist` once this point is reached, and
            // `startPosition` is reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The running info task is cancelled with interruption, and the item and service references
     * are dropped. Unbinding is left to onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * color -1 means derive the active color as the contrast of the toolbar theme's color. If the
     * theme has no toolbar style, the previous activeColor is kept. The inactive color is derived
     * from the toolbar color and the active one, and equals the active one without a toolbar
     * style. Controls and times take the active tint; the shuffle and repeat icons take the
     * inactive one until their indicator updates run.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, toolbarTheme), activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(activeColor);
        }
    }

    /**
     * Handles the toolbar items. Refresh saves the list position and expands again. Share builds
     * text from the service or from the playlist. The repeat items need a playlist. The shuffle
     * items apply the mode but leave handledMenuSelection false, so super.onOptionsItemSelected
     * also sees them. Any item not handled here falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledMenuSelection = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0 &&
                            !titleText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, titleText);
                    }

                    AudioItem selectedItem = audioService.getCurrentItem();
                    if (selectedItem != null && selectedItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += selectedItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem selectedItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(selectedItem);
                }

                // With nothing else to say, the text names the app instead.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sharingIntent);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handledMenuSelection = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handledMenuSelection = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handledMenuSelection = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handledMenuSelection = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handledMenuSelection = false;
                break;
            case R.id.goto_current_track:
                // The list scrolls to the current track. The toast is only for a list without one.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Stop is sent as a service intent with the service's stop action, not as a direct
            // call.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;
            default:
                handledMenuSelection = false;
                break;
        }

        if (!handledMenuSelection) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Request code for the system write-settings screen, kept apart from codes 1 to 3, which are
     * used for runtime permission requests and pending sound choices.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * -1 means nothing pending. The code and track are set together by the request methods and
     * cleared together once a step ends.
     */
    private int pendingRequestCode = -1;
    private int pendingTrack = -1;

    /**
     * The result code is not read. canWriteSettings is checked again directly, and on success the
     * chain goes on to the storage step with the stored code and track.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrack != -1) {
                        requestStoragePermissionAndSet(pendingRequestCode, pendingTrack);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private Toast toast = null;

    /**
     * One Toast is reused and its text replaced, so quick repeated toggles show only the latest
     * message instead of queueing several.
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
     * Creates the adapter the first time, with this activity as its listeners, and afterwards only
     * swaps the playlist. It restores the scroll position saved by savePlaybackState, then plays
     * any pending auto-play track. Playback starts only when the service is stopped, or paused on
     * a different playlist, so a paused track of this list is not taken over.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio543405));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's private store, separate from the named file that
        // getPrefs opens for the modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The auto-play index is consumed whether or not it played. refreshPending is
                // cleared only when one of the two branches ran, because the else branch returns
                // first.
                autoPlayTrack = -1;
            } else if (refreshPending) {
                boolean playingPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            refreshPending = false;
        }
    }

    /**
     * -1 means no pending auto-play; see onCreate.
     */
    private int autoPlayTrack = -1;
    private int rotation = -1;

    /**
     * Checks the submenu entries that match the saved modes each time the menu is prepared. An
     * unknown repeat mode leaves "off" checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem shuffleItem = shuffleMenu.findItem(shuffleMode ==
                        Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The list position and playback state are saved on each pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainedInstance = false;
    }

    /**
     * A named, private preferences file holding the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.miritix.dollyparton.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * The preference value wins, with OFF as the default when nothing is stored. valueOf throws
     * for a stored name that is not a RepeatMode. The playlist, the service and finally OFF are
     * consulted only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    pref.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the preference value with SEQUENTIAL as default, then the
     * playlist, the service, and SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    pref.getString(SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The running info fetch, whether metadata, asset or item. It is cancelled on dialog cancel
     * and in onDestroy, and cleared by showTrackInfo.
     */
    InfoLoadTask trackInfoTask;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        String[] parentClassNames = resources.getStringArray(R.array.activity_000_classes);

        return parentClassNames;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Stores in the activity's private preferences the first fully visible row (0 when none is
     * fully visible, since NO_POSITION is -1), the playlist's playback state name and its current
     * index. Nothing is written while the layout manager is missing.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Means the service holds a playlist matching this one, not that sound is playing: a paused or
     * stopped service still counts.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * The group id of each entry says which action it is, and the item id carries the row
     * position; onContextItemSelected reads both back. Groups: 6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. Track info is offered only for a non-null item, and ringtone
     * only on devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            boolean showRingtone = ringtoneEnabled;
            if (showRingtone && !hasTelephony()) {
                showRingtone = false;
            }
            if (showRingtone) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row position, and a -1 goes straight to super. Groups 1 to 3 start the
     * sound-setting chain, and 4 shares that row. Groups 11 to 19 cover download, cancel, play,
     * pause, stop, restart and delete, and group 6 opens track info at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent sharingIntent = null;
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            // Example: ringtone on row 4 without write-settings access calls
                            // requestWriteSettingsPermission(1, 4). The settings screen returns to
                            // onActivityResult, which calls requestStoragePermissionAndSet(1, 4).
                            // After the storage grant, onRequestPermissionsResult calls
                            // setRingtoneFromItem(4, TYPE_RINGTONE).
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(1, position);
                            } else {
                                requestWriteSettingsPermission(1, position);
                            }
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(2, position);
                            } else {
                                requestWriteSettingsPermission(2, position);
                            }
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(3, position);
                            } else {
                                requestWriteSettingsPermission(3, position);
                            }
                            return true;
                        }
                        break;
                    case 4:
                        // The shared text comes from the chosen row, not from the track currently
                        // playing.
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    String text = buildNowPlayingText(audioItem);
                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
                                    }
                                    sharingIntent = new Intent(Intent.ACTION_SEND);
                                    sharingIntent.setType("text/plain");
                                    sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (sharingIntent != null) {
                                startActivity(sharingIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            case 11:
                                // Download the track, then play it from the local copy.
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                                        // A play intent for AudioService is wrapped in a
                                        // PendingIntent that the cache service can fire after the
                                        // download. It carries the row index, playlist id, manager
                                        // prefix, title and a nested PendingIntent that reloads
                                        // this screen's playlist file. Each PendingIntent gets its
                                        // own code from RequestCodes.next().
                                        int requestId = RequestCodes.next();

                                        Playlist playbackPlaylist = playlist;
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent("com.miritix.dollyparton.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.miritix.dollyparton.extra.TRACK_INDEX", position);
                                        playIntent.putExtra("com.miritix.dollyparton.extra.PLAYER_TYPE", 0);
                                        if (playbackPlaylist != null) {
                                            playIntent.putExtra("com.miritix.dollyparton.extra.PLAYLIST_ID", playbackPlaylist.id);
                                        }
                                        playIntent.putExtra("com.miritix.dollyparton.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio543405_PlaylistManager.getActionPrefix());

                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.miritix.dollyparton.extra.TITLE", title);
                                        }

                                        Intent loadIntent = Audio543405_PlaylistManager.createLoadIntent(this, "Audio543405_playlist.json");
                                        playIntent.putExtra("com.miritix.dollyparton.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                        PendingIntent autoPlay = PendingIntent.getService(this, requestId, playIntent, 0);
                                        if (autoPlay != null) {
                                            // With the cache service bound, the download starts
                                            // directly. Otherwise a DOWNLOAD intent with the same
                                            // uri and auto-play data goes to AudioCacheService.
                                            // Both paths break out to the shared ending below.
                                            if (audioCacheService != null) {
                                                audioCacheService.startDownload(audioItem.uri, false, true, autoPlay);
                                                break;
                                            }
                                            sharingIntent = new Intent("com.miritix.dollyparton.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            sharingIntent.putExtra("com.miritix.dollyparton.extra.FROM_URI", audioItem.uri);
                                            sharingIntent.putExtra("com.miritix.dollyparton.extra.AUTOPLAY", true);
                                            sharingIntent.putExtra("com.miritix.dollyparton.extra.AUTOPLAY_INTENT", autoPlay);

                                            startService(sharingIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                return true;
                            // Queues a download without auto-play, directly when the cache service
                            // is bound and otherwise through an intent. Items that are not
                            // downloadable, or are live streams, are consumed without effect.
                            case 12:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.download(audioItem.uri);
                                            return true;
                                        }
                                        sharingIntent = new Intent("com.miritix.dollyparton.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        sharingIntent.putExtra("com.miritix.dollyparton.extra.FROM_URI", audioItem.uri);
                                        sharingIntent.putExtra("com.miritix.dollyparton.extra.AUTOPLAY", false);

                                        startService(sharingIntent);
                                        return true;
                                    }
                                }
                                return true;
                            // Cancelling needs a bound cache service; without one the selection is
                            // consumed and nothing happens.
                            case 13:
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null) {
                                        audioCacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                return true;
                            case 14:
                            case 15:
                                playTrack(position);
                                break;
                            // Pause and stop act only when this row is the current track of the
                            // playlist the service holds. Otherwise the selection is still
                            // consumed.
                            case 16:
                                if (audioService != null && playlist != null
                                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoResume(false);
                                    sharingIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(sharingIntent);
                                    return true;
                                }
                                return true;
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoResume(false);
                                    sharingIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(sharingIntent);
                                    return true;
                                }
                                return true;
                            case 18:
                                // Restart the track from the beginning.
                                if (audioService != null && playlist != null) {
                                    // For the current track of the playing list, the service seeks
                                    // to 0 and the stored progress is cleared. For any other row
                                    // only the stored progress is cleared, and only when the cache
                                    // service is bound. The rows are redrawn in either case.
                                    boolean playlistChanged = false;
                                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                        audioService.startPosition = 0;
                                        audioService.setAutoResume(false);
                                        audioService.seekTo(0);

                                        if (audioCacheService != null) {
                                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                                        }
                                        playlistChanged = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                                        playlistChanged = true;
                                    }

                                    if (playlistChanged) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                return true;
                            // Deletes the cached copy, directly when bound and otherwise through a
                            // DELETE intent.
                            case 19:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteItem(audioItem.uri);
                                            return true;
                                        }
                                        sharingIntent = new Intent("com.miritix.dollyparton.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        sharingIntent.putExtra("com.miritix.dollyparton.extra.FROM_URI", audioItem.uri);

                                        startService(sharingIntent);
                                        return true;
                                    }
                                }
                                return true;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        // Only the paths that break out of the inner switch reach these lines: the
                        // download start and the play cases.
                        getEventKey();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (playlist != null) {
                AudioItem trackInfoItem = playlist.getItem(position);
                if (trackInfoItem != null) {
                    trackInfoItem.source.isLiveStream();
                    this.trackInfoItem = trackInfoItem;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. The progress dialog
     * is removed after each fetch, so it is rebuilt each time. The info dialog is reused and
     * refilled by onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A cancel while no task is running does nothing. Otherwise the task is
                        // interrupted, the state is cleared and the dialog removed so the next
                        // request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
            }
            break;
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs each time a managed dialog is about to show. For track info it fills the title, or a
     * "no title" string, and shows the artist, album, year, status and description sections, each
     * with heading and divider, only when its text is non-empty. For the progress dialog it starts
     * the fetch that suits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        View descHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descHeading != null) {
                                descHeading.setVisibility(View.VISIBLE);
                            }
                            if (descLine != null) {
                                descLine.setVisibility(View.VISIBLE);
                            }
                            if (descText != null) {
                                descText.setText(trackInfoDescription);
                                descText.setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after the dialog lays out its
                                // content; before layout there is nothing yet to scroll to.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descHeading != null) {
                                descHeading.setVisibility(View.GONE);
                            }
                            if (descLine != null) {
                                descLine.setVisibility(View.GONE);
                            }
                            if (descText != null) {
                                descText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
            break;

            // A live stream asks its server for status through MetadataFetchTask, unless its uri
            // is the one that last failed. A packaged asset is read through an AssetFileDescriptor
            // by AssetInfoTask, and any other item is read from its uri by ItemInfoTask. Each task
            // gets a callback that carries this activity and the item.
            case DIALOG_GET_TRACK_INFO:
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    if (item.source.isLiveStream()) {
                        if (hasNewTrackInfo(item.uri)) {
                            trackInfoItem = item;

                            MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio543405StatusCallback(this, item));
                            trackInfoTask = metadataTask;
                            metadataTask.execute(item.uri);
                        } else {
                            // A stream that failed last time is shown without asking the server
                            // again, in a title-only dialog.
                            handler.post(new Audio543405TrackInfoRunnable(this, item));
                        }
                    } else {
                        trackInfoItem = item;

                        final TrackInfoCallback listener = new Audio543405TrackInfoCallback(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String dataSource = item.uri;

                                // Assets are opened relative to the playlist folder when one is
                                // set. Example: folder "audio" and uri "a.mp3" open "audio/a.mp3". A
                                // screen turned while its playlist still loads has none yet, and
                                // uses the default folder.
                                String dataFolder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                                if (dataFolder != null && !"".equals(dataFolder)) {
                                    dataSource = dataFolder + "/" + dataSource;
                                }

                                // openFd throws an IOException subclass for a missing path, and
                                // also for an asset stored compressed. That lands in the catch
                                // below.
                                AssetFileDescriptor fd = getAssets().openFd(dataSource);
                                assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();

                                // On failure the state is cleared first and the error is posted,
                                // so the dialog step finishes before the error UI runs.
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Audio543405ShowErrorRunnable(this));
                                }
                            }
                        } else {
                            ItemInfoTask infoTask = new ItemInfoTask(listener);
                            trackInfoTask = infoTask;
                            infoTask.execute(item.uri);
                        }
                    }
                } else {
                    // Without an item there is nothing to fetch. Removing the dialog and the toast
                    // are posted so they run after this prepare call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                                Toast.makeText(Audio543405.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Builds a playlist shell with the current modes and registers it as the manager's current
     * playlist before starting EXPAND. The tracks are not added here; they go to the manager as
     * resource array ids along with the file name and a request to save afterwards.
     * PLAYLIST_EXPANDED or ERROR reports back, and the spinner shows meanwhile.
     */
    private void expandPlaylist() {
        Intent intent;

        intent = new Intent("com.miritix.dollyparton.Audio543405.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio543405_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio543405/playlist_984770_861315_543405";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();

        Audio543405_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio543405_track_files);
        intent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio543405_track_titles);
        intent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio543405_track_descriptions);
        intent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio543405_track_types);

        intent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.FILENAME", "Audio543405_playlist.json");
        intent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshSpinner();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The SAVE intent carries only the file name, so this screen's playlist is handed over through
     * setCurrentPlaylist first.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.miritix.dollyparton.Audio543405.PlaylistManager.action.SAVE",
                null, this, Audio543405_PlaylistManager.class);
        intent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.FILENAME", "Audio543405_playlist.json");

        Audio543405_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Puts the progress layout into the refresh item when that item exists. Otherwise it records
     * progressPending, so onCreateOptionsMenu shows the spinner once the menu is built.
     */
    private void showRefreshSpinner() {
        boolean refreshIconNeeded = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshIconNeeded = false;
        }
        progressPending = refreshIconNeeded;
    }

    /**
     * Restores the refresh icon and drops any spinner that was waiting for the menu.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    // Toggles the current time text on and off to make it blink while paused.
    private BlinkHelper blinkHandler = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // blinkVisible starts false, so the first tick hides the time and the next one
                // shows it again; each tick flips it.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Starts the BlinkHelper ticks that toggle the current time view.
     */
    private void startTitleBlink() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    /**
     * Nothing happens while the time view has not been looked up. Otherwise the view is made
     * visible, so a stop during the hidden phase does not leave it hidden.
     */
    void stopTitleBlink() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again each call, since onStop drops it. It is enabled only while the
     * service holds this playlist. When the track is prepared, the bar's maximum, position, times
     * and possibly the title come from the service, and progress updates start if it is playing.
     * Otherwise everything resets to 0:00 and no_track, and the rows are redrawn.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    // The seek bar's maximum is the track duration, in the same units as
                    // getCurrentPosition and seekTo.
                    seekBar.setMax(duration);

                    // The title is replaced only when nothing useful is shown: no view yet, no
                    // status, or the no_track text. An error message or a title already shown
                    // stays.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();

                    String timeString = "0:00";
                    // -1 means the position is unknown; the bar then shows 0 and the time 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeString);

                    duration = audioService.getDuration();
                    timeString = "0:00";
                    if (duration != -1) {
                        timeString = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(timeString);

                    if (audioService.isPlaying()) {
                        // Starts the one-second progressUpdater loop, which reposts itself while
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser stops the bar's own updates from seeking. A drag seeks only
                        // while this playlist is the one playing, but the time text follows the
                        // drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The pause button follows whether the service is playing right now.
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
     * statusText is updated even when the view cannot be found, so later comparisons and the saved
     * state still see the latest text.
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
     * Runs once a second while the service plays, and stops reposting itself once it no longer
     * plays. A position of -1 is passed to the bar, which clamps it to 0, and the time shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Play gives this screen's playlist to the service and asks it to start at the current index.
     * Pause and stop send the service's actions. Previous and next go through the service while
     * this playlist is playing; otherwise they move only the list's cursor and redraw. The shuffle
     * indicator toggles, and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to
     * OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());

                        // getCurrentIndex can be -1 when no track is current; that value is sent
                        // as it is.
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.miritix.dollyparton.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.miritix.dollyparton.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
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
                    break;
            }
        }
    }

    /**
     * Keeps the share item as an always-visible action with its icon, or removes it. The refresh
     * item stays only when refreshNeeded, and a spinner that was asked for earlier is attached now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio543405_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The superclass runs first, then the banner is loaded into the content layout again.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);
    }

    /**
     * Codes 1 to 3 come from requestStoragePermissionAndSet. On a grant the sound is set for the
     * stored pendingTrack. An empty result array, which comes from an interrupted request, or a
     * denial does nothing. The pending values are cleared for every code, including those passed
     * to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrack = -1;
    }

    /**
     * Saves the track info state, the refresh and expansion flags and the title text under the
     * keys onCreate reads. The scroll offset is written only while the info dialog is showing and
     * its scroll view exists; otherwise onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * A primary color of -1 means none, and the controls' background is left unchanged. The
     * secondary color goes to applyThemeColors, where -1 again means derive it from the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColour, int secondaryColour) {
        if (primaryColour != -1) {
            toolbarColor = primaryColour;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(secondaryColour);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;

        playTrack(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the list's cursor first, then reads the item through the adapter, which needs onCreate
     * to have set recyclerView. With a service, it hands over the playlist and sends PLAY for the
     * position. titleView is dropped so it is looked up again. If the service is not yet bound,
     * the same intent is used to bind, and onServiceConnected refreshes the controls.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            intent.putExtra("com.miritix.dollyparton.extra.TRACK_INDEX", position);
            startService(intent);

            titleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache task, unbinds, unregisters the receivers, drops the view references and
     * hides the spinner. Broadcasts sent while the screen is stopped are missed; onStart's
     * updatePlayerUi brings the controls back in line.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio543405_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // `serviceBinding` is cleared as well, so the next onStart binds again. A binding still on
        // its way, or one whose service disconnected, is released too.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * Reads the player type, binds the playback service with a START intent unless a binding
     * exists or is in progress, and registers each receiver not already registered. The final
     * updatePlayerUi shows the reset controls until the connection arrives and refreshes them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.miritix.dollyparton.audio.action.START", null, this,
                    AudioService.class);

            intent.putExtra("com.miritix.dollyparton.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            final IntentFilter serviceFilter = new IntentFilter("com.miritix.dollyparton.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.miritix.dollyparton.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.miritix.dollyparton.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.miritix.dollyparton.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.miritix.dollyparton.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, serviceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.miritix.dollyparton.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.miritix.dollyparton.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.miritix.dollyparton.Audio543405.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.miritix.dollyparton.Audio543405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.miritix.dollyparton.Audio543405.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.miritix.dollyparton.Audio543405.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.miritix.dollyparton.Audio543405.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        updatePlayerUi();
    }

    private boolean serviceBound;
    /**
     * STREAM until onStart reads the stored preference.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists are refreshed on return. A manager status of EXPANDED expands
     * again, SAVED reloads with a one-day maximum age (86,400,000 ms), and any other status leaves
     * the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio543405_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60L * 60L * 24L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Records that the instance is being kept across a configuration change; onPause sets it back
     * to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }
}
