/*
 * Tests the Audio543410 screen under Robolectric, one test per job of the screen opened from its
 * dashboard card. setUp builds a fresh ScreenTestSupport host and takes the AudioService from it
 * once, so every screen a test opens is checked against that one service reference. The helpers
 * take the screen as a parameter instead of keeping it in a field. That lets a single test compare
 * the screen it opened first with one opened later or recreated. Beyond the screen's jobs, the
 * tests start the playlist manager service directly, and they check the auto-play extra with an
 * index outside the list and while a playlist is still loading.
 */
package com.miritix.dollyparton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio543410 opened from its dashboard card, one test per job of the screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio543410Test {
  /**
   * Titles in playlist order; assertPlaying uses the index into this array as the playlist index.
   */
  private static final String[] TITLES = {"Low Tone", "High Tone", "Chime", "Live Tone"};
  private ScreenTestSupport host;
  /**
   * Fetched in setUp before any screen opens and reused for every screen a test opens.
   */
  private AudioService service;

  @Before
  public void setUp() {
    // A new host for each test, created before the service lookup that depends on it.
    host = new ScreenTestSupport(60000);
    service = host.service(AudioService.class);
  }

  @After
  public void tearDown() {
    host.finish();
  }

  private Audio543410 open() {
    // Opens with the host's default intent and returns the created activity.
    return host.open(Audio543410.class).get();
  }

  private static RecyclerView list(Audio543410 screen) {
    return screen.findViewById(R.id.recycler);
  }

  /** The row's view, scrolled into sight. */
  private View row(Audio543410 screen, int position) {
    return host.row(list(screen), position);
  }

  private static String text(View parent, int id) {
    return ((TextView) parent.findViewById(id)).getText().toString();
  }

  /**
   * Searches the window's decor view, so views outside the content layout are found too.
   */
  private static String text(Audio543410 screen, int id) {
    return text(screen.getWindow().getDecorView(), id);
  }

  /**
   * Settles after the click so the service state and the views have caught up.
   */
  private void click(Audio543410 screen, int id) {
    screen.findViewById(id).performClick();
    host.settle();
  }

  private void contextMenu(Audio543410 screen, int row, int title) {
    host.chooseFromContextMenu(row(screen, row), title);
  }

  /** Track info for row: the info dialog once it shows. */
  private Dialog trackInfo(Audio543410 screen, int row) throws InterruptedException {
    // Waiting on showingTrackInfo covers the asynchronous lookup; the returned dialog is the info
    // one.
    host.chooseTrackInfo(screen, row(screen, row));
    host.settleUntil(() -> screen.showingTrackInfo);
    return ShadowDialog.getLatestDialog();
  }

  private String sent(Audio543410 screen) {
    // Each call consumes one started activity, so calls must match the order of the shares.
    return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
  }

  /**
   * All three must agree: the service is playing, the playlist index is the expected one, and the
   * title view shows that index's title.
   */
  private void assertPlaying(Audio543410 screen, int index) {
    assertEquals(AudioService.PlaybackState.Playing, service.getState());
    assertEquals(index, service.getPlaylist().getCurrentIndex());
    assertEquals(TITLES[index], text(screen, R.id.track_title));
  }

  @Test
  public void cardOpensTheScreenWithTitleAndTracks() {
    Audio543410 screen = open();
    // The title is read from the screen's toolbar field.
    assertEquals("Audio Four", screen.toolbar.getTitle().toString());
    for (int i = 0; i < TITLES.length; i++) {
      assertEquals(TITLES[i], text(row(screen, i), R.id.row_title));
    }
  }

  @Test
  public void tappingATrackPlaysItWithWorkingControls() {
    Audio543410 screen = open();
    row(screen, 1).performClick();
    host.settle();
    assertPlaying(screen, 1);
    // A fresh track starts at "0:00", with the total taken from the player.
    assertEquals("0:00", text(screen, R.id.time_current));
    assertEquals("1:00", text(screen, R.id.time_total));
    click(screen, R.id.pause);
    assertEquals(AudioService.PlaybackState.Paused, service.getState());
    View elapsed = screen.findViewById(R.id.time_current);
    List<Integer> shown = new ArrayList<>();
    // Two half-second steps catch the blink while paused: first hidden, then shown again.
    for (int i = 0; i < 2; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
      shown.add(elapsed.getVisibility());
    }
    assertEquals(List.of(View.INVISIBLE, View.VISIBLE), shown);
    click(screen, R.id.play);
    assertPlaying(screen, 1);
    click(screen, R.id.next);
    assertPlaying(screen, 2);
    click(screen, R.id.prev);
    assertPlaying(screen, 1);
    SeekBar bar = screen.findViewById(R.id.seekbar);
    // A user seek to 30000 ms must move the service and show "0:30".
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
    host.settle();
    assertEquals(30000, service.getCurrentPosition());
    assertEquals("0:30", text(screen, R.id.time_current));
  }

  @Test
  public void shuffleAndRepeatFromTheMenuChangeThePlayOrderAndAreKept() {
    Audio543410 screen = open();
    // Both modes are chosen before any track plays, so they apply from the first tap.
    host.chooseFromMenu(screen, R.id.shuffle_mode_on);
    host.chooseFromMenu(screen, R.id.repeat_mode_all);
    row(screen, 1).performClick();
    host.settle();
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
    Set<Integer> played = new HashSet<>();
    // Four nexts from index 1, with repeat-all, visit every index once and end on 1 again.
    for (int i = 0; i < 4; i++) {
      click(screen, R.id.next);
      played.add(service.getPlaylist().getCurrentIndex());
    }
    // Every track once, and round again to the first.
    assertEquals(Set.of(0, 1, 2, 3), played);
    assertEquals(1, service.getPlaylist().getCurrentIndex());
    host.chooseFromMenu(screen, R.id.repeat_mode_single);
    assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(screen, R.id.indicator_repeat));
    // The track ends and starts again.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    host.settle();
    assertPlaying(screen, 1);
    host.chooseFromMenu(screen, R.id.stop);

    // A second screen, opened after stop, must restore both checked menu items and both indicator
    // icons.
    Audio543410 again = open();
    assertTrue(again.toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(again.toolbar.getMenu().findItem(R.id.repeat_mode_single).isChecked());
    assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(again, R.id.indicator_repeat));
    assertEquals(R.drawable.ic_shuffle_black_24dp, icon(again, R.id.indicator_shuffle));
  }

  private static int icon(Audio543410 screen, int id) {
    // Returns the resource id the indicator's drawable was created from, so icons can be compared
    // by id.
    return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
  }

  @Test
  public void goToCurrentTrackScrollsToItAndStopStops() {
    Audio543410 screen = open();
    // With nothing played yet, going to the current track only shows the no_current_track toast.
    host.chooseFromMenu(screen, R.id.goto_current_track);
    assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    row(screen, 3).performClick();
    host.settle();
    LinearLayoutManager rows = (LinearLayoutManager) list(screen).getLayoutManager();
    list(screen).scrollToPosition(0);
    host.settle();
    // Only fully visible rows count here, so row 3 must be both off the screen first and fully
    // shown afterwards.
    assertTrue(rows.findLastCompletelyVisibleItemPosition() < 3);
    host.chooseFromMenu(screen, R.id.goto_current_track);
    assertEquals(3, rows.findLastCompletelyVisibleItemPosition());
    host.chooseFromMenu(screen, R.id.stop);
    // Stopping moves the service to Stopped and brings back the play button.
    assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
  }

  @Test
  public void shareSendsTheLinkOrTheListeningToText() {
    Audio543410 screen = open();
    host.chooseFromMenu(screen, R.id.share);
    // With no current track the share names only the app.
    assertEquals("Listening to " + screen.getString(R.string.app_name), sent(screen));
    row(screen, 2).performClick();
    host.settle();
    host.chooseFromMenu(screen, R.id.share);
    // Once Chime plays, the share carries its title and link; the context share of the asset row 0
    // carries the title only.
    assertEquals("Listening to Chime http://localhost:8765/files/chime.wav", sent(screen));
    contextMenu(screen, 0, R.string.audio_context_menu_share);
    assertEquals("Listening to Low Tone", sent(screen));
  }

  @Test
  public void setAsRingtoneAsksForPermissionsAndRefusesALiveStream() {
    host.storageMountedWithoutWriteSettings();
    Audio543410 screen = open();
    contextMenu(screen, 0, R.string.audio_context_menu_ringtone);
    // Leave to the system's write-settings screen, which grants it.
    host.pressOk(ShadowDialog.getLatestDialog());
    // Here the settings screen is read as a plain started activity before its result is fed back.
    Intent settings = shadowOf(screen).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    host.allowWriteSettings();
    shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
    // Then the storage permission.
    ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
    assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE), List.of(request.requestedPermissions));
    // Granting with the request's own code finishes the flow and sets the ringtone.
    host.grantExternalStorage(screen, request.requestCode);
    assertEquals(screen.getString(R.string.ringtone_set, "Low Tone"), ShadowToast.getTextOfLatestToast());
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    contextMenu(screen, 3, R.string.audio_context_menu_alarm_sound);
    // Row 3 is a live stream, so the alarm request is refused with a toast naming "alarm sound".
    assertEquals(screen.getString(R.string.unable_to_set_live_stream, "alarm sound"), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void trackInfoShowsAnAssetARemoteFileAndALiveStream() throws Exception {
    String chime = "http://localhost:8765/files/chime.wav";
    // The artist registered for the remote track's data source must show in the remote track's
    // info.
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(chime), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
    Audio543410 screen = open();
    Dialog info = trackInfo(screen, 0);
    // The text views are searched inside the dialog's scroll view.
    assertEquals("Low Tone", text(info.findViewById(R.id.scrollview), R.id.title_text));
    assertEquals("A short low tone.", text(info.findViewById(R.id.scrollview), R.id.description_text));
    // An asset without artist metadata hides the artist line.
    assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    host.pressOk(info);
    info = trackInfo(screen, 2);
    assertEquals("Test Artist", text(info.findViewById(R.id.scrollview), R.id.artist_text));
    host.pressOk(info);
    info = trackInfo(screen, 3);
    assertEquals("Live Tone\n\nLive Tone", text(info.findViewById(R.id.scrollview), R.id.title_text));
    // The live stream's status text opens with the localized online string.
    assertTrue(text(info.findViewById(R.id.scrollview), R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
  }

  @Test
  public void cancellingStopsTheLookupAndAFailedStatusPageIsNotAskedAgain() throws Exception {
    // The status page is made to fail and to hold its answer before the screen opens.
    ScreenTestSupport.FailingStatusPage status = host.failingStatusPage();
    Audio543410 screen = open();
    AudioItem live = (AudioItem) ((TrackListAdapter) list(screen).getAdapter()).getItem(3);
    host.chooseTrackInfo(screen, row(screen, 3));
    // Right after choosing info, the latest dialog is the progress one that cancelling closes.
    Dialog progress = ShadowDialog.getLatestDialog();
    InfoLoadTask<?> lookup = screen.trackInfoTask;
    // Waiting for one request puts the cancel in the middle of the lookup.
    host.settleUntil(() -> status.requests.get() == 1);
    progress.cancel();
    status.release.countDown();
    // Waits until the task has finished in the background before the screen's state is checked.
    host.settleUntil(() -> lookup.getStatus() == AsyncTask.Status.FINISHED);
    assertFalse(progress.isShowing());
    assertFalse(screen.showingTrackInfo);
    // The cancelled lookup recorded nothing, so no stream is marked yet.
    assertNull(screen.lastBadHtml);
    // The 404 marks the stream: title only, and the next time no request.
    Dialog info = trackInfo(screen, 3);
    // The second lookup gets the failure and records the stream's uri, hiding the status line.
    assertEquals(live.uri, screen.lastBadHtml);
    assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    host.pressOk(info);
    info = trackInfo(screen, 3);
    assertEquals("Live Tone", text(info.findViewById(R.id.scrollview), R.id.title_text));
    // The third lookup shows the title without asking, so only two requests were made.
    assertEquals(2, status.requests.get());
  }

  @Test
  public void itsManagerLoadsExpandsAndSavesThePlaylist() {
    Audio543410 screen = open();
    // No saved file yet: the screen has the manager expand its playlist, which it then saves.
    host.app.startService(Audio543410_PlaylistManager.createLoadIntent(host.app, Audio543410.PLAYLIST_FILE));
    host.settle();
    // After the expand the manager's stored status reads SAVED, and the service holds the very
    // playlist the manager built.
    assertEquals(PlaylistStatus.SAVED, Audio543410_PlaylistManager.readStatus(host.app));
    Playlist expanded = Audio543410_PlaylistManager.getCurrentPlaylist();
    assertSame(expanded, service.getPlaylist());
    // The saved file loads; the screen takes it and saves it again.
    host.app.startService(Audio543410_PlaylistManager.createLoadIntent(host.app, Audio543410.PLAYLIST_FILE));
    host.settle();
    Playlist loaded = Audio543410_PlaylistManager.getCurrentPlaylist();
    // Loading the saved file yields a new playlist object, which the service then takes.
    assertNotSame(expanded, loaded);
    assertSame(loaded, service.getPlaylist());
    assertEquals(PlaylistStatus.SAVED, Audio543410_PlaylistManager.readStatus(host.app));
    // The loaded list keeps all four tracks in order, with Chime still at row 2.
    assertEquals(4, loaded.size());
    assertEquals("Chime", text(row(screen, 2), R.id.row_title));
  }

  @Test
  public void turningTheDeviceKeepsPlaylistTrackAndInfoDialog() throws Exception {
    ActivityController<Audio543410> controller = host.open(Audio543410.class);
    Audio543410 screen = controller.get();
    row(screen, 1).performClick();
    host.settle();
    // The info texts are captured before the turn, for comparison afterwards.
    List<String> info = ScreenTestSupport.infoTexts(trackInfo(screen, 0));
    assertEquals("Low Tone", info.get(0));
    controller.recreate();
    host.settle();
    Audio543410 turned = controller.get();
    // recreate must yield a new activity instance, which is then checked for the same track and
    // dialog.
    assertNotSame(screen, turned);
    assertPlaying(turned, 1);
    // The playing row is marked activated on the turned screen.
    assertTrue(row(turned, 1).isActivated());
    assertTrue(turned.showingTrackInfo);
    assertEquals(info, host.infoTextsShownAgain(turned));
  }

  @Test
  public void autoPlayTrackExtraPlaysThatTrack() {
    // A track outside the list plays nothing and leaves no current track to share.
    Audio543410 screen = host.open(Audio543410.class, host.cardIntent(Audio543410.class).putExtra("AutoPlayTrack", 77)).get();
    // Index 77 is outside the four tracks, so nothing plays and the title shows no_track.
    assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
    host.chooseFromMenu(screen, R.id.share);
    assertEquals("Listening to " + screen.getString(R.string.app_name), sent(screen));
    Intent intent = host.cardIntent(Audio543410.class).putExtra("AutoPlayTrack", 2);
    // An index inside the list plays that track as soon as the screen opens.
    assertPlaying(host.open(Audio543410.class, intent).get(), 2);
  }

  @Test
  public void autoPlayTrackWaitsForAPlaylistStillLoading() {
    // The manager is still busy when the screen opens, so the list comes with its broadcast.
    host.app.getSharedPreferences("com.miritix.dollyparton.Audio543410.PlaylistManager", Context.MODE_PRIVATE)
        .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
    Intent intent = host.cardIntent(Audio543410.class).putExtra("AutoPlayTrack", 1);
    Audio543410 screen = host.open(Audio543410.class, intent).get();
    // No adapter is set until the playlist arrives.
    assertNull(list(screen).getAdapter());
    // Running the load lets its broadcast deliver the list, and the pending auto-play then starts
    // index 1.
    host.app.startService(Audio543410_PlaylistManager.createLoadIntent(host.app, Audio543410.PLAYLIST_FILE));
    host.settle();
    assertPlaying(screen, 1);
  }
}
