/*
 * Drives AudioService under Robolectric the way the screens do. setUp builds the service, takes it
 * out of the binder that onBind returns, gives it a three-track playlist and records every local
 * broadcast it sends. Each test then sends command intents through the service controller and
 * checks the playback state, the current index and the recorded broadcasts. Main-looper work runs
 * after each command, and virtual time is advanced where a track must end or a delayed prepare
 * must finish.
 */
package com.miritix.dollyparton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService driven as the screens drive it: command intents plus the bound service. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  /**
   * Prefix of the app's action and extra names, which the test builds by hand.
   */
  private static final String P = "com.miritix.dollyparton.";
  /**
   * Address of the third track; two tests register shadow media info for it to set how its
   * preparation goes.
   */
  private static final String REMOTE = "http://localhost:8765/remote.mp3";

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Each received broadcast in arrival order, as its action suffix plus, when present, ':' and a
   * state, now-playing text, error message or seek position, for example STATE_CHANGED:Playing or
   * POSITION_CHANGED:400.
   */
  private final List<String> broadcasts = new ArrayList<>();
  private ServiceController<AudioService> controller;
  private AudioService service;
  private Playlist playlist;

  @Before
  public void setUp() {
    TestMedia.install();
    IntentFilter filter = new IntentFilter();
    for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
      filter.addAction(P + "broadcast." + action);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        // The first of the state, now-playing text and error message extras that is set wins; the
        // seek position is used only when none of them is.
        String extra = intent.getStringExtra(P + "extra.STATE");
        for (String key : new String[] {"NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
          extra = extra != null ? extra : intent.getStringExtra(P + "extra." + key);
        }
        // -1 stands for no seek position, so a broadcast with none of these extras is recorded as
        // its bare action, such as TRACK_CHANGED.
        int seek = intent.getIntExtra(P + "extra.SEEK_POSITION", -1);
        broadcasts.add(intent.getAction().substring((P + "broadcast.").length())
            + (extra != null ? ":" + extra : seek != -1 ? ":" + seek : ""));
      }
    }, filter);
    // Only created here, not started; commands reach it later through send.
    controller = Robolectric.buildService(AudioService.class).create();
    // onBind returns a ServiceBinder, whose weak reference yields the same instance the commands
    // reach.
    @SuppressWarnings("unchecked")
    ServiceBinder<AudioService> binder = (ServiceBinder<AudioService>) controller.get().onBind(new Intent(P + "audio.action.START"));
    service = binder.serviceRef.get();
    // Tracks 0 and 1 are assets and track 2 is the remote address, so the track index picks the
    // kind of data source.
    playlist = new Playlist(Arrays.asList(new AudioItem("tone_low.wav", "Low tone", null, AudioItem.Source.ASSET),
        new AudioItem("tone_high.wav", "High tone", null, AudioItem.Source.ASSET),
        new AudioItem(REMOTE, "Remote", null, AudioItem.Source.REMOTE)));
    // The id that the playlist-load test names in its play command.
    playlist.id = "test";
    service.setPlaylist(playlist);
  }

  /**
   * An explicit intent for AudioService; an index of -1 leaves out the track-index extra, as the
   * pause, stop, next and previous commands do.
   */
  private Intent command(String action, int index) {
    Intent intent = new Intent(action, null, app, AudioService.class);
    return index == -1 ? intent : intent.putExtra(P + "extra.TRACK_INDEX", index);
  }

  private void send(Intent intent) {
    // Start flags 0 and start id 1 for every command; the idle then runs what the service posted
    // to the main thread, so the state and broadcasts are settled before any assert.
    controller.withIntent(intent).startCommand(0, 1);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void assertPlaying(int index) {
    assertEquals(AudioService.PlaybackState.Playing, service.getState());
    assertEquals(index, playlist.getCurrentIndex());
  }

  @Test
  public void playIndexPreparesThenPlaysAndNamesTheTrack() {
    // The track change and its name come before Preparing, and Playing follows once the asset is
    // prepared.
    send(command(service.getPlayAction(), 1));
    assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:High tone", "STATE_CHANGED:Preparing",
        "STATE_CHANGED:Playing"), broadcasts);
    assertPlaying(1);
    assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
    assertEquals("High tone", service.getNowPlayingText());
    assertEquals(TestMedia.DURATION, service.getDuration());
  }

  @Test
  public void pauseThenPlayResumesAndStopStops() {
    send(command(service.getPlayAction(), 0));
    send(command(service.getPauseAction(), -1));
    assertEquals(AudioService.PlaybackState.Paused, playlist.playbackState);
    ShadowMediaPlayer player = TestMedia.lastPlayer;
    // Play with the current index after a pause resumes: the same shadow player stays in use
    // rather than a new one.
    send(command(service.getPlayAction(), playlist.getCurrentIndex()));
    assertPlaying(0);
    assertSame(player, TestMedia.lastPlayer);
    send(command(service.getStopAction(), -1));
    assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
    assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
  }

  @Test
  public void pauseWhilePreparingStaysPausedUntilPlay() {
    // TestMedia.DURATION long with a 500 ms preparation delay, so the remote track is still
    // preparing when the pause arrives.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(TestMedia.DURATION, 500));
    send(command(service.getPlayAction(), 2));
    send(command(service.getPauseAction(), -1));
    // After the delay the player is prepared, yet the service keeps the pause instead of starting.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertEquals(ShadowMediaPlayer.State.PREPARED, TestMedia.lastPlayer.getState());
    assertEquals(AudioService.PlaybackState.Paused, service.getState());
    assertEquals("STATE_CHANGED:Paused", broadcasts.get(broadcasts.size() - 1));
    send(command(service.getPlayAction(), 2));
    assertPlaying(2);
    assertEquals(ShadowMediaPlayer.State.STARTED, TestMedia.lastPlayer.getState());
  }

  @Test
  public void nextAndPreviousFollowRepeatAndShuffle() {
    // Repeat off: previous from the first track stops.
    send(command(service.getPlayAction(), 0));
    send(command(service.getPrevAction(), -1));
    assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    // Repeat one repeats a track that ends; next and previous still move on.
    playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    send(command(service.getPlayAction(), 1));
    // Next from track 1 goes to track 2 although repeat one is set.
    send(command(service.getNextAction(), -1));
    assertPlaying(2);
    send(command(service.getPrevAction(), -1));
    assertPlaying(1);
    // Repeat all wraps around: next from the last track goes to 0, and previous from 0 goes to the
    // last track.
    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    send(command(service.getPlayAction(), 2));
    send(command(service.getNextAction(), -1));
    assertPlaying(0);
    send(command(service.getPrevAction(), -1));
    assertPlaying(2);
    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    // A shuffle may keep the tracks' round order, where previous goes back as it does in order: shuffle again.
    List<Integer> visited = new ArrayList<>();
    // Up to 20 shuffles, with three next commands each; starting from track 2, an in-order round
    // visits 0, 1, 2, so a second visit of 1 means shuffle again.
    for (int tries = 0; tries < 20 && (visited.isEmpty() || visited.get(1) == 1); tries++) {
      playlist.shuffle();
      visited.clear();
      for (int i = 0; i < 3; i++) {
        send(command(service.getNextAction(), -1));
        visited.add(playlist.getCurrentIndex());
      }
    }
    // The three nexts cover all three tracks once each.
    assertEquals(3, new HashSet<>(visited).size());
    // Previous goes back through the shuffled order.
    send(command(service.getPrevAction(), -1));
    // After three nexts the current track is visited.get(2), so previous lands on visited.get(1).
    assertPlaying(visited.get(1));
  }

  @Test
  public void trackEndAdvancesAndLastTrackWithRepeatOffStops() {
    send(command(service.getPlayAction(), 1));
    // Advancing the clock by one track length ends track 1 and moves on to track 2; the next
    // length ends the last track.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TestMedia.DURATION));
    assertPlaying(2);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TestMedia.DURATION));
    assertEquals(AudioService.PlaybackState.Stopped, service.getState());
  }

  @Test
  public void seekToMovesThePosition() {
    send(command(service.getPlayAction(), 0));
    service.seekTo(400);
    shadowOf(Looper.getMainLooper()).idle();
    // The idle lets the POSITION_CHANGED broadcast arrive before the check.
    assertEquals(400, service.getCurrentPosition());
    assertEquals("POSITION_CHANGED:400", broadcasts.get(broadcasts.size() - 1));
  }

  @Test
  public void failedPrepareSendsErrorAndStops() {
    // A preparation delay of -1 keeps the shadow prepare from completing, so the service waits in
    // Preparing until the test reports an error.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(0, -1));
    send(command(service.getPlayAction(), 2));
    assertEquals(AudioService.PlaybackState.Preparing, service.getState());
    TestMedia.lastPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
    // The error message names the failed track by its title.
    assertEquals("ERROR:" + app.getString(R.string.playback_error, "Remote"), broadcasts.get(broadcasts.size() - 1));
  }

  @Test
  public void playForAnotherPlaylistLoadsItThenPlays() {
    // With no playlist set, the play command has to ask for one.
    service.setPlaylist(null);
    Intent load = Audio543405_PlaylistManager.createLoadIntent(app, "Audio543405_playlist.json");
    // The play command names the playlist by id and carries a PendingIntent that starts its
    // loader; RequestCodes.next gives that PendingIntent its own request code.
    send(command(service.getPlayAction(), 1).putExtra(P + "extra.PLAYLIST_ID", "test")
        .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, RequestCodes.next(), load, 0)));
    // The service fires the load intent instead of playing at once.
    assertEquals(load.getComponent(), shadowOf(app).getNextStartedService().getComponent());
    // Hands the loaded playlist to the service; after the idle it is the service's playlist and
    // track 1 plays.
    AudioService.onPlaylistLoaded(playlist);
    shadowOf(Looper.getMainLooper()).idle();
    assertSame(playlist, service.getPlaylist());
    assertPlaying(1);
  }
}
