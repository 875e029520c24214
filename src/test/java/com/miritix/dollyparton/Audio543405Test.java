/*
 * Drives the Audio543405 screen under Robolectric, one test per job reached from its dashboard
 * card. Each test opens the screen through the shared ScreenTestSupport host, which also hands
 * back the AudioService, settles the main looper and drives menus, context menus and dialogs. The
 * open helpers store the latest controller and activity in fields, so a test must open the screen
 * before it calls any helper that reads it. Opening again replaces both fields. Tests that check
 * kept settings first pause, stop and destroy the old controller, then open a fresh instance and
 * read the settings back from it.
 */
package com.miritix.dollyparton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of the Audio543405 screen, each started from its dashboard card in the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio543405Test {
    /**
     * Titles in adapter order, compared whole against rows(). The set of these titles is what a
     * full shuffled round must visit. Index 3, "Live Tone", is the row the ringtone and info tests
     * treat as a live stream.
     */
    private static final List<String> TRACKS = Arrays.asList("Low Tone", "High Tone", "Chime", "Live Tone", "Bell", "Gong");
    /**
     * Link of the remote track at row 2; it appears in the shared text and is the data source
     * given artist metadata in the info test.
     */
    private static final String CHIME = "http://localhost:8765/files/chime.wav";

    /**
     * Built once per test instance, because JUnit creates a new instance for each test; the After
     * method lets it finish.
     */
    private final ScreenTestSupport host = new ScreenTestSupport(5000);
    /**
     * Replaced on every open, so it always points at the newest screen; the reopen tests destroy
     * it through this field first.
     */
    private ActivityController<Audio543405> controller;
    private Audio543405 screen;

    @After
    public void finish() {
        host.finish();
    }

    /**
     * Keeps both the controller and its activity, so later helpers and lifecycle calls act on the
     * same, current instance.
     */
    private Audio543405 open(Intent intent) {
        controller = host.open(Audio543405.class, intent);
        return screen = controller.get();
    }

    private Audio543405 open() {
        return open(host.cardIntent(Audio543405.class));
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    /**
     * Reads titles from the adapter instead of bound views, so rows scrolled out of sight still
     * count; the casts assume a TrackListAdapter holding AudioItem entries.
     */
    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            titles.add(((AudioItem) ((TrackListAdapter) list().getAdapter()).getItem(i)).title);
        }
        return titles;
    }

    private View row(int position) {
        return host.row(list(), position);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Settles after the click so the service and the views reflect the tap before any assertion
     * runs.
     */
    private void tap(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        host.chooseFromMenu(screen, id);
    }

    private void contextMenu(int position, int title) {
        host.chooseFromContextMenu(row(position), title);
    }

    private String sharedText() {
        // Consumes the next started activity, so two shares in a row are read back in the order
        // they were sent.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Opens track info on a row, waits for the info dialog and closes it; returns "title|artist|status|description". */
    private String trackInfo(int position) throws InterruptedException {
        // The lookup runs off the main thread; waiting on showingTrackInfo makes sure the info
        // dialog, not a progress one, is the latest dialog read below.
        host.chooseTrackInfo(screen, row(position));
        host.settleUntil(() -> screen.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        String shown = ((TextView) info.findViewById(R.id.title_text)).getText() + "|" + visibleText(info, R.id.artist_text)
                + "|" + visibleText(info, R.id.shoutcast_text) + "|" + visibleText(info, R.id.description_text);
        // Closing the dialog lets the next call start from a screen with no info showing.
        host.pressOk(info);
        return shown;
    }

    /**
     * A hidden field reads as empty, so an asset without an artist gives "Low Tone|||A short low
     * tone.".
     */
    private static String visibleText(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void cardOpensTheScreenWithItsTitleAndTracks() {
        Intent intent = host.cardIntent(Audio543405.class);
        // Checks that the card's intent targets this screen before it is opened with it.
        assertEquals(Audio543405.class.getName(), intent.getComponent().getClassName());
        open(intent);
        assertEquals("Audio Three", screen.getTitle().toString());
        assertEquals(TRACKS, rows());
        assertEquals("Low Tone", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void tappingATrackPlaysItWithItsControls() {
        open();
        row(0).performClick();
        host.settle();
        assertTrue(player().isPlaying());
        assertEquals(Arrays.asList("Low Tone", "0:05"), Arrays.asList(text(R.id.track_title), text(R.id.time_total)));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 3000 ms must move the
        // player and show "0:03".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.settle();
        assertEquals(3000, player().getCurrentPosition());
        assertEquals("0:03", text(R.id.time_current));

        tap(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused the elapsed time blinks: it is hidden after 500 ms and shown again after
        // another 500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        tap(R.id.play);
        assertTrue(player().isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        tap(R.id.next);
        assertEquals("High Tone", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Low Tone", text(R.id.track_title));
        // After next and prev the player is playing, so the elapsed time must be steady and
        // visible.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void shuffleAndRepeatChangeThePlayOrderAndAreKept() {
        open();
        // Repeat-one is chosen before the track starts; idling 5000 ms then lets High Tone reach
        // its end and start again instead of moving on.
        menu(R.id.repeat_mode_single);
        row(1).performClick();
        host.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        host.settle();
        assertEquals("High Tone", player().getCurrentItem().title);

        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        HashSet<String> played = new HashSet<>();
        // With repeat-all and shuffle on, six nexts from High Tone must visit all six titles and
        // land back on High Tone.
        for (int i = 0; i < TRACKS.size(); i++) {
            tap(R.id.next);
            played.add(player().getCurrentItem().title);
        }
        assertEquals(new HashSet<>(TRACKS), played);
        assertEquals("High Tone", player().getCurrentItem().title);

        // Destroying before reopening makes the new screen read the shuffle and repeat modes from
        // what was kept, not from a live instance.
        controller.pause().stop().destroy();
        open();
        assertTrue(screen.toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(screen.toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        // With both modes on, the two indicators are expected to carry the same tint.
        assertEquals(repeat.getColorFilter(), shuffle.getColorFilter());
        menu(R.id.repeat_mode_single);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void goToCurrentTrackScrollsToItAndStopStopsPlayback() {
        open();
        row(5).performClick();
        host.settle();
        list().scrollToPosition(0);
        host.settle();
        // Scrolled to the top, row 5 lies below the visible range; going to the current track must
        // bring it to the last visible position.
        assertTrue(((LinearLayoutManager) list().getLayoutManager()).findLastVisibleItemPosition() < 5);
        menu(R.id.goto_current_track);
        assertEquals(5, ((LinearLayoutManager) list().getLayoutManager()).findLastVisibleItemPosition());

        menu(R.id.stop);
        assertTrue(player().isStopped());
        // Stopping resets the elapsed time to "0:00" and shows the play button again.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shareSendsTheTrackLinkOrTheListeningToText() {
        open();
        row(2).performClick();
        host.settle();
        menu(R.id.share);
        // Sharing from the menu names the playing track and adds its link; row 0 is an asset, so
        // its context-menu share carries no link.
        assertEquals("Listening to Chime " + CHIME, sharedText());
        contextMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Low Tone", sharedText());
    }

    @Test
    public void setAsRingtoneAsksForThePermissionsAndRefusesALiveStream() {
        // The host readies storage but withholds write-settings access, so the flow must pass
        // through both permission steps.
        host.storageMountedWithoutWriteSettings();
        open();
        contextMenu(1, R.string.audio_context_menu_ringtone);
        // OK on the explaining dialog starts the system write-settings screen for a result.
        host.pressOk(ShadowDialog.getLatestDialog());
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        host.allowWriteSettings();
        // Returning from that screen with access now allowed leads on to the storage permission
        // request.
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
        // Granting with request code 1 lets the ringtone be set and the confirming toast be shown.
        host.grantExternalStorage(screen, 1);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
        assertEquals(screen.getString(R.string.ringtone_set, "High Tone"), ShadowToast.getTextOfLatestToast());

        // Row 3 is a live stream, so setting it as the alarm sound is refused with a toast and no
        // alarm URI gets stored.
        contextMenu(3, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void trackInfoShowsAnAssetARemoteFileAndALiveStream() throws Exception {
        // The value registered for the remote track's data source shows up as its artist in the
        // dialog.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(CHIME), 2, "The Band");
        open();
        assertEquals("Low Tone|||A short low tone.", trackInfo(0));
        assertEquals("Chime|The Band||A short chime from the server.", trackInfo(2));
        String live = trackInfo(3);
        // A live stream repeats its title after two blank lines and shows its status, including
        // "Bitrate: 64 kbps".
        assertTrue(live, live.startsWith("Live Tone\n\nLive Tone||Stream is online\n"));
        assertTrue(live, live.contains("Bitrate: 64 kbps"));
    }

    @Test
    public void cancellingTrackInfoStopsItAndAFailedStreamIsNotAskedAgain() throws Exception {
        open();
        // The status page is made to fail before the lookup starts, and it holds its answer until
        // release is counted down.
        ScreenTestSupport.FailingStatusPage failing = host.failingStatusPage();
        host.chooseTrackInfo(screen, row(3));
        // Waiting for the first request makes sure the lookup is in flight when the dialog is
        // cancelled.
        host.settleUntil(() -> failing.requests.get() == 1);
        // The task is taken before cancelling, because the screen may drop its reference
        // afterwards.
        InfoLoadTask lookup = screen.trackInfoTask;
        ShadowDialog.getLatestDialog().cancel();
        // Releasing only after the cancel lets the held request fail into an already-cancelled
        // task.
        failing.release.countDown();
        host.settle();
        assertTrue(lookup.isCancelled());
        assertFalse(screen.showingTrackInfo);
        // The cancelled lookup reported nothing, so the stream is asked once more; that failure is kept.

        assertEquals("Live Tone|||A tone streamed live.", trackInfo(3));
        // The failed lookup was asked once; the request count staying at 2 below shows that the
        // failure is kept.
        assertEquals(2, failing.requests.get());
        assertEquals("Live Tone|||A tone streamed live.", trackInfo(3));
        assertEquals(2, failing.requests.get());
    }

    @Test
    public void refreshExpandsThePlaylistAgainAndTheSavedOneIsLoadedNextTime() {
        open();
        List<String> broadcasts = new ArrayList<>();
        // Only these two manager actions in the default category are recorded, each reduced to the
        // part after the last dot.
        IntentFilter filter = new IntentFilter("com.miritix.dollyparton.Audio543405.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.miritix.dollyparton.Audio543405.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        screen.toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        // While the refresh runs the menu item carries an action view; it must be gone once the
        // work settles.
        assertNotNull(screen.toolbar.getMenu().findItem(R.id.refresh).getActionView());
        host.settle();
        assertNull(screen.toolbar.getMenu().findItem(R.id.refresh).getActionView());
        assertEquals(TRACKS, rows());

        controller.pause().stop().destroy();
        open();
        // EXPANDED comes from the refresh and LOADED from the reopened screen reading the saved
        // playlist, in that order.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_LOADED"), broadcasts);
        assertEquals(TRACKS, rows());
    }

    @Test
    public void turningTheDeviceKeepsThePlaylistThePlayingTrackAndTheInfoDialog() throws Exception {
        open();
        row(2).performClick();
        host.settle();
        host.chooseTrackInfo(screen, row(0));
        host.settleUntil(() -> screen.showingTrackInfo);
        // The texts are captured before recreating, to compare with what the turned screen shows.
        List<String> info = ScreenTestSupport.infoTexts(ShadowDialog.getLatestDialog());
        assertEquals("Low Tone", info.get(0));
        controller.recreate();
        // recreate makes a new activity, so the field must be read again from the controller.
        screen = controller.get();
        host.settle();
        assertEquals(TRACKS, rows());
        assertEquals("Chime", text(R.id.track_title));
        assertTrue(player().isPlaying());
        assertTrue(screen.showingTrackInfo);
        assertEquals(info, host.infoTextsShownAgain(screen));
        // Turned again while the info of an asset is looked up: the turned screen, its playlist
        // still loading, looks it up again and shows it.
        assertEquals(info, host.infoTextsAfterTurningWhileLookingUp(controller, row(0)));
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        // Extra index 1 starts High Tone on open, with no tap.
        open(host.cardIntent(Audio543405.class).putExtra("AutoPlayTrack", 1));
        assertTrue(player().isPlaying());
        assertEquals("High Tone", text(R.id.track_title));
    }
}
