/*
 * Checks the Audio543398 playlist screen the way its dashboard card opens it, with one test per
 * job. Screens are opened through open(Intent), which records their controllers so finish can take
 * each one down before ScreenTestSupport is released. Helpers tap rows, click views, pick options
 * and context menu entries, and open the track-info dialog. Each helper settles afterwards so
 * queued work runs. Assertions read the screen's views, the AudioService fetched once per test
 * instance, toasts, started intents and the playlist manager's saved state.
 */
package com.miritix.dollyparton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio543398 playlist screen, opened from its dashboard card: one test per job. */
@RunWith(RobolectricTestRunner.class)
public class Audio543398Test {
  /**
   * Both the support and the service are looked up when the test instance is built, before any
   * screen opens.
   */
  private final ScreenTestSupport support = new ScreenTestSupport(65000);
  private final AudioService service = support.service(AudioService.class);

  /**
   * Only controllers opened through open(Intent) land here, so only those are destroyed in finish.
   */
  private final List<ActivityController<Audio543398>> screens = new ArrayList<>();

  @After
  public void finish() {
    // Stopped screens drop their receivers, which would otherwise hear the next test's player.
    screens.forEach(screen -> screen.pause().stop().destroy());
    // Runs after the screens are gone, so no receiver outlives the support.
    support.finish();
  }

  private ActivityController<Audio543398> open(Intent intent) {
    ActivityController<Audio543398> screen = support.open(Audio543398.class, intent);
    screens.add(screen);
    return screen;
  }

  private Audio543398 open() {
    return open(support.cardIntent(Audio543398.class)).get();
  }

  private static String text(View parent, int id) {
    return ((TextView) parent.findViewById(id)).getText().toString();
  }

  private static View view(Audio543398 screen) {
    return screen.getWindow().getDecorView();
  }

  private View row(Audio543398 screen, int position) {
    // Rows are found in the list with id recycler.
    return support.row(screen.findViewById(R.id.recycler), position);
  }

  private void tap(Audio543398 screen, int position) {
    row(screen, position).performClick();
    support.settle();
  }

  private void click(Audio543398 screen, int id) {
    screen.findViewById(id).performClick();
    support.settle();
  }

  private void menu(Audio543398 screen, int id) {
    // Goes through the activity's options menu and then settles, as the other helpers do.
    shadowOf(screen).clickMenuItem(id);
    support.settle();
  }

  /** Long-presses the row and picks the entry titled entry from its context menu. */
  private void contextMenu(Audio543398 screen, int position, int entry) {
    // entry is the string resource id of the menu title.
    support.chooseFromContextMenu(row(screen, position), entry);
  }

  /** The shown track-info dialog once its lookup is done. */
  private Dialog trackInfo(Audio543398 screen, int position) throws InterruptedException {
    support.chooseTrackInfo(screen, row(screen, position));
    support.settleUntil(() -> screen.showingTrackInfo);
    return ShadowDialog.getLatestDialog();
  }

  /** Closes the info dialog. */
  private void close(Dialog info) {
    // Cancels rather than pressing OK, so the next lookup starts from a closed dialog.
    info.cancel();
    support.settle();
  }

  @Test
  public void cardOpensTheScreenListingItsTracks() {
    Audio543398 screen = open();
    assertEquals("Audio Two", screen.getTitle().toString());
    assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    assertEquals("Chime", text(row(screen, 2), R.id.row_title));
    // Before any tap, the player shows the no_track string as its title.
    assertEquals(screen.getString(R.string.no_track), text(view(screen), R.id.track_title));
    // Its list names no playlist to expand, so there is nothing to refresh.
    assertNull(screen.toolbar.getMenu().findItem(R.id.refresh));
  }

  @Test
  public void tappedTrackPlaysWithItsControls() {
    Audio543398 screen = open();
    tap(screen, 0);
    assertTrue(service.isPlaying());
    assertEquals("Low Tone", text(view(screen), R.id.track_title));
    assertEquals("1:05", text(view(screen), R.id.time_total));
    // Two seconds of looper time advance the elapsed time to 0:02.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals("0:02", text(view(screen), R.id.time_current));

    click(screen, R.id.pause);
    assertTrue(service.isPaused());
    View elapsed = screen.findViewById(R.id.time_current);
    // The visibility is read before and after 500 ms, so the blink is proven without assuming
    // which phase it starts in.
    int shown = elapsed.getVisibility();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertTrue(shown != elapsed.getVisibility());
    click(screen, R.id.play);
    assertTrue(service.isPlaying());
    // Playing again ends the blink with the elapsed time visible.
    assertEquals(View.VISIBLE, elapsed.getVisibility());

    click(screen, R.id.next);
    assertEquals("High Tone", text(view(screen), R.id.track_title));
    click(screen, R.id.prev);
    assertEquals("Low Tone", text(view(screen), R.id.track_title));
    SeekBar seekBar = screen.findViewById(R.id.seekbar);
    // Seek progress is in milliseconds: 30000 moves the player to 30000 and shows 0:30.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
    support.settle();
    assertEquals(30000, service.getCurrentPosition());
    assertEquals("0:30", text(view(screen), R.id.time_current));
  }

  @Test
  public void shuffleAndRepeatFromTheMenuChangePlayShowAndAreKept() {
    ActivityController<Audio543398> first = open(support.cardIntent(Audio543398.class));
    // Both modes are set before the track is tapped, so the tap plays under them.
    menu(first.get(), R.id.shuffle_mode_on);
    menu(first.get(), R.id.repeat_mode_single);
    tap(first.get(), 1);
    // At the end of the track repeat-one plays it again.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(66));
    assertEquals(1, service.getPlaylist().getCurrentIndex());
    assertTrue(service.isPlaying());

    // It is taken out of the list because it is destroyed here; finish would otherwise take it
    // down a second time.
    screens.remove(first);
    first.pause().stop().destroy();
    Audio543398 again = open();
    // The reopened screen reads the modes back from the service's playlist.
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
    ImageView shuffle = again.findViewById(R.id.indicator_shuffle);
    ImageView repeat = again.findViewById(R.id.indicator_repeat);
    // A shuffle indicator tinted like the play button means shuffle is on.
    assertEquals(((ImageView) again.findViewById(R.id.play)).getColorFilter(), shuffle.getColorFilter());
    assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
  }

  @Test
  @Config(qualifiers = "w320dp-h320dp")
  public void goToCurrentTrackScrollsToItAndStopStops() {
    Audio543398 screen = open();
    tap(screen, 3);
    RecyclerView list = screen.findViewById(R.id.recycler);
    list.scrollToPosition(0);
    support.settle();
    LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
    assertTrue(layout.findLastVisibleItemPosition() < 3);
    menu(screen, R.id.goto_current_track);
    // Go-to-current scrolls until the playing row 3 is the last one visible.
    assertEquals(3, layout.findLastVisibleItemPosition());

    menu(screen, R.id.stop);
    assertTrue(service.isStopped());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
  }

  @Test
  public void shareSendsTheTrackLinkOrListeningToText() {
    Audio543398 screen = open();
    tap(screen, 2);
    menu(screen, R.id.share);
    Intent share = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    // For the playing remote track, the text carries its link. The context-menu share for row 0
    // has the title only.
    assertEquals("Listening to Chime http://localhost:8765/files/chime.wav", share.getStringExtra(Intent.EXTRA_TEXT));
    contextMenu(screen, 0, R.string.audio_context_menu_share);
    assertEquals("Listening to Low Tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void soundsAreSetThroughTheServiceAfterThePermissionsAndNotForAStream() {
    support.storageMountedWithoutWriteSettings();
    Audio543398 screen = open();
    contextMenu(screen, 1, R.string.audio_context_menu_ringtone);
    support.pressOk(ShadowDialog.getLatestDialog());
    Intent settings = shadowOf(screen).getNextStartedActivity();
    // This is the value of Settings.ACTION_MANAGE_WRITE_SETTINGS.
    assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
    support.allowWriteSettings();
    // The grant must exist before RESULT_OK arrives, since the screen then asks for storage
    // permission.
    shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
    support.grantExternalStorage(screen, shadowOf(screen).getLastRequestedPermission().requestCode);
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(support.app, RingtoneManager.TYPE_RINGTONE));

    // Once both permissions are held, notification and alarm sounds are set with no further
    // dialogs.
    contextMenu(screen, 0, R.string.audio_context_menu_notification_sound);
    contextMenu(screen, 0, R.string.audio_context_menu_alarm_sound);
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(support.app, RingtoneManager.TYPE_NOTIFICATION));
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(support.app, RingtoneManager.TYPE_ALARM));

    contextMenu(screen, 3, R.string.audio_context_menu_alarm_sound);
    // A live stream is refused with a toast built from the format string and the alarm sound's
    // name.
    assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void trackInfoShowsTagsOrStreamStatus() throws Exception {
    String chime = "http://localhost:8765/files/chime.wav";
    // Artist, album and year are registered for the remote file, so row 2's lookup fills all three
    // views.
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(chime), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(chime), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Song");
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(chime), MediaMetadataRetriever.METADATA_KEY_DATE, "1973");
    Audio543398 screen = open();

    Dialog info = trackInfo(screen, 0);
    assertEquals("Low Tone", text(info.getWindow().getDecorView(), R.id.title_text));
    assertEquals("A short low tone.", text(info.getWindow().getDecorView(), R.id.description_text));
    // The asset row has no artist, so the artist view is gone rather than shown empty.
    assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    close(info);

    info = trackInfo(screen, 2);
    assertEquals("Test Artist", text(info.getWindow().getDecorView(), R.id.artist_text));
    assertEquals("Test Song", text(info.getWindow().getDecorView(), R.id.album_text));
    assertEquals("1973", text(info.getWindow().getDecorView(), R.id.year_text));
    close(info);

    info = trackInfo(screen, 3);
    assertEquals("Live Tone\n\nLive Tone", text(info.getWindow().getDecorView(), R.id.title_text));
    // For the live stream the status text begins with the online string.
    assertTrue(text(info.getWindow().getDecorView(), R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
  }

  @Test
  public void cancelledLookupShowsNothingAndAFailedStatusPageIsNotAskedAgain() throws Exception {
    // Set up before the screen opens. asked signals that a request reached the page, and release
    // holds its answer back until counted down.
    ScreenTestSupport.FailingStatusPage statusPage = support.failingStatusPage();
    Audio543398 screen = open();
    support.chooseTrackInfo(screen, row(screen, 3));
    // Waiting here makes sure the cancel below lands while the lookup is still running.
    assertTrue(statusPage.asked.await(10, TimeUnit.SECONDS));
    Dialog progress = ShadowDialog.getLatestDialog();
    // The task is kept before cancelling so the test can still check it afterwards.
    InfoLoadTask lookup = screen.pendingTask;
    progress.cancel();
    support.settle();
    // Releasing only after the cancel lets the held request fail and the task finish while it is
    // cancelled.
    statusPage.release.countDown();
    support.settleUntil(() -> lookup.getStatus() == AsyncTask.Status.FINISHED);
    assertTrue(lookup.isCancelled());
    // The cancelled lookup shows neither the progress dialog nor the info dialog.
    assertFalse(progress.isShowing() || screen.showingTrackInfo);

    Dialog info = trackInfo(screen, 3);
    // The cancelled lookup did not keep its failure, so this lookup asks again and the count
    // becomes 2. The failed status leaves the status view gone.
    assertEquals(2, statusPage.requests.get());
    assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    close(info);
    info = trackInfo(screen, 3);
    assertEquals("A tone streamed live.", text(info.getWindow().getDecorView(), R.id.description_text));
    // The third lookup reuses that failure and does not ask the page, so the count stays 2 while
    // the description still shows.
    assertEquals(2, statusPage.requests.get());
  }

  @Test
  public void itsManagerLoadsExpandsAndSavesWithTheScreensIntents() {
    Audio543398 screen = open();
    // Prefix of the manager's action names; LOAD is appended below.
    String manager = "com.miritix.dollyparton.Audio543398.PlaylistManager.";
    // The LOAD the screen's startPlaylistLoad sends: no saved file yet, so the screen expands.
    support.app.startService(new Intent(manager + "action.LOAD", null, screen, Audio543398_PlaylistManager.class)
        .putExtra("com.miritix.dollyparton.PlaylistManager.extra.FILENAME", "Audio543398_playlist.json")
        .putExtra("com.miritix.dollyparton.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L));
    support.settle();
    // There was no saved file, so the manager expands the playlist and writes the file.
    assertTrue(new File(support.app.getFilesDir(), "Audio543398_playlist.json").exists());
    Playlist expanded = Audio543398_PlaylistManager.getCurrentPlaylist();
    assertEquals(4, expanded.size());
    // The adapter holds the very item objects of the manager's current playlist.
    assertSame(expanded.getItem(0), ((TrackListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0));
    assertEquals(PlaylistStatus.SAVED, Audio543398_PlaylistManager.readStatus(screen));
  }

  @Test
  public void turningKeepsPlaylistTrackAndInfoDialog() throws Exception {
    ActivityController<Audio543398> controller = open(support.cardIntent(Audio543398.class));
    tap(controller.get(), 1);
    List<String> info = ScreenTestSupport.infoTexts(trackInfo(controller.get(), 0));
    assertEquals("Low Tone", info.get(0));
    controller.recreate();
    support.settle();
    Audio543398 screen = controller.get();
    assertEquals("High Tone", text(view(screen), R.id.track_title));
    // After recreate the playing row 1 is still marked activated.
    assertTrue(row(screen, 1).isActivated());
    assertTrue(screen.showingTrackInfo);
    assertEquals(info, support.infoTextsShownAgain(screen));
  }

  @Test
  public void autoPlayTrackExtraPlaysThatTrack() {
    Intent card = support.cardIntent(Audio543398.class).putExtra("AutoPlayTrack", 2);
    Audio543398 screen = open(card).get();
    assertTrue(service.isPlaying());
    // AutoPlayTrack 2 makes index 2 current, and its title is Chime.
    assertEquals(2, service.getPlaylist().getCurrentIndex());
    assertEquals("Chime", text(view(screen), R.id.track_title));
  }
}
