/*
 * Drives the Audio543425 screen under Robolectric the way a user would: it opens the screen from
 * its dashboard card intent through the shared host helper, taps rows, buttons, options and
 * context-menu entries, and then checks the AudioService state, the views, toasts, started intents
 * and dialogs. Actions that change state go through tapRow, click or host.settle before anything
 * is asserted, and idle moves the main looper clock forward for timed behaviour. Each opened
 * controller is kept so finish can close all of them. The track-info tests depend on dialog id 3
 * (the lookup in progress) giving way to dialog id 2 (the info).
 */
package com.miritix.dollyparton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio543425 opened from its dashboard card and used as a user would. */
@RunWith(RobolectricTestRunner.class)
public class Audio543425Test {
    /**
     * Expected uri of the third track (index 2), and the data source that is given fake artist
     * metadata in the track-info test.
     */
    private static final String CHIME = "http://localhost:8765/files/chime.wav";
    /**
     * Live-stream address that the screen stores in lastBadHtml once its status page has failed.
     */
    private static final String LIVE = "http://localhost:8765/live";
    /**
     * Shared helper used for opening screens, settling work, menus, permissions and the failing
     * status page. finish releases it after each test.
     */
    private final ScreenTestSupport host = new ScreenTestSupport(5000);
    /**
     * Every controller opened in this test, including ones that a later open() replaced, so none
     * of them is left registered.
     */
    private final List<ActivityController<Audio543425>> opened = new ArrayList<>();
    /**
     * Most recent controller, which recreate() works on.
     */
    private ActivityController<Audio543425> controller;
    private Audio543425 screen;

    /** Closes the screens, so their receivers leave the process-wide LocalBroadcastManager. */
    @After
    public void finish() {
        for (ActivityController<Audio543425> each : opened) {
            // Walks the activity through the same lifecycle order the platform uses when it
            // finishes an activity.
            each.pause().stop().destroy();
        }
        host.finish();
    }

    private void open() {
        open(host.cardIntent(Audio543425.class));
    }

    private void open(Intent intent) {
        // Records the controller before the screen is read, so even a screen whose assertions fail
        // is torn down.
        opened.add(controller = host.open(Audio543425.class, intent));
        screen = controller.get();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        return host.row(list(), position);
    }

    private void tapRow(int position) {
        row(position).performClick();
        host.settle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        host.chooseFromMenu(screen, id);
    }

    private void contextMenu(int position, int entry) {
        host.chooseFromContextMenu(row(position), entry);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String sharedText() {
        // getNextStartedActivity takes the intent off the queue, so a second share in the same
        // test reads its own intent.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits for the info dialog (2) in place of the "getting track info" dialog (3). */
    private void awaitTrackInfo() throws InterruptedException {
        ShadowActivity shadow = shadowOf(screen);
        // Settled only once the progress dialog is gone and the info dialog was the last one
        // shown. Checking only the id could pass too early while dialog 3 is still up.
        host.settleUntil(() -> shadow.getDialogById(3) == null && shadow.getLastShownDialogId() == 2);
        assertTrue(shadow.getDialogById(2).isShowing());
    }

    private void closeTrackInfo() {
        host.pressOk(shadowOf(screen).getDialogById(2));
    }

    @Test
    public void cardOpensTheScreenWithItsTitleAndTracks() {
        open();
        assertEquals("Audio Six", screen.toolbar.getTitle().toString());
        // These titles, in adapter order, give the positions 0–3 that the other tests tap.
        String[] titles = {"Low Tone", "High Tone", "Chime", "Live Tone"};
        assertEquals(titles.length, list().getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsWork() {
        open();
        tapRow(0);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals("Low Tone", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        // Advancing the clock 2000 ms shows as "0:02" in the elapsed time, while the total for
        // this track reads "0:05".
        idle(2000);
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View elapsed = screen.findViewById(R.id.time_current);
        // While paused, the elapsed time blinks: it is hidden after 500 ms and shown again after a
        // further 500 ms.
        idle(500);
        assertEquals(View.INVISIBLE, elapsed.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, elapsed.getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.next);
        assertEquals("High Tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Low Tone", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would. 3000 ms becomes the
        // service position and shows as "0:03".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.settle();
        assertEquals(3000, service().getCurrentPosition());
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeThePlayOrderShowTheirIconsAndAreKept() {
        open();
        menu(R.id.repeat_mode_single);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        tapRow(1);
        // Runs the clock 5 s so the track can finish under repeat-one. The index stays at 1 and
        // the state stays Playing.
        idle(5000);
        // The finished track starts again.
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service().getState());

        // Repeat-all is set before shuffling, so four presses of next can wrap around without
        // stopping.
        menu(R.id.repeat_mode_all);
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ColorFilter shuffleOff = shuffle.getColorFilter();
        menu(R.id.shuffle_mode_on);
        // Shuffle shows as a change in the icon's colour filter, not as a change of drawable.
        assertNotEquals(shuffleOff, shuffle.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
        Set<Integer> played = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            click(R.id.next);
            played.add(service().getPlaylist().getCurrentIndex());
        }
        // Four presses over four tracks reached four different indices, so shuffle visited each
        // track once.
        assertEquals(4, played.size());

        // A second screen in the same test must read back the shuffle and repeat choices the first
        // screen made.
        open();
        assertTrue(screen.toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(screen.toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void goToCurrentTrackAndStopFromTheOptionsMenu() {
        open();
        tapRow(3);
        // The toast count is cleared so the next assertion shows that going to the current track
        // raised no toast.
        ShadowToast.reset();
        menu(R.id.goto_current_track);
        assertEquals(0, ShadowToast.shownToastCount());
        // A last visible position of 3 means the list was scrolled to the playing row.
        assertEquals(3, ((LinearLayoutManager) list().getLayoutManager()).findLastVisibleItemPosition());
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shareSendsTheLinkOrTheListeningToText() {
        open();
        tapRow(2);
        menu(R.id.share);
        // The playing remote track shares its title together with its link. The asset row 0,
        // shared from the context menu, sends only its title.
        assertEquals("Listening to Chime " + CHIME, sharedText());
        contextMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Low Tone", sharedText());
    }

    @Test
    public void setAsSoundAsksForPermissionsThenSetsItAndRefusesALiveStream() {
        // Storage is mounted but the write-settings right is not granted, so both permission steps
        // are exercised in order.
        host.storageMountedWithoutWriteSettings();
        open();
        contextMenu(1, R.string.audio_context_menu_alarm_sound);
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        host.pressOk(confirm);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        host.allowWriteSettings();
        // Returning from system settings with RESULT_OK has to lead on to the storage permission
        // request.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        host.grantExternalStorage(screen, request.requestCode);
        assertEquals(screen.getString(R.string.ringtone_set, "High Tone"), ShadowToast.getTextOfLatestToast());
        // After storage is granted, the toast names the track and the default alarm uri is set.
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM) != null);

        contextMenu(3, R.string.audio_context_menu_alarm_sound);
        // The live stream (row 3) is turned away with a toast, and no permission flow is started
        // for it.
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoForAssetRemoteFileAndLiveStream() throws Exception {
        // Registered before the screen opens, so the remote lookup for CHIME finds "Test Artist".
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(CHIME),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
        open();
        contextMenu(0, R.string.audio_context_menu_track_info);
        awaitTrackInfo();
        View info = shadowOf(screen).getDialogById(2).findViewById(R.id.scrollview);
        assertEquals("Low Tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short low tone.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // The asset track has no artist, so its artist line is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        closeTrackInfo();

        contextMenu(2, R.string.audio_context_menu_track_info);
        awaitTrackInfo();
        // The remote file gets an empty shoutcast text.
        assertEquals(Arrays.asList("Chime", "Test Artist", ""), Arrays.asList(screen.trackInfoTitle,
                screen.trackInfoArtist, screen.trackInfoShoutcast));
        closeTrackInfo();

        contextMenu(3, R.string.audio_context_menu_track_info);
        awaitTrackInfo();
        // For the live stream, its title appears twice, separated by a blank line, and the
        // shoutcast text comes from the status page.
        assertEquals("Live Tone\n\nLive Tone", screen.trackInfoTitle);
        assertTrue(screen.trackInfoShoutcast.startsWith("Stream is online\nListeners: "));
        closeTrackInfo();
    }

    @Test
    public void cancellingStopsTheLookupAndAFailedStatusPageIsNotAskedAgain() throws Exception {
        ScreenTestSupport.FailingStatusPage server = host.failingStatusPage();
        open();
        contextMenu(3, R.string.audio_context_menu_track_info);
        // Cancels the progress dialog while the failing status page is still holding its reply.
        shadowOf(screen).getDialogById(3).cancel();
        // Releases the server so the cancelled lookup can finish in the background.
        server.release.countDown();
        // Gives the background lookup time to complete before its result reaches the main looper.
        Thread.sleep(300);
        host.settle();
        assertNull(shadowOf(screen).getDialogById(3));
        // The last dialog shown is still 3, so the cancelled lookup never opened an info dialog.
        assertEquals(3, (int) shadowOf(screen).getLastShownDialogId());
        // The failure of the cancelled lookup is not recorded.
        assertNull(screen.lastBadHtml);
        for (int i = 0; i < 2; i++) {
            contextMenu(3, R.string.audio_context_menu_track_info);
            awaitTrackInfo();
            assertEquals(Arrays.asList("Live Tone", ""), Arrays.asList(screen.trackInfoTitle, screen.trackInfoShoutcast));
            closeTrackInfo();
        }
        // The server saw two requests: the cancelled lookup and the first retry. The second retry
        // skipped the page because LIVE had been recorded in lastBadHtml.
        assertEquals(2, server.requests.get());
        assertEquals(LIVE, screen.lastBadHtml);
    }

    /** Runs one of the screen's own (private) routines that start its playlist manager. */
    private void startManager(String routine, Class<?>[] types, Object... args) throws Exception {
        // The parameter types must match the private method's declared signature exactly, or
        // getDeclaredMethod throws.
        Method method = Audio543425.class.getDeclaredMethod(routine, types);
        method.setAccessible(true);
        method.invoke(screen, args);
        host.settle();
    }

    @Test
    public void playlistManagerExpandsSavesAndLoadsForTheScreen() throws Exception {
        open();
        startManager("expandPlaylist", new Class<?>[0]);
        Playlist expanded = Audio543425_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        assertEquals(PlaylistStatus.SAVED, Audio543425_PlaylistManager.readStatus(host.app));
        assertTrue(host.app.getFileStreamPath("Audio543425_playlist.json").isFile());
        startManager("savePlaylist", new Class<?>[0]);
        assertEquals(PlaylistStatus.SAVED, Audio543425_PlaylistManager.readStatus(host.app));
        // Looks up loadPlaylist with a single long parameter.
        startManager("loadPlaylist", new Class<?>[] {long.class}, 86400000L);
        // The screen took the loaded playlist and saved it straight back.
        Playlist loaded = Audio543425_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist is a new object whose contents match the expanded one.
        assertTrue(loaded != expanded && loaded.matches(expanded));
        assertEquals(PlaylistStatus.SAVED, Audio543425_PlaylistManager.readStatus(host.app));
        // The adapter shows the loaded playlist, with Chime still at position 2.
        assertEquals("Chime", ((AudioItem) ((TrackListAdapter) list().getAdapter()).getItem(2)).title);
    }

    @Test
    public void turningTheDeviceKeepsPlaylistTrackAndInfoDialog() throws Exception {
        open();
        tapRow(1);
        contextMenu(0, R.string.audio_context_menu_track_info);
        awaitTrackInfo();
        List<String> info = ScreenTestSupport.infoTexts(shadowOf(screen).getDialogById(2));
        assertEquals("Low Tone", info.get(0));
        // Recreates the activity as a configuration change would, so the fields read below come
        // from the new instance.
        controller.recreate();
        screen = controller.get();
        host.settle();
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("High Tone", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertTrue(screen.showingTrackInfo);
        // The info dialog is shown again with the same texts it had before the device turned.
        assertEquals(info, host.infoTextsShownAgain(screen));
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        // The extra gives the position of the track to start, here 2, which is Chime.
        open(host.cardIntent(Audio543425.class).putExtra("AutoPlayTrack", 2));
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals(CHIME, service().getCurrentItem().uri);
        assertEquals("Chime", text(R.id.track_title));
    }
}
