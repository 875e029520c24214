package com.miritix.dollyparton;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the shared Playlist on the platform MediaPlayer. The screens start it with command
 * intents and bind it to read its state. The playlist's current index and playbackState are
 * updated before each local broadcast, so the screens can draw their rows from the playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlaybackState
    {
        Preparing, Playing, Paused, Stopped
    }

    private static final String EXTRA_TRACK_INDEX = "com.miritix.dollyparton.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.miritix.dollyparton.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.miritix.dollyparton.extra.PLAYLIST_LOAD_INTENT";

    // The running service, for the static hooks the playlist managers call.
    private static AudioService sInstance;

    // Offset in ms at which the next PLAY starts its track.
    public int startPosition;

    // Whether a bind alone may resume playback; the screens always turn it off.
    private boolean autoResume;

    private Playlist playlist;

    // The item loaded in the player; null while stopped.
    private AudioItem currentItem;

    private MediaPlayer player;

    // Whether the player has finished preparing; a PAUSE may come before it has.
    private boolean prepared;

    private PlaybackState state = PlaybackState.Stopped;

    // A PLAY for a playlist the service does not have waits here until onPlaylistLoaded.
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Called by the playlist managers on their worker threads after a saved playlist was read.
     * Plays the track a waiting PLAY asked for once its playlist arrives.
     */
    public static void onPlaylistLoaded(final Playlist loaded)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override // Runnable
            public void run()
            {
                final AudioService service = sInstance;
                if (service != null && loaded != null && loaded.id != null
                    && loaded.id.equals(service.pendingPlaylistId))
                {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * Called by the playlist managers on their worker threads with the playlist an expansion built.
     * A service that holds the playlist it was expanded from (the same id) takes the expanded one,
     * its current track looked up there first by item and then by uri, as a screen does when it is
     * there to hear of it.
     */
    public static void onPlaylistExpanded(final Playlist expanded)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override // Runnable
            public void run()
            {
                final AudioService service = sInstance;
                if (service != null && expanded != null && expanded.matches(service.playlist))
                {
                    final AudioItem current = service.playlist.getCurrentItem();
                    if (current != null)
                    {
                        final int index = expanded.indexOf(current);
                        expanded.setCurrentIndex(index != -1 ? index : expanded.indexOfUri(current.uri));
                    }
                    service.setPlaylist(expanded);
                }
            }
        });
    }

    public String getPlayAction()
    {
        return "com.miritix.dollyparton.audio.action.PLAY";
    }

    public String getPauseAction()
    {
        return "com.miritix.dollyparton.audio.action.PAUSE";
    }

    public String getStopAction()
    {
        return "com.miritix.dollyparton.audio.action.STOP";
    }

    public String getNextAction()
    {
        return "com.miritix.dollyparton.audio.action.NEXT";
    }

    public String getPrevAction()
    {
        return "com.miritix.dollyparton.audio.action.PREVIOUS";
    }

    @Override // Service
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        sInstance = this;
    }

    @Override // Service
    public void onDestroy()
    {
        releasePlayer();
        sInstance = null;
        super.onDestroy();
    }

    @Override // Service
    public IBinder onBind(final Intent intent)
    {
        return new ServiceBinder< AudioService >(this);
    }

    @Override // Service
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        final String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action))
        {
            final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
            {
                // Download-then-play after the screen is gone: have the manager load the
                // playlist; onPlaylistLoaded plays the track.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                try
                {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException ex)
                {
                }
            }
            else if (state == PlaybackState.Paused && playlist != null
                && (index == -1 || playlist.isCurrentIndex(index)))
            {
                if (prepared)
                {
                    player.start();
                }
                // Still preparing: onPrepared starts it.
                setState(prepared ? PlaybackState.Playing : PlaybackState.Preparing);
            }
            else if (playlist != null)
            {
                play(index != -1 ? index
                    : playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex()
                    : playlist.next(Playlist.AdvanceReason.MANUAL));
            }
        }
        else if (getPauseAction().equals(action))
        {
            if (state == PlaybackState.Playing)
            {
                player.pause();
                setState(PlaybackState.Paused);
            }
            else if (state == PlaybackState.Preparing)
            {
                // onPrepared keeps it paused.
                setState(PlaybackState.Paused);
            }
        }
        else if (getStopAction().equals(action))
        {
            stop();
        }
        else if (getNextAction().equals(action))
        {
            if (playlist != null)
            {
                play(playlist.next(Playlist.AdvanceReason.MANUAL));
            }
        }
        else if (getPrevAction().equals(action))
        {
            if (playlist != null)
            {
                play(playlist.previous());
            }
        }
        // START only binds; it never arrives here.
        return START_NOT_STICKY;
    }

    // Loads item index of the playlist and prepares it; an index out of range stops.
    private void play(final int index)
    {
        releasePlayer();
        if (playlist == null || !playlist.isValidIndex(index))
        {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        broadcast(newBroadcast("com.miritix.dollyparton.broadcast.TRACK_CHANGED"));
        final Intent textIntent = newBroadcast("com.miritix.dollyparton.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.miritix.dollyparton.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(textIntent);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            if (currentItem.isAsset())
            {
                final AssetFileDescriptor afd = getAssets().openFd(playlist.folder.isEmpty()
                    ? currentItem.uri : playlist.folder + "/" + currentItem.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            else
            {
                player.setDataSource(currentItem.uri);
            }
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        }
        catch (IOException ex)
        {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void stop()
    {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
            prepared = false;
        }
    }

    @Override // MediaPlayer.OnPreparedListener
    public void onPrepared(final MediaPlayer mp)
    {
        prepared = true;
        if (startPosition > 0)
        {
            mp.seekTo(startPosition);
        }
        if (state == PlaybackState.Paused)
        {
            return;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override // MediaPlayer.OnCompletionListener
    public void onCompletion(final MediaPlayer mp)
    {
        play(playlist.next(Playlist.AdvanceReason.COMPLETED));
    }

    @Override // MediaPlayer.OnErrorListener
    public boolean onError(final MediaPlayer mp, final int what, final int extra)
    {
        final String title = currentItem.title;
        // Stopped first: the screens blank the title on Stopped and keep an error message.
        stop();
        final Intent intent = newBroadcast("com.miritix.dollyparton.broadcast.ERROR");
        intent.putExtra("com.miritix.dollyparton.extra.ERROR_MESSAGE", getString(R.string.playback_error, title));
        broadcast(intent);
        return true;
    }

    private void setState(final PlaybackState newState)
    {
        state = newState;
        if (playlist != null)
        {
            playlist.playbackState = newState;
        }
        final Intent intent = newBroadcast("com.miritix.dollyparton.broadcast.STATE_CHANGED");
        intent.putExtra("com.miritix.dollyparton.extra.STATE", newState.name());
        intent.putExtra("com.miritix.dollyparton.extra.PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private Intent newBroadcast(final String action)
    {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcast(final Intent intent)
    {
        localBroadcastManager.sendBroadcast(intent);
    }

    public PlaybackState getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    // A track is loaded: duration and position mean something.
    public boolean isPrepared()
    {
        return prepared && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    // The current item plays from the network.
    public boolean isStreaming()
    {
        return currentItem != null && currentItem.isRemote();
    }

    public int getDuration()
    {
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getCurrentPosition()
    {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(final int ms)
    {
        if (isPrepared())
        {
            player.seekTo(ms);
            final Intent intent = newBroadcast("com.miritix.dollyparton.broadcast.POSITION_CHANGED");
            intent.putExtra("com.miritix.dollyparton.extra.SEEK_POSITION", ms);
            broadcast(intent);
        }
    }

    public String getNowPlayingText()
    {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(final Playlist playlist)
    {
        this.playlist = playlist;
    }

    public void setAutoResume(final boolean autoResume)
    {
        this.autoResume = autoResume;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    // The service's repeat mode is its playlist's, which next() follows.
    public void setRepeatMode(final Playlist.RepeatMode mode)
    {
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
