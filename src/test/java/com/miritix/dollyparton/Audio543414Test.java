/*
 * Exercises the Audio543414 screen under Robolectric through the jobs its dashboard card opens.
 * The one controller field is read through get() by every helper, so the helpers always act on the
 * current instance. recreate and each new open both replace what get() returns. The After method
 * pauses, stops and destroys that controller before letting the host finish, so each test must
 * open a screen before it ends. Several tests advance the main looper's clock to check timed
 * behaviour, and one stops the stream server to make a reopened screen fall back to the saved
 * playlist.
 */
package com.miritix.dollyparton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.miritix.dollyparton.stub.StreamServer;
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

/** The jobs of the Audio543414 screen, each started from its dashboard card. */
@RunWith(RobolectricTestRunner.class)
public class Audio543414Test {
    /**
     * Link of the remote track at row 2, expected in shared text and used as the metadata data
     * source.
     */
    private static final String CHIME = "http://localhost:8765/files/chime.wav";
    /**
     * Titles in list order; the shuffle test takes the set of these titles as one full round.
     */
    private static final List<String> TITLES = Arrays.asList("Low Tone", "High Tone", "Chime", "Live Tone", "Bell", "Gong");

    private final ScreenTestSupport host = new ScreenTestSupport(5000);
    /**
     * Holds the latest controller; every helper goes through get(), so the newest instance is the
     * one used.
     */
    private ActivityController<Audio543414> screen;

    @After
    public void finish() {
        // The screen's receivers go with it; LocalBroadcastManager outlives the test.
        screen.pause().stop().destroy();
        host.finish();
    }

    private Audio543414 open() {
        screen = host.open(Audio543414.class);
        return screen.get();
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private String text(int id) {
        // Reads from the controller's current activity, so it keeps working after a recreate.
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    private View row(int position) {
        // Finds the recycler on the current activity and hands it to the host to fetch the row at
        // the given position.
        return host.row(screen.get().findViewById(R.id.recycler), position);
    }

    private void tap(View view) {
        view.performClick();
        host.settle();
    }

    private void idle(int ms) {
        // Advances the main looper's clock, then settles so that work posted by the player or the
        // service runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.settle();
    }

    private Menu menu() {
        // The menu is taken from the toolbar view, where the screen's items and their checked
        // states live.
        return ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu();
    }

    private void choose(int menuItemId) {
        host.chooseFromMenu(screen.get(), menuItemId);
    }

    /** Long-presses the row and picks the entry titled title from its context menu. */
    private void contextMenu(int position, int title) {
        host.chooseFromContextMenu(row(position), title);
    }

    private String sharedText() {
        // Consumes one started activity per call, so shares are read back in the order they were
        // made.
        return shadowOf(screen.get()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Picks track info on the row and waits for the info dialog; returns its text views' texts. */
    private List<String> trackInfo(int position) throws InterruptedException {
        host.chooseTrackInfo(screen.get(), row(position));
        // The lookup finishes asynchronously; polling for a dialog that holds title_text waits for
        // the info dialog itself.
        host.settleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        // Fields the dialog hides come back as null, as the expected lists in the info tests show.
        return ScreenTestSupport.infoTexts(ShadowDialog.getLatestDialog());
    }

    @Test
    public void cardOpensTheScreenWithItsTitleAndTracks() {
        Intent intent = host.cardIntent(Audio543414.class);
        // The card's intent must name this screen's class before it is used to open it.
        assertEquals(Audio543414.class.getName(), intent.getComponent().getClassName());
        screen = host.open(Audio543414.class, intent);
        assertEquals("Audio Five", screen.get().getTitle().toString());
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        assertEquals(TITLES.size(), list.getAdapter().getItemCount());
        for (int i = 0; i < TITLES.size(); i++) {
            assertEquals(TITLES.get(i), ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsWork() {
        Activity activity = open();
        tap(row(0));
        assertEquals(Arrays.asList("Low Tone", "0:00", "0:05"), Arrays.asList(text(R.id.track_title), text(R.id.time_current), text(R.id.time_total)));
        // Two seconds of clock while playing moves the elapsed time from "0:00" to "0:02".
        idle(2000);
        assertEquals("0:02", text(R.id.time_current));

        tap(activity.findViewById(R.id.pause));
        View elapsed = activity.findViewById(R.id.time_current);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Paused, the elapsed time blinks: hidden after 500 ms, shown after another 500.
        idle(500);
        assertEquals(View.INVISIBLE, elapsed.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, elapsed.getVisibility());
        tap(activity.findViewById(R.id.play));
        assertTrue(player().isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        tap(activity.findViewById(R.id.next));
        assertEquals("High Tone", text(R.id.track_title));
        tap(activity.findViewById(R.id.prev));
        assertEquals("Low Tone", text(R.id.track_title));

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // A user seek to 3000 ms moves the player and shows "0:03".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.settle();
        assertEquals(3000, player().getCurrentPosition());
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeThePlayOrderShowTheirIconsAndAreKept() {
        Activity activity = open();
        ImageView shuffleIcon = activity.findViewById(R.id.indicator_shuffle);
        // The tint with shuffle off is kept to show, further down, that turning shuffle on changes
        // it.
        Object shuffleOffTint = shuffleIcon.getColorFilter();
        choose(R.id.repeat_mode_single);
        ImageView repeatIcon = activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeatIcon.getDrawable()).getCreatedFromResId());
        tap(row(2));
        // Six seconds take Chime past its end; with repeat-one it plays again instead of moving
        // on.
        idle(6000);
        assertEquals("Chime", player().getCurrentItem().title);

        choose(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeatIcon.getDrawable()).getCreatedFromResId());
        // From Chime, next goes round every track once; in order that would be these.
        List<String> inOrder = Arrays.asList("Live Tone", "Bell", "Gong", "Low Tone", "High Tone", "Chime");
        List<String> order = inOrder;
        // A shuffle may keep the order by chance; choosing shuffle again shuffles again.
        for (int tries = 0; tries < 3 && order.equals(inOrder); tries++) {
            choose(R.id.shuffle_mode_on);
            order = new ArrayList<>();
            for (int i = 0; i < TITLES.size(); i++) {
                tap(activity.findViewById(R.id.next));
                order.add(text(R.id.track_title));
            }
        }
        // At least one shuffle changed the order, while the round still covered every title once.
        assertNotEquals(inOrder, order);
        assertEquals(new HashSet<>(TITLES), new HashSet<>(order));
        assertNotEquals(shuffleOffTint, shuffleIcon.getColorFilter());
        Object shuffleOnTint = shuffleIcon.getColorFilter();

        // Destroying, then reopening, checks that the tint, the repeat icon and the checked items
        // come back from the kept modes.
        screen.pause().stop().destroy();
        activity = open();
        assertEquals(shuffleOnTint, ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(R.drawable.ic_repeat_black_24dp,
            shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void goToCurrentTrackAndStopFromTheMenu() {
        Activity activity = open();
        tap(row(5));
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.scrollToPosition(0);
        host.settle();
        // Scrolled to the top, row 5 is below the visible rows; going to the current track makes
        // it the last visible.
        assertTrue(((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition() < 5);
        choose(R.id.goto_current_track);
        assertEquals(5, ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition());
        choose(R.id.stop);
        assertTrue(player().isStopped());
        // Stopping clears the title to an empty string and shows play again.
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shareSendsTheLinkOrTheListeningToText() {
        open();
        tap(row(2));
        choose(R.id.share);
        // The menu share of the playing remote track adds its link; the context share of asset row
        // 0 does not.
        assertEquals("Listening to Chime " + CHIME, sharedText());
        contextMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Low Tone", sharedText());
    }

    @Test
    public void setAsSoundAsksForPermissionsAndUsesSetRingtoneService() {
        host.storageMountedWithoutWriteSettings();
        Activity activity = open();

        contextMenu(1, R.string.audio_context_menu_ringtone);
        host.pressOk(ShadowDialog.getLatestDialog());
        // OK on the explaining dialog starts the write-settings screen for a result; its result is
        // fed back below.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        host.allowWriteSettings();
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // Granting the storage request with code 1 completes the ringtone.
        host.grantExternalStorage(activity, 1);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));

        // With both permissions now held, the alarm sound is set on row 0 without another prompt.
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        contextMenu(3, R.string.audio_context_menu_notification_sound);
        // Row 3 is a live stream, so setting it as the notification sound is refused with this
        // toast.
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsAssetRemoteFileAndLiveStream() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(CHIME), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
        open();
        // The asset shows no artist and no status; the remote track shows its registered artist.
        assertEquals(Arrays.asList("Low Tone", null, null, "A short low tone."), trackInfo(0));
        host.pressOk(ShadowDialog.getLatestDialog());
        assertEquals(Arrays.asList("Chime", "Test Artist", null, "A short chime from the server."), trackInfo(2));
        host.pressOk(ShadowDialog.getLatestDialog());
        List<String> live = trackInfo(3);
        assertEquals("Live Tone\n\nLive Tone", live.get(0));
        // The live stream's status text begins with the online line and a listener count.
        assertTrue(live.get(2).startsWith("Stream is online\nListeners: "));
    }

    @Test
    public void cancellingTheLookupStopsItAndAFailedStatusPageIsNotAskedAgain() throws Exception {
        open();
        // The stream's server now answers its status page with an error, once the test lets it.
        ScreenTestSupport.FailingStatusPage server = host.failingStatusPage();
        host.chooseTrackInfo(screen.get(), row(3));
        // Cancelling at once stops the lookup that choosing track info started.
        ShadowDialog.getLatestDialog().cancel();
        server.release.countDown();
        // The held request fails on the server's side off the main thread; the pause gives it time
        // to finish before settling.
        Thread.sleep(500);
        host.settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        List<String> titleOnly = Arrays.asList("Live Tone", null, null, "A tone streamed live.");
        assertEquals(titleOnly, trackInfo(3));
        host.pressOk(ShadowDialog.getLatestDialog());
        assertEquals(titleOnly, trackInfo(3));
        // Only two requests reached the status page, the cancelled one and the one that failed;
        // the last lookup used the kept failure.
        assertEquals(2, server.requests.get());
    }

    @Test
    public void refreshExpandsThePlaylistAgainAndTheSavedOneIsLoadedNextTime() {
        open();
        tap(row(2));
        MenuItem refresh = menu().findItem(R.id.refresh);
        menu().performIdentifierAction(R.id.refresh, 0);
        // While refreshing, the item carries an action view, which is removed once the work
        // settles.
        assertNotNull(refresh.getActionView());
        host.settle();
        assertEquals(null, refresh.getActionView());
        // The manager's stored status reads SAVED after the expand.
        assertEquals(PlaylistStatus.SAVED, Audio543414_PlaylistManager.readStatus(host.app));
        // The track that played on through the expand is the player's current one: next is the one after it.
        assertTrue(player().getPlaylist().isCurrentIndex(2));
        tap(screen.get().findViewById(R.id.next));
        assertEquals("Live Tone", text(R.id.track_title));
        screen.pause().stop().destroy();

        // Without the server the playlist could not be expanded: the list comes from the saved file.
        StreamServer.stop();
        open();
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        assertEquals(TITLES.size(), list.getAdapter().getItemCount());
        // The list read from the saved file still holds all six tracks, with Gong last.
        assertEquals("Gong", ((TextView) row(5).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void turningTheDeviceKeepsThePlaylistTheTrackAndTheInfoDialog() throws Exception {
        open();
        tap(row(1));
        List<String> info = trackInfo(0);
        // recreate builds a new activity; the helpers reach it through get().
        screen.recreate();
        host.settle();
        assertEquals("High Tone", text(R.id.track_title));
        assertEquals(TITLES.size(), ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(player().isPlaying());
        assertTrue(screen.get().showingTrackInfo);
        // The turned screen shows the info dialog again with the same texts.
        assertEquals(info, host.infoTextsShownAgain(screen.get()));
        // Turned again while the info of an asset is looked up: the turned screen, its playlist
        // still loading, looks it up again and shows it.
        assertEquals(info, host.infoTextsAfterTurningWhileLookingUp(screen, row(0)));
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        // Extra index 2 starts Chime on open; the playlist's current index must agree with the
        // title shown.
        screen = host.open(Audio543414.class, host.cardIntent(Audio543414.class).putExtra("AutoPlayTrack", 2));
        assertTrue(player().isPlaying());
        assertEquals("Chime", text(R.id.track_title));
        assertTrue(player().getPlaylist().isCurrentIndex(2));
    }
}
