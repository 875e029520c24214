/*
 * Shows one playlist as a scrolling track list with player controls, and drives a separately bound
 * playback service from it. On create, the list is either built straight from resource arrays or
 * requested from a playlist manager service. That service answers with local broadcasts, which
 * PlaylistManagerReceiver turns into a new playlist, hands to the player service and redraws.
 * onStart binds the player service and registers the receivers; onStop saves, unbinds and
 * unregisters them. Broadcasts from the player refresh the seek bar, title and buttons only while
 * isPlayingThisPlaylist holds. A per-track context menu adds track info dialogs, sharing, download
 * actions and setting a track as a system sound.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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

public class Audio543414 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {

    /**
     * Resource id of the app name, or -1 until onCreate looks it up; share texts use it as the
     * fallback wording when nothing is playing.
     */
    int appNameId = -1;
    private LocalBroadcastManager localBroadcastManager;

    private static boolean debug = true;

    /**
     * Lower-cases the type word and adds a suffix, so the result is "audio_event"; callers do not
     * keep the returned value.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text for one track and always wraps it in the listening_to format, so even a
     * null track yields that format with an empty argument. Example: title "Song", artist "A", no
     * album, year "1990" gives "Song (A, 1990)"; a remote item then gets a space and its uri
     * appended.
     */
    private String buildNowPlayingText(AudioItem track) {
        String title, artist, album, year;
        String text = "";
        boolean hasArtist, hasAlbum, hasYear;
        if (track != null) {
            title = track.title;
            if ((title != null) && (title.length() > 0)) {
                artist = track.artist;
                album = track.album;
                year = track.year;
                hasArtist = (artist != null) && (artist.length() > 0);
                hasAlbum = (album != null) && (album.length() > 0);
                hasYear = (year != null) && (year.length() > 0);
                // The parenthesised part is added only when at least one of artist, album or year
                // is non-empty; a title alone is used bare.
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    // Order is fixed as artist, album, year, each joined by ", ", so a missing
                    // artist makes the album lead and a lone year stands alone.
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                else {
                    text = title;
                }
                // Remote items get their uri appended so the shared text carries a playable link,
                // even after a parenthesised part.
                if (track.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += track.uri;
                }
            }
            else {
                // A track with no title falls back to its uri alone, with no parentheses and no
                // second uri appended.
                String uri = track.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * soundType is a menu code (1 ringtone, 2 notification, 3 alarm) that doubles as the
     * permission request code, so onRequestPermissionsResult can map the answer back; position is
     * the list row and is kept in pendingRingtoneType. With storage permission already granted the
     * sound is set at once and both pending fields are cleared.
     */
    private void setAudioAsSoundWithPermission(int soundType, int position) {
        pendingRequestCode = soundType;
        pendingRingtoneType = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            /* No permission yet. Explain first if needed, then request it. */
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Only reached when the system says a rationale should be shown; OK asks for the
                // permission with the stored code, while the negative button or backing out clears
                // the pending pair.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                /* Request permission. */
                                ActivityCompat.requestPermissions(Audio543414.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clearing both fields matters because onActivityResult only
                                // resumes the flow while they are not -1, so a refused request
                                // cannot be replayed later.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            }
            else {
                /* Request permission. No explanation needed. */
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        }
        else {
            // Codes map to RingtoneManager types; an unknown code sets nothing but still falls
            // through to clearing the pending pair.
            switch (soundType) {
                case 1:
                    setAudioAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAudioAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAudioAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the file name and
     * a maximum age in milliseconds. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, which only receives it between
     * onStart and onStop.
     */
    private void loadPlaylist(long maxAge) {
        Intent svcIntent;

        svcIntent = new Intent("com.miritix.dollyparton.Audio543414.PlaylistManager.action.LOAD", null, this, Audio543414_PlaylistManager.class);
        svcIntent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.FILENAME", "Audio543414_playlist.json");
        svcIntent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(svcIntent);

        return;
    }

    /**
     * Receives a finished track info lookup; it clears the task and the pending item at once, then
     * posts the dialog work to the handler. The handler was created with the activity, so the
     * removal of progress dialog 3 and the showing of info dialog 2 run on that thread's queue.
     */
    void showTrackInfo (final AudioItem item, final AudioResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String lineSep = System.getProperty("line.separator");
                    // A null result or the empty result leaves only the item title and an empty
                    // stream section, which onPrepareDialog then hides.
                    if (result != null && result != AudioResult.empty()) {
                        // Example: item title "Radio" and result title "Live set" give "Radio",
                        // two line separators, then "Live set"; an empty result title keeps just
                        // "Radio".
                        if (result.getTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + result.getTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero status picks the online wording; each statistic line ends with
                        // the separator except the last, the bitrate line.
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those rows for
                    // results from this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll offset is reset so a new info dialog opens at the top rather than
                    // where the previous one was left.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * One checker is shared by every instance of this activity; isParentReachable asks it about
     * the "material" parent.
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio543414_activity_title); }
    /**
     * A vibrant colour of -1 means no swatch colour, so toolbarColor and the controls background
     * keep their old values; the dominant colour is always passed on, and applyThemeColors treats
     * -1 as "derive from the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int dominantColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(dominantColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    @Override
    protected boolean isDetailActivity() { return false; }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if ("com.miritix.dollyparton.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.miritix.dollyparton.SetRingtoneService.ERROR".equals(action)) {
            }
            return;
        }
    }

    /**
     * Handles replies from the playlist manager service. LOADED and EXPANDED both swap in the
     * manager's current playlist and push it to the player service; NOT_LOADED starts an
     * expansion, whose reply arrives here as EXPANDED or as an ERROR with status ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if ("com.miritix.dollyparton.Audio543414.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistPlaying = true;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist newPlaylist;
                // playlistPlaying must be worked out before the playlist field is replaced,
                // because matches compares against the old list. A bound service with no
                // playlist yet still counts as playing this one.
                if ((audioService == null) ||
                    ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().matches(playlist)))) {
                    playlistPlaying = false;
                }
                // Shuffle and repeat come from the stored preferences, so the user's last choice
                // overrides whatever modes the loaded file carried.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                newPlaylist = Audio543414_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves the current list, view and service
                // untouched, and nothing is saved.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the LOADED branch saves here; the expansion request already asks the
                    // manager to save after expanding.
                    savePlaylist();
                    // playlistPlaying can only be true when audioService is not null, so this call
                    // is guarded by the earlier check.
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    // A service paused on this list restarts the blink of the current time,
                    // matching what a Paused broadcast would do.
                    if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.miritix.dollyparton.Audio543414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from the resource arrays;
                // that request shows refresh progress until EXPANDED or ERROR_EXPANDING arrives.
                expandPlaylist();
            }
            else if ("com.miritix.dollyparton.Audio543414.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistPlaying = true;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist newPlaylist;
                // Same rule as the LOADED branch: the decision uses the old playlist field before
                // it is replaced.
                if ((audioService == null) ||
                    ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().matches(playlist)))) {
                    playlistPlaying = false;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                newPlaylist = Audio543414_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress is hidden even when the manager had no playlist to hand back.
                hideRefreshProgress();
            }
            else if ("com.miritix.dollyparton.Audio543414.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.miritix.dollyparton.Audio543414.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus name; Enum.valueOf throws
                // IllegalArgumentException for a name it does not know. Only ERROR_EXPANDING
                // changes the UI, by hiding the progress started by expandPlaylist.
                String errorStatus = intent.getStringExtra("com.miritix.dollyparton.PlaylistManager.extra.STATUS");
                PlaylistStatus status;
                if (errorStatus != null) {
                    status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }

            return;
        }
    }

    /* Hands the new playlist to the audio service, keeping the service's current track where possible. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers pass the playlist field itself, so isSame(playlist) compares the service's list
        // with newPlaylist. If the service holds an unrelated list, the method returns early and
        // that list is left in place.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Recovers the track the service is really on. When the service's own index
                    // agrees with its current item, that same index number is reused; otherwise
                    // the item is looked up in newPlaylist, first with indexOf and then by uri.
                    // Example: the service plays "b.mp3", which sits at row 4 of the new list, so
                    // row 4 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that newPlaylist rejects, such as -1 when no lookup found the item,
                    // leaves its current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's state means savePlaybackPrefs later stores the real player
                // state with this list.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service had no playlist, when it had a matching one, or after the
            // index was recovered; every such path resets startPosition to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Background pass that reconciles the cache service's records for each playlist item with the
     * files on storage and with what the player is doing. doInBackground returns true when any
     * record changed, and onPostExecute then redraws the list. The loop checks isCancelled before
     * each item, so onStop's cancel ends it early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio543414 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            // Stays false when there is no playlist or no cache service, so onPostExecute then
            // skips the redraw.
            boolean result = false;
            String uri;
            AudioItem item, currentTrack;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // When storageAvailable is false every file counts as missing, so pinned items get
                // unpinned and DOWNLOADED items drop back to NONE.
                boolean storageAvailable = NetworkState.isStorageAvailable();
                // Reads whether downloads may start now; QUEUED items below are only handed to the
                // cache service while this is true.
                boolean downloadAllowed = NetworkState.canDownload();
                boolean playlistPlaying = false;
                int len;
                // With a player service bound, the pass also rewrites playing, streaming and
                // paused states; without one, only the file checks below run.
                if (activity.audioService != null) {
                    // When the service plays another list, currentTrack is the empty item; every
                    // later use of currentTrackMatched also requires playlistPlaying, so no row is
                    // treated as current then.
                    playlistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    currentTrack = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    len = activity.playlist.size();
                    result = false;
                    for (int i = 0; (i < len) && (!isCancelled()); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            boolean currentTrackMatched = item.matches(currentTrack);
                            /* Check if cached state still applies. */
                            if (activity.cacheService.isDownloaded(uri)) {
                                // Two file checks follow: a pinned record whose file is gone loses
                                // its flag, and an unpinned DOWNLOADED record is pinned when its
                                // file exists or reset to NONE when it does not.
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileExists = storageAvailable && ((activity.cacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists());
                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = storageAvailable && ((activity.cacheService != null) &&
                                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists());
                                        if (fileExists) {
                                            activity.cacheService.setItemFlag(uri, true);
                                        }
                                        else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items start downloading only when downloadAllowed is true
                                // and the item is downloadable and not a live stream. Starting a
                                // download does not set result.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    // Live streams and non-downloadable items are never queued for
                                    // download, even while downloads are allowed.
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // Any row still marked PLAYING or STREAMING that is not the
                                    // current track of this list becomes STOPPED. Example: row 2
                                    // marked PLAYING while the service has moved to row 5 means
                                    // row 2 is set to STOPPED.
                                    if (!playlistPlaying || !currentTrackMatched) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current track's record is set from the live service, STREAMING
                            // or PLAYING by isStreaming and PAUSED when paused; this runs even for
                            // items the cache holds no download record for, and a stopped player
                            // leaves the record as it is.
                            if (playlistPlaying && currentTrackMatched) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player service only the two file checks run; playback states are
                    // left as stored.
                    len = activity.playlist.size();
                    result = false;
                    for (int i = 0; (i < len) && (!isCancelled()); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            /* Check if cached state still applies. */
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileExists = storageAvailable && ((activity.cacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists());
                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = storageAvailable && ((activity.cacheService != null) &&
                                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists());
                                        if (fileExists) {
                                            activity.cacheService.setItemFlag(uri, true);
                                        }
                                        else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a boxed boolean, so the cast and the unboxing below
            // have a value to work with; a cancelled task never touches the adapter.
            Boolean updated = (Boolean)result;
            if (!isCancelled()) {
                if (updated && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts to player broadcasts for this screen only; every action is ignored unless
            // isPlayingThisPlaylist holds at the moment it arrives.
            String action, errorType;
            AudioService.PlaybackState state;
            int progress;
            String nowPlayingText;

            action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                /* Not this playlist. Not interested. */
                return;
            }
            if ("com.miritix.dollyparton.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlaybackState name, since valueOf needs a known,
                // non-null name.
                state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.miritix.dollyparton.extra.STATE"));
                intent.getIntExtra("com.miritix.dollyparton.extra.PLAYER_TYPE", 0);
                switch (state) {
                    // A new track is starting, so the title comes from the service, the pause
                    // button is shown and the time display is reset to the start.
                    case Preparing:
                        /* Display track title. */
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused starts the blink of the current time; Playing and Preparing stop it
                    // and make the time visible again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        // onStop nulls seekBar, so a Stopped broadcast that arrives after a
                        // restart looks the view up again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clears a real track title but leaves the no_track placeholder in place,
                        // so a stopped player shows nothing stale.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the list rows so their per-track state icons follow
                // the player; recyclerView is set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.miritix.dollyparton.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is applied to the seek bar and formatted for the time label
                    // using the same value, so both stay in step with the service.
                    progress = intent.getIntExtra("com.miritix.dollyparton.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    /* Display current time. */
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
            else if ("com.miritix.dollyparton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                nowPlayingText = intent.getStringExtra("com.miritix.dollyparton.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no_track placeholder; a real text that arrives
                // while the player is stopped and a title is already shown is replaced by an empty
                // title.
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.miritix.dollyparton.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.miritix.dollyparton.broadcast.ERROR".equals(action)) {
                // Error messages from the player are shown in the title line; a missing message
                // leaves the title unchanged.
                errorType = intent.getStringExtra("com.miritix.dollyparton.extra.ERROR_MESSAGE");
                if (errorType != null) {
                    setTrackTitle(errorType);
                }
            }
            return;
        }
    };

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private String statusText;
    private ImageButton playButton, pauseButton;
    private MenuItem refreshItem;
    /**
     * Set when refresh progress is requested before the options menu exists; onCreateOptionsMenu
     * applies it once refreshItem is known.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; it is true for expandable
     * playlists and is kept across recreation.
     */
    private boolean needRefreshAction;
    private CacheSyncTask cacheSyncTask;
    /**
     * Pending pair for setting a system sound: the request code (1, 2 or 3) and the list row, both
     * -1 when nothing is pending. They survive the permission dialogs and the write-settings
     * screen.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound is set by the connection callback, while serviceBinding marks a bind call
     * already made; together they keep onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private AudioCache audioCache;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Placeholder colours until applyThemeColors runs in onCreate; primary paints the main
     * controls and secondary the shuffle and repeat indicators.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private int toolbarColor;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True when the track list must be expanded by the playlist manager; it decides loading in
     * onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row to play once from the launch intent's "AutoPlayTrack" extra, or -1; whichever of
     * onServiceConnected and updatePlaylistView handles it first resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for row 0 to be played once the list and service are both ready; onCreate sets it
     * false, and autoPlayTrack takes precedence over it.
     */
    private boolean playFirstPending;
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be visible; it is saved and restored, and it
     * forces a fresh playlist load on recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem;
    InfoLoadTask trackInfoTask;
    /**
     * Holds a uri that isNewHtml treats as already failed, so a live stream with that uri skips
     * the metadata fetch; volatile makes a write from another thread visible here.
     */
    volatile String lastBadHtml;
    private boolean nonConfigRetained;
    /**
     * Vertical scroll of the info dialog's description, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Turns a RingtoneManager type into its label for error toasts; any other value throws
     * IllegalArgumentException, and every call in this class passes one of the three types.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameId);
    }

    /* Toggles the current time display while paused. */
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        // Each tick flips the current time label between visible and invisible; nothing flips
        // until the label has been looked up.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        // The base class handles its delayed ad work first; then a banner is loaded into the
        // content ad area.
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentAdLayout);
    }

    /** Defines callbacks for service binding, passed to bindService(). */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected (ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciles lists: a service with no list, or an empty one, gets ours; a service
            // already on a matching list keeps it, and this activity adopts that very instance so
            // both share one object. A service on an unrelated list is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    /* No playlist in service yet. Copy ours to it. */
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else {
                    /* There's a playlist in the service. Is it the same one? If so, keep using it. */
                    if (playlist.matches(serviceList)) {
                        // The adapter is pointed at the adopted instance too, otherwise the rows
                        // would show the discarded copy.
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        /* Re-connect playlist to adapter. */
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // Unlike updatePlaylistView, this plays the requested row without checking whether
                // the service is busy, and it clears playFirstPending as well.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1; /* One time only. */
                    playFirstPending = false; /* No need to play first. */
                }
                else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected (ComponentName className) {
            // Only the flag is cleared; onStop still unbinds because it also checks
            // serviceBinding.
            serviceBound = false;
        }
    };

    /**
     * onServiceDisconnected also clears audioCache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected (ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.prefetchFile("Audio543414_cache.dat");
        }

        @Override
        public void onServiceDisconnected (ComponentName className) {
            cacheBound = false;
            audioCache = null;
        }
    };

    /**
     * True for any non-null uri that differs from lastBadHtml; while lastBadHtml is null every
     * non-null uri counts as new, and a null uri never does.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * Before Android M there is no separate write-settings grant, so true is returned; from M on
     * the answer comes from Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as having telephony; only a phone type of NONE
     * disables the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Replaces the refresh item's action view with a progress layout; before the menu exists it
     * only records the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh icon and drops any deferred request, so a later menu creation
     * does not show progress again.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Null or empty messages are ignored; one toast is reused, so a new message replaces the text
     * shown instead of queueing another toast.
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
     * The time label is looked up on first use and kept; when the layout has no such view the call
     * does nothing.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * statusText is updated even if the view is missing, because Stopped handling, updatePlayerUi
     * and the saved state all compare against it.
     */
    private void setTrackTitle(String timeString) {
        statusText = timeString;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(timeString);
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs every 1000 ms while the service plays, rescheduling itself on the seek bar; it
            // stops after a pass that finds the service no longer playing, or when the service or
            // seek bar is gone.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 shows "0:00" in the time label.
                if (position != -1) {
                    seekBar.setProgress(position);
                    /* Display current time. */
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                boolean isPlaying = audioService.isPlaying();
                if (isPlaying) {
                    /* Post next runnable if still playing. */
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void updatePlayerUi() {
        /* Update all player controls based on playing state. */
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The seek bar is looked up again on every call because onStop nulls it; without it
        // nothing else here is updated.
        if (seekBar != null) {
            // Controls are live only while the service holds this list; otherwise everything is
            // reset to the no-track state.
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces only an empty title or the no_track placeholder,
                    // so an error or notice set by the receiver stays visible.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    /* Need to get and display current position, current time and total time. */
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        /* Display current time. */
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // A duration of -1 shows "0:00" as the total time.
                    int duration = audioService.getDuration();
                    setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        /* Start polling to update. */
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar SeekBar, int progress, boolean fromUser) {
                        // fromUser skips progress set by code, such as the poller and the position
                        // broadcasts, so only drags by the user seek. A drag while another list
                        // plays moves only the time label.
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            /* Display current time. */
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar SeekBar) {
                        /* No current action. */
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar SeekBar) {
                        /* No current action. */
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Redraws rows so no track keeps a playing mark after the service left this list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops the blinker and forces the time visible, so a pause blink cannot leave the label
     * hidden.
     */
    void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Play and pause buttons are swapped; a playing service counts only when it plays this list.
     * Example: the service is playing another list, so the play button is shown here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = (isPlaying && isPlayingThisPlaylist());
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

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The playlist reaches the manager through its static current-playlist slot, not the intent,
     * so it is placed there before the SAVE service call starts.
     */
    private void savePlaylist() {
        Intent svcIntent;

        svcIntent = new Intent("com.miritix.dollyparton.Audio543414.PlaylistManager.action.SAVE", null, this, Audio543414_PlaylistManager.class);
        svcIntent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.FILENAME", "Audio543414_playlist.json");
        Audio543414_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svcIntent);

        return;
    }

    /**
     * Seeds the manager's slot with an empty list carrying name, modes and owner class, and passes
     * the resource array ids for files, titles, descriptions and types. The manager is asked to
     * save after expanding and replies with PLAYLIST_EXPANDED or ERROR; refresh progress shows
     * until then.
     */
    private void expandPlaylist() {
        Playlist.PlaylistExpander playlistExpander;
        Intent svcIntent;

        svcIntent = new Intent("com.miritix.dollyparton.Audio543414.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio543414_PlaylistManager.class);
        playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio543414/playlist_984770_861315_543414";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClass = getClass().getName();
        Audio543414_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        svcIntent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.FILES_RES_ID", R.array.Audio543414_track_files);
        svcIntent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio543414_track_titles);
        svcIntent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio543414_track_descriptions);
        svcIntent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio543414_track_types);
        svcIntent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.FILENAME", "Audio543414_playlist.json");
        svcIntent.putExtra("com.miritix.dollyparton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svcIntent);
        showRefreshProgress();
    }

    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // First call creates the adapter with this activity as click and context-menu
            // listener; later calls only swap the playlist into the existing adapter.
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio543414));
        }
        else {
            TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
            if (trackListAdapter != null) {
                trackListAdapter.setPlaylist(playlist);
            }
        }

        // Restores the scroll position that savePlaybackPrefs stored as "listIndex", row 0 when
        // none was stored.
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int pos = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        // Handles the one-shot autoplay. A row is played only when the service is stopped, or
        // paused on another list; if it is playing or paused on this list, the request is just
        // dropped.
        if ((playlist != null) && (audioService != null)) {
            boolean playlistPlaying;
            if (autoPlayTrack >= 0) {
                playlistPlaying = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playlistPlaying))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1; /* One time only. */
                playFirstPending = false; /* No need to play first. */
            }
            else if (playFirstPending) {
                playlistPlaying = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playlistPlaying))) {
                    playTrack(0);
                }
                playFirstPending = false; /* Done handling pending. */
            }
        }
    }

    /**
     * Marks the row current in our list, then reads the same row from the adapter. With an item
     * and a service it pushes the whole list to the service, starts the play action for that row,
     * and binds if not yet bound; without a service only the current index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if ((selectedItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.miritix.dollyparton.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerUi();
            }
        }

        return;
    }

    /**
     * A fixed, named preferences file for shuffle and repeat, kept apart from the activity
     * preferences that savePlaybackPrefs writes.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("com.miritix.dollyparton.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSettingsPrefs();
        if (preferences != null) {
            // A stored name is parsed with valueOf, so an unknown name throws; the fallback chain
            // below only runs when preferences are unavailable.
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSettingsPrefs();
        if (preferences != null) {
            // Same scheme as getRepeatMode, under the "PLAYLIST_MODE" key with SEQUENTIAL as the
            // default.
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the service, the list and the icon, then stores it; the stored
     * preference is what getRepeatMode returns later, so it decides the mode after reloads and
     * restarts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getSettingsPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a getRepeatMode call right after already sees
                // the new value.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int colorId;
            switch (repeatMode) {
                // ONE_TRACK and ALL_TRACKS use the primary colour and OFF the secondary one; any
                // other value gets the plain icon in secondary and returns early.
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorId = primaryColor;
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorId = primaryColor;
                    break;

                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorId = secondaryColor;
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Turning shuffle on reshuffles our list. The service's list is reshuffled only when its order
     * differs from ours, so a shared instance is not shuffled twice; turning shuffle off reorders
     * neither list here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                /* If playlists not equal, re-shuffle service. */
                if ((playlist == null) || (servicePlaylist.hasSameOrder(playlist) == false)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getSettingsPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int colorId;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorId = secondaryColor;
                    break;

                case SHUFFLE:
                    // SHUFFLE only recolours, keeping whatever drawable the view already shows.
                    colorId = primaryColor;
                    break;

                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Startup order matters: views and listeners first, then restored state, then the playlist
        // load or build, which may already need the adapter and the restored flags.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio543414_activity_title);

        // The music controls are inflated from a stub; NO_ID leaves the inflated root with the id
        // from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton view = (ImageButton) findViewById(R.id.prev);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = (ImageButton) findViewById(R.id.next);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = (ImageButton) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setOnClickListener(this);
        }

        // recyclerView is assumed present in this layout; many methods later use it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getNameId(this);
        }

        boolean hadTrackInfoGoing = false;

        // A saved pendingTrackItem means a track info fetch was running when the activity was
        // killed; that forces a fresh playlist load below.
        if (savedInstanceState != null) {
            /* Restore state. */
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                hadTrackInfoGoing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // "AutoPlayTrack" is -1 when absent, so nothing autoplays.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;

        // If the manager is not already busy, an expandable list is loaded from its saved file,
        // and a plain list is built from the arrays at once. If it is busy, as after recreation
        // during a load, only the refresh flags and progress are restored and the result comes by
        // broadcast.
        if (!Audio543414_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio543414_track_types, R.array.Audio543414_track_files);
            if (playlistExpandable) {
                /* Since it's expandable, we need the refresh icon. */
                needRefreshAction = true;
                /* Load first; a zero max age forces a fresh load while track info is involved. */
                loadPlaylist(showingTrackInfo || hadTrackInfoGoing ? 0 : 86400000L);
            }
            else {
                Playlist.PlaylistExpander playlistExpander;

                playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Audio543414/playlist_984770_861315_543414";
                playlistExpander = playlistExpander.addTracks(this, R.array.Audio543414_track_files,
                        R.array.Audio543414_track_titles,
                        R.array.Audio543414_track_descriptions,
                        R.array.Audio543414_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClass = getClass().getName();
                playlist = playlistExpander.build();
                updatePlaylistView();
            }
        }
        else {
            // Only a first launch recomputes expandability here; a recreated activity keeps the
            // flags restored from its saved state.
            if (savedInstanceState == null) {
                /* First time in activity. */
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio543414_track_types, R.array.Audio543414_track_files);
                needRefreshAction = playlistExpandable;
            }
            /* Re-show progress if still in progress. */
            if (Audio543414_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentAdLayout);

        // The current rotation is read once at creation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive colours from the toolbar theme until a swatch arrives.
        applyThemeColors(-1);

        return;
    }

    @Override
    protected void onStart() {
        // playerType is read from the player preferences each time the activity becomes visible.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding is set before bindService so a second onStart or playTrack does not bind
        // again while the connection is pending.
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.miritix.dollyparton.audio.action.START", null,
                this, AudioService.class);
            playIntent.putExtra("com.miritix.dollyparton.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and nulls the field, so each start registers it exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter localIntentFilter = new IntentFilter("com.miritix.dollyparton.broadcast.STATE_CHANGED");
            localIntentFilter.addAction("com.miritix.dollyparton.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localIntentFilter.addAction("com.miritix.dollyparton.broadcast.POSITION_CHANGED");
            localIntentFilter.addAction("com.miritix.dollyparton.broadcast.TRACK_CHANGED");
            localIntentFilter.addAction("com.miritix.dollyparton.broadcast.ERROR");
            localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, localIntentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter localIntentFilter = new IntentFilter("com.miritix.dollyparton.SetRingtoneService.RINGTONE_SET");
            localIntentFilter.addAction("com.miritix.dollyparton.SetRingtoneService.ERROR");
            localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, localIntentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter localIntentFilter = new IntentFilter("com.miritix.dollyparton.Audio543414.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntentFilter.addAction("com.miritix.dollyparton.Audio543414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntentFilter.addAction("com.miritix.dollyparton.Audio543414.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localIntentFilter.addAction("com.miritix.dollyparton.Audio543414.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntentFilter.addAction("com.miritix.dollyparton.Audio543414.PlaylistManager.broadcast.ERROR");
            localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, localIntentFilter);
            }
        }
        // Before the service connects this shows the no-track state; onServiceConnected redraws
        // once the service is known.
        updatePlayerUi();

        return;
    }

    @Override
    protected void onStop() {
        // Teardown mirrors onStart: save, cancel background work, unbind, unregister the receivers
        // and drop cached views.
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding, to avoid
        // a second request racing the first.
        if ((playlistExpandable) && (!Audio543414_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A binding still on its way, or one whose service disconnected, is released too.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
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
        // The views are dropped so the next start looks them up again in the current layout.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // The info fetch is cancelled here rather than in onStop, so it can run on while the
        // activity is only hidden.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        return;
    }

    @Override
    protected void onRestart() {
        // Only expandable lists reload on return. EXPANDED status expands again, SAVED reloads the
        // file, and other statuses leave the list alone.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Audio543414_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }

        return;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        nonConfigRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position, player state and current row are stored at every pause, so a restored
        // list can scroll back.
        savePlaybackPrefs();
        nonConfigRetained = false;

        return;
    }

    @Override
    protected void onUserLeaveHint() {
        return;
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from setAudioAsSoundWithPermission, and pendingRingtoneType holds the
        // list row to use. An empty grantResults array counts as refused.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared whatever the outcome, including requests that were passed to
        // the base class.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    private void applyThemeColors(int dominantColor) {
        // -1 takes the contrast colour of the toolbar theme, and any other value is used directly;
        // with no toolbar theme, primaryColor keeps its previous value.
        if (dominantColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, themeId));
            }
        }
        else {
            primaryColor = dominantColor;
        }
        // secondaryColor equals primaryColor unless a toolbar theme exists to derive an inactive
        // shade from.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, themeId), primaryColor);
        }
        // Transport buttons and texts take the primary colour, and the shuffle and repeat
        // indicators the secondary one; the update icon methods recolour the indicators again per
        // mode.
        ImageView controlImage = (ImageView) findViewById(R.id.play);
        if (controlImage != null) {
            controlImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        controlImage = (ImageView) findViewById(R.id.pause);
        if (controlImage != null) {
            controlImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView controlText = (TextView) findViewById(R.id.track_title);
        if (controlText != null) {
            controlText.setTextColor(primaryColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }
        controlImage = (ImageView) findViewById(R.id.prev);
        if (controlImage != null) {
            controlImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        controlImage = (ImageView) findViewById(R.id.next);
        if (controlImage != null) {
            controlImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        controlImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (controlImage != null) {
            controlImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        controlImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (controlImage != null) {
            controlImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        controlText = (TextView) findViewById(R.id.time_total);
        if (controlText != null) {
            controlText.setTextColor(primaryColor);
        }

        return;
    }

    @Override
    protected Dialog onCreateDialog (int id) {
        // Managed dialogs: id 2 is the info view, built once and refilled in onPrepareDialog; id 3
        // is the progress dialog, whose showing starts the fetch.
        Dialog dialog;
        ProgressDialog progressDialog;

        switch (id) {
            case 2:
                /* Track info dialog. */
                trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
                // OK and back both clear showingTrackInfo, so a recreated activity does not show
                // the dialog again.
                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            /* Treat back key same as close. */
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case 3:
                /* Progress while getting track info. */
                progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so a later request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                            return;
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        // Runs each time a managed dialog is shown: id 2 fills the info view from the trackInfo
        // fields, and id 3 starts the lookup for pendingTrackItem.
        super.onPrepareDialog(id, dialog);

        View view;
        TextView textView;
        // Dialog 2 is only filled while showingTrackInfo is set and its view exists.
        if (id == 2) {
            if ((!showingTrackInfo) || (trackInfoView == null)) {
                return;
            }
            // Missing or empty titles show the track_has_no_title text.
            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                    trackInfoTitle : getString(R.string.track_has_no_title));
            }
            // Each section has a heading, a divider line and a text; all three show only when the
            // value is non-empty and are hidden otherwise.
            view = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            view = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            view = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            view = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            view = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the text is laid out; scrolling before
                    // layout would have nothing to scroll.
                    final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scroller != null) {
                        scroller.post(new Runnable() {
                            @Override
                            public void run() {
                                scroller.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // With no pending item, an error runnable is posted to run after the current dialog
            // work finishes.
            final AudioItem item = pendingTrackItem;
            if (item == null) {
                if (handler != null) {
                    /* Post to end of queue, rather than do it now. */
                    handler.post(new Audio543414ShowErrorRunnable(this));
                }
            } else {
                // Live streams get a metadata fetch unless their uri was already marked bad, in
                // which case the dialog opens with the empty result.
                if (item.source.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        MetadataFetchTask.StatusCallback client = new Audio543414StatusCallback(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(client);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        /* Same html again; it has no stream metadata. */
                        showTrackInfo(item, AudioResult.empty());
                    }
                } else {
                    // Other tracks use an asset reader for bundled files, and the item's uri for
                    // everything else; both report through the same callback.
                    pendingTrackItem = item;
                    TrackInfoCallback client = new Audio543414TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(client);
                        trackInfoTask = task;
                        try {
                            String fileName = item.uri;
                            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3". A null
                            // or empty folder uses the uri alone. A screen turned while its playlist
                            // still loads has none yet, and uses the default folder.
                            String pathName = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                            String filePath = ((pathName != null) && (!"".equals(pathName))) ?
                                pathName + "/" + fileName : fileName;
                            // Opening the asset descriptor can fail for a bad path; the catch
                            // clears the fetch state and posts a runnable for the item.
                            AssetFileDescriptor assetDescriptor = getAssets().openFd(filePath);
                            task.execute(assetDescriptor);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                /* Post to end of queue, rather than do it now. */
                                handler.post(new Audio543414TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        ItemInfoTask task = new ItemInfoTask(client);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
        }

        return;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is either pinned to the bar with its icon or removed; refresh is kept only for
        // expandable lists.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // A progress request made before the menu existed is applied now that refreshItem is
        // known.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        // Radio checks follow the stored preferences: SEQUENTIAL checks "off", and any other
        // shuffle mode checks "on".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedMenuItem = subMenu.findItem(menuItemId);
                if (checkedMenuItem != null) {
                    checkedMenuItem.setChecked(true);
                }
            }
        }
        // The same variable is reused for the repeat submenu; OFF and any unknown mode check
        // "off".
        shuffleItem = menu.findItem(R.id.repeat_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem checkedMenuItem = subMenu.findItem(menuItemId);
                if (checkedMenuItem != null) {
                    checkedMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // didAction decides whether the base class also handles the item; it returns true once
        // this method handled it.
        int itemId = item.getItemId();
        boolean didAction = false;

        // Scrolls the list to the current row, or shows a toast when the list has none.
        if (itemId == R.id.goto_current_track) {
            // The list scrolls to the current track. The toast is only for a list without one.
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            didAction = true;
        }
        else if (itemId == R.id.refresh) {
            // The scroll position is saved before expanding so the rebuilt list can scroll back to
            // it.
            savePlaybackPrefs();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            didAction = true;
        }
        else if (itemId == R.id.share) {
            String text = "";
            AudioItem audioItem;
            // A prepared player's now-playing text takes priority, even if it belongs to another
            // list; remote items add their uri.
            if ((audioService != null) && (audioService.isPrepared())) {
                String audioTitle = audioService.getNowPlayingText();
                if ((audioTitle != null) && (audioTitle.length() > 0) && (!audioTitle.equals(getString(R.string.no_track)))) {
                    text = getString(R.string.listening_to, audioTitle);
                }
                audioItem = audioService.getCurrentItem();
                if ((audioItem != null) && (audioItem.isRemote())) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                // Without a prepared player the list's current item is described instead.
                text = buildNowPlayingText(playlist.getCurrentItem());
            }
            // With nothing to describe, the share says the app name is being listened to.
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            didAction = true;
        }
        else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                didAction = true;
            }
        }
        else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                didAction = true;
            }
        }
        else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                didAction = true;
            }
        }
        else if (itemId == R.id.shuffle_mode_off) {
            // Shuffle changes leave didAction false, so the base class is also offered these
            // items.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(audioIntent);
            }
            didAction = true;
        }
        if (!didAction) {
            return (super.onOptionsItemSelected(item));
        }

        return true;
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        // Everything written here is read back in onCreate under the same keys.
        super.onSaveInstanceState(outState);

        // A pending item marks a fetch in progress, which forces a fresh playlist load on restore.
        if (pendingTrackItem != null) {
            /* Keep this so we know we were getting track info if activity gets killed. */
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog shows; otherwise the key is not
        // written and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

        return;
    }

    private void savePlaybackPrefs() {
        int index = -1;
        if (layoutManager != null) {
            // Example: row 7 first fully visible stores listIndex 7, and updatePlaylistView
            // scrolls back to row 7. With no fully visible row, 0 is used.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
        }
        // index stays -1 only without a layout manager, and then nothing is saved.
        if (index != -1) {
            /* Saved to activity prefs, not getSettingsPrefs. */
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // Player state and current row are stored only while a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }

        return;
    }

    @Override
    public void onClick(View view) {
        int position;
        Intent playIntent;

        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
                // Play pushes our list to the service and plays its current row, or row 0 when
                // there is no list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    position = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.miritix.dollyparton.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.miritix.dollyparton.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    playIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(playIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(audioIntent);
                }
                break;

            case R.id.prev:
                // While the service plays this list, prev and next go to it. Otherwise only our
                // current row moves and the list redraws, and with no list a toast is shown.
                if (isPlayingThisPlaylist()) {
                    playIntent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                    startService(playIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    playIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                    startService(playIntent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_repeat:
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, with a toast naming
                // each new mode.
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

                    default:
                        break;
                }
                break;

            case R.id.indicator_shuffle:
                // Shuffle toggles between the two modes, with a toast for each.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            default:
                break;
        }

        return;
    }

    private boolean isPlayingThisPlaylist() {
        // "Playing" here means the service holds a matching list, whatever its state, so a paused
        // or stopped service on this list counts.
        return ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())));
    }

    private void setAudioAsSound(int position, int soundType) {
        Intent svcIntent;
        AudioItem item;

        // Checks run in order: external storage mounted, a playlist present, a valid row, not a
        // live stream, and telephony for ringtones. Each failure shows its own toast and sets
        // nothing.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
        if (item != null) {
            if (item.source.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            }
            else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else {
                // The ringtone service receives the item, the playlist's folder and the sound
                // type; its result is broadcast to SetRingtoneReceiver.
                svcIntent = new Intent(this, SetRingtoneService.class);
                svcIntent.putExtra("com.miritix.dollyparton.SetRingtoneService.AUDIO_ITEM", item);
                svcIntent.putExtra("com.miritix.dollyparton.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                svcIntent.putExtra("com.miritix.dollyparton.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(svcIntent);
            }
        }
        else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }

        return;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other row is played through playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu (ContextMenu menu, int menuIndex) {
        AudioItem selectedItem;

        // The group id names the action and the item id carries the list row, which
        // onContextItemSelected decodes. Track info is offered only when the row has an item.
        if ((playlist != null) && (playlist.isValidIndex(menuIndex))) {
            selectedItem = playlist.getItem(menuIndex);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, menuIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; the notification, alarm and share entries
            // depend only on their enabled flags.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, menuIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, menuIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, menuIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, menuIndex, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuIndex = item.getItemId(), menuGroup;

        // An item id of -1 carries no row, so the base class handles it.
        if (menuIndex == -1) {
            return (super.onContextItemSelected(item));
        }

        Intent shareIntent;
        Intent svcIntent;
        Intent playIntent;
        Intent loadIntent;
        PendingIntent continueIntent;
        String itemTitle;
        AudioItem audioItem;
        Playlist itemPlaylist;
        int requestCode;
        boolean positionChanged;

        menuGroup = item.getGroupId();
        switch (menuGroup) {
            // Track info does not fetch here: it sets pendingTrackItem and shows dialog 3, whose
            // onPrepareDialog starts the lookup.
            case 6:
                /* Track info. */
                if (playlist != null) {
                    audioItem = playlist.getItem(menuIndex);
                    if (audioItem != null) {
                        boolean isLiveStream = audioItem.source.isLiveStream();
                        pendingTrackItem = audioItem;
                        /* The progress dialog fetches the info and then shows the result. */
                        showDialog(3);
                    }
                }
                return true;

            case 1:
                /* Set as ringtone. */
                if (ringtoneEnabled) {
                    // The write-settings grant is checked first; the storage permission step
                    // follows inside setAudioAsSoundWithPermission.
                    if (canWriteSettings()) {
                        setAudioAsSoundWithPermission(1, menuIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, menuIndex);
                    }
                }
                return true;

            case 2:
                /* Set as notification sound. */
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAudioAsSoundWithPermission(2, menuIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, menuIndex);
                    }
                }
                return true;

            case 3:
                /* Set as alarm sound. */
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAudioAsSoundWithPermission(3, menuIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, menuIndex);
                    }
                }
                return true;

            case 4:
                /* Share. */
                if (shareEnabled) {
                    shareIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(menuIndex);
                        if (audioItem != null) {
                            // buildNowPlayingText always wraps its text in the listening_to
                            // format, so the share uses that text.
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;

            case 11:
                /* Download, then play. */
                if (playlist != null) {
                    // Only downloadable, non-live items qualify. The play intent is wrapped as a
                    // PendingIntent that the cache side starts after the download.
                    audioItem = playlist.getItem(menuIndex);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.source.isLiveStream())) {
                        // Each PendingIntent gets its own request code from RequestCodes.next,
                        // because PendingIntents with the same code and equal intents would be
                        // shared.
                        requestCode = RequestCodes.next();
                        itemPlaylist = playlist;
                        itemTitle = audioItem.title;
                        playIntent = new Intent("com.miritix.dollyparton.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.miritix.dollyparton.extra.TRACK_INDEX", menuIndex);
                        playIntent.putExtra("com.miritix.dollyparton.extra.PLAYER_TYPE", 0);
                        if (itemPlaylist != null) {
                            playIntent.putExtra("com.miritix.dollyparton.extra.PLAYLIST_ID", itemPlaylist.id);
                        }
                        playIntent.putExtra("com.miritix.dollyparton.extra.PLAYLIST_MANAGER_PREFIX", Audio543414_PlaylistManager.getActionPrefix());
                        if ((itemTitle != null) && (!itemTitle.isEmpty())) {
                            playIntent.putExtra("com.miritix.dollyparton.extra.TITLE", itemTitle);
                        }
                        // A PendingIntent that reloads the saved playlist travels with the play
                        // request.
                        loadIntent = Audio543414_PlaylistManager.createLoadIntent(this, "Audio543414_playlist.json");
                        playIntent.putExtra("com.miritix.dollyparton.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        continueIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (continueIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent starts the cache service with the continuation attached.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, continueIntent);
                            }
                            else {
                                svcIntent = new Intent("com.miritix.dollyparton.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.miritix.dollyparton.extra.FROM_URI", audioItem.uri);
                                svcIntent.putExtra("com.miritix.dollyparton.extra.AUTOPLAY", true);
                                svcIntent.putExtra("com.miritix.dollyparton.extra.AUTOPLAY_INTENT", continueIntent);
                                startService(svcIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;

            case 12:
                /* Download only. */
                if (playlist != null) {
                    audioItem = playlist.getItem(menuIndex);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.source.isLiveStream())) {
                        // Download only: the same bound-or-intent choice, with autoplay off and no
                        // continuation.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        }
                        else {
                            svcIntent = new Intent("com.miritix.dollyparton.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            svcIntent.putExtra("com.miritix.dollyparton.extra.FROM_URI", audioItem.uri);
                            svcIntent.putExtra("com.miritix.dollyparton.extra.AUTOPLAY", false);
                            startService(svcIntent);
                        }
                        return true;
                    }
                }
                return true;

            case 13:
                /* Cancel download. */
                if ((playlist != null) && (cacheService != null)) {
                    // Cancelling needs a bound cache service; without one, nothing happens.
                    audioItem = playlist.getItem(menuIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;

            case 14:
            case 15:
                /* Play. */
                playTrack(menuIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                /* Pause. */
                if ((audioService != null) &&
                    (playlist != null) && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex))) {
                    // Pause and stop act only when the service holds this list and the row is its
                    // current one.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    playIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(playIntent);
                }
                return true;

            case 17:
                /* Stop. */
                if ((audioService != null) &&
                    (playlist != null) && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex))) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent audioIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(audioIntent);
                }
                return true;

            case 18:
                /* Play from the beginning: reset the stored position. */
                positionChanged = false;
                // Restarting the current row of this list also seeks to 0. For other rows only the
                // stored progress is reset, and that needs the cache service.
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(menuIndex), 0);
                        }
                        positionChanged = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(menuIndex), 0);
                        positionChanged = true;
                    }
                    if (positionChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case 19:
                /* Delete downloaded file. */
                if (playlist != null) {
                    // Deletes the downloaded file through the bound cache service, or through a
                    // DELETE intent.
                    audioItem = playlist.getItem(menuIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        }
                        else {
                            svcIntent = new Intent("com.miritix.dollyparton.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            svcIntent.putExtra("com.miritix.dollyparton.extra.FROM_URI", audioItem.uri);
                            startService(svcIntent);
                        }
                        return true;
                    }
                }
                return true;

            default:
                return (super.onContextItemSelected(item));
        }
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // 50 is the request code that requestWriteSettingsPermission uses. resultCode is not read;
        // the grant is checked again and the flow resumes with the stored pair.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                    setAudioAsSoundWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                /* Give up. User says no. */
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);

        return;
    }

    private void requestWriteSettingsPermission(int reqCode, int position) {
        // The pair is stored before the dialog, so onActivityResult can resume after the settings
        // screen.
        pendingRequestCode = reqCode;
        pendingRingtoneType = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int choice) {
                switch (choice) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK opens the system write-settings screen for this package and waits for
                        // its result under code 50.
                        Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permIntent.setData(Uri.parse("package:com.miritix.dollyparton"));
                        startActivityForResult(permIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        /* Turn off pending status. User says no. */
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel (DialogInterface dialog) {
                /* Turn off pending status. Backed out of dialog. */
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
        return;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialogBuilder;
        AlertDialog dialog;

        // One listener serves both buttons, telling them apart by the choice value; the cancel
        // listener covers backing out of the dialog.
        dialogBuilder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);
        dialog = dialogBuilder.create();
        dialog.show();
    }
}
