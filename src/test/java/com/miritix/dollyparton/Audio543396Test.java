/*
 * Checks the Audio543396 playlist screen end to end: its track list, playback controls, shuffle
 * and repeat modes, go-to-current and stop, sharing, setting system sounds, the track-info dialog,
 * refreshing and rotation. Each test opens the screen through the shared ScreenTestSupport, acts
 * on its views or menus, and calls settle so posted work runs before it asserts. Assertions read
 * the screen's views, the AudioService that host.service returns, toasts, dialogs and started
 * intents. The helpers wrap these steps, and finish releases the host after each test.
 */
package com.miritix.dollyparton;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.miritix.dollyparton.stub.StreamServer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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

@RunWith(RobolectricTestRunner.class)
public class Audio543396Test {
    /**
     * The titles in adapter order. Tests pick rows by these positions: 0 is Low Tone, 2 is Chime
     * (a remote file), 3 is Live Tone (a live stream) and 5 is Gong.
     */
    private static final List<String> TRACKS = Arrays.asList("Low Tone", "High Tone", "Chime", "Live Tone", "Bell", "Gong");
    /**
     * The remote file behind row 2. It is the key for the fake metadata and the link expected in
     * the share text.
     */
    private static final String CHIME = "http://localhost:8765/files/chime.wav";

    private final ScreenTestSupport host = new ScreenTestSupport(60000);

    @After
    public void finish() {
        host.finish();
    }

    private View row(Audio543396 screen, int position) {
        // Besides returning the row's view, this is used just to scroll the list, as the
        // go-to-current-track test does with position 0.
        return host.row(screen.recyclerView, position);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static ColorFilter tint(Activity screen, int id) {
        return ((ImageView) screen.findViewById(id)).getColorFilter();
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Without settle, work the click posts would not have run when the test asserts.
        host.settle();
    }

    private void idleFor(int ms) {
        // Moves the main looper's clock forward, so delayed posts such as the elapsed-time updates
        // run as if ms had passed.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.settle();
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    /** Opens the track-info dialog of the row and waits for its lookup; returns the dialog's text views' texts. */
    private String trackInfo(Audio543396 screen, int position, int textId) throws Exception {
        // Returns one text from the dialog. pressOk then closes it, so the next call can open a
        // fresh one.
        host.chooseTrackInfo(screen, row(screen, position));
        // The lookup finishes later than the menu choice, so the test waits on the screen's flag
        // rather than on one settle.
        host.settleUntil(() -> screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(textId)).getText().toString();
        host.pressOk(dialog);
        return text;
    }

    @Test
    public void cardOpensScreenWithTitleAndTracks() {
        Audio543396 screen = host.open(Audio543396.class).get();
        assertEquals("Audio One", screen.toolbar.getTitle().toString());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < screen.recyclerView.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(screen, i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(TRACKS, titles);
    }

    @Test
    public void tappedTrackPlaysWithControls() {
        Audio543396 screen = host.open(Audio543396.class).get();
        // Tapping a row starts that track and fills in the player controls.
        row(screen, 0).performClick();
        host.settle();
        assertEquals("Low Tone", text(screen, R.id.track_title));
        assertEquals("1:00", text(screen, R.id.time_total));
        // After 2000 ms of playback the elapsed time reads 0:02.
        idleFor(2000);
        assertEquals("0:02", text(screen, R.id.time_current));

        click(screen, R.id.pause);
        assertTrue(player().isPaused());
        assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));
        // While paused, the elapsed time blinks: it is hidden after 500 ms and shown again after
        // another 500.
        idleFor(500);
        assertFalse(shown(screen, R.id.time_current));
        idleFor(500);
        assertTrue(shown(screen, R.id.time_current));
        click(screen, R.id.play);
        assertTrue(player().isPlaying() && shown(screen, R.id.pause));
        // Once playing again the blinking stops, so the elapsed time stays visible.
        idleFor(500);
        assertTrue(shown(screen, R.id.time_current));

        click(screen, R.id.next);
        assertEquals("High Tone", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Low Tone", text(screen, R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true. Progress is in milliseconds: 30000 seeks
        // to 30000 and shows 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.settle();
        assertEquals(30000, player().getCurrentPosition());
        assertEquals("0:30", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeOrderShowIconsAndStay() {
        ActivityController<Audio543396> controller = host.open(Audio543396.class);
        Audio543396 screen = controller.get();
        // With repeat-one on and shuffle off, the two indicators take different tints.
        host.chooseFromMenu(screen, R.id.repeat_mode_single);
        assertNotEquals(tint(screen, R.id.indicator_repeat), tint(screen, R.id.indicator_shuffle));
        row(screen, 0).performClick();
        // 61000 ms runs past the end of the 1:00 track. Repeat-one keeps Low Tone playing rather
        // than moving on.
        idleFor(61000);
        assertEquals("Low Tone", player().getCurrentItem().title);
        assertTrue(player().isPlaying());

        host.chooseFromMenu(screen, R.id.shuffle_mode_on);
        // The shuffled playlist's items are copied by index into a new Playlist, so the test can
        // compare the play order with one built from the same items.
        Playlist playing = player().getPlaylist();
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < playing.size(); i++) {
            items.add(playing.getItem(i));
        }
        Playlist sequential = new Playlist(items);
        // A shuffle may give the sequential order by chance; choosing shuffle again shuffles again.
        for (int i = 0; i < 3 && playing.hasSameOrder(sequential); i++) {
            host.chooseFromMenu(screen, R.id.shuffle_mode_on);
        }
        assertFalse(playing.hasSameOrder(sequential));

        // The screen is destroyed and reopened to show that both modes are kept: the repeat-one
        // icon, matching tints and the checked menu entries.
        controller.pause().stop().destroy();
        screen = host.open(Audio543396.class).get();
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        // With both modes on, the two indicators share one tint.
        assertEquals(tint(screen, R.id.indicator_repeat), tint(screen, R.id.indicator_shuffle));
        assertTrue(screen.toolbar.getMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(screen.toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void gotoCurrentTrackScrollsToItAndStopStops() {
        Audio543396 screen = host.open(Audio543396.class).get();
        host.chooseFromMenu(screen, R.id.goto_current_track);
        // Before any track plays, go-to-current only shows a toast.
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
        row(screen, 5).performClick();
        // Fetching row 0 scrolls back to the top, so position 5 has no view holder until
        // go-to-current scrolls to it.
        row(screen, 0);
        assertNull(screen.recyclerView.findViewHolderForAdapterPosition(5));
        host.chooseFromMenu(screen, R.id.goto_current_track);
        assertNotNull(screen.recyclerView.findViewHolderForAdapterPosition(5));

        host.chooseFromMenu(screen, R.id.stop);
        assertTrue(player().isStopped());
        assertTrue(shown(screen, R.id.play));
        // Stop leaves the track title empty and shows the play button.
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void shareSendsLinkOrListeningText() {
        Audio543396 screen = host.open(Audio543396.class).get();
        row(screen, 2).performClick();
        host.settle();
        host.chooseFromMenu(screen, R.id.share);
        // For the playing remote track the text carries its link. The context-menu share for row 0
        // below has the title only.
        assertEquals("Listening to Chime " + CHIME, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        host.chooseFromContextMenu(row(screen, 0), R.string.audio_context_menu_share);
        assertEquals("Listening to Low Tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void soundIsSetThroughServiceAfterPermissionsButNotForLiveStream() {
        // With storage mounted but no write-settings grant, setting a sound first asks through a
        // dialog and then the settings screen.
        host.storageMountedWithoutWriteSettings();
        Audio543396 screen = host.open(Audio543396.class).get();
        host.chooseFromContextMenu(row(screen, 0), R.string.audio_context_menu_alarm_sound);
        // OK on the explanation dialog starts the system settings screen for a result.
        host.pressOk(ShadowDialog.getLatestDialog());
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The grant must be in place before the result arrives, since the screen goes on to ask
        // for storage permission on RESULT_OK.
        host.allowWriteSettings();
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // Answers the storage request with its own request code. Only then is the alarm sound set
        // and the toast shown.
        host.grantExternalStorage(screen, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        assertEquals("Low Tone is now the default sound", ShadowToast.getTextOfLatestToast());

        // Row 3 is a live stream, so it is refused with a toast and no permission steps.
        host.chooseFromContextMenu(row(screen, 3), R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoForAssetRemoteFileAndLiveStream() throws Exception {
        // Registers an artist for the remote file, so the lookup for row 2 finds it.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(CHIME), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bells");
        Audio543396 screen = host.open(Audio543396.class).get();
        assertEquals("A short low tone.", trackInfo(screen, 0, R.id.description_text));
        assertEquals("The Bells", trackInfo(screen, 2, R.id.artist_text));
        // For the live stream the title view shows the title twice, split by a blank line.
        assertEquals("Live Tone\n\nLive Tone", trackInfo(screen, 3, R.id.title_text));

        host.chooseTrackInfo(screen, row(screen, 3));
        ShadowDialog.getLatestDialog().cancel();
        // Real time, not looper time, lets the background lookup end before settle runs its
        // result.
        Thread.sleep(500);
        host.settle();
        assertFalse(screen.showingTrackInfo);
        // A cancelled lookup leaves no dialog and clears the loader.
        assertNull(screen.trackInfoLoader);
    }

    @Test
    public void failedStatusPageIsNotAskedAgain() throws Exception {
        Audio543396 screen = host.open(Audio543396.class).get();
        ScreenTestSupport.FailingStatusPage broken = host.failingStatusPage();
        // No answer is held: the status page fails at once.
        broken.release.countDown();
        assertEquals("Live Tone", trackInfo(screen, 3, R.id.title_text));
        assertEquals("Live Tone", trackInfo(screen, 3, R.id.title_text));
        // The second lookup reuses the failure and does not ask the page again, so the count stays
        // 1.
        assertEquals(1, broken.requests.get());
    }

    @Test
    public void refreshExpandsAgainAndSavedPlaylistLoadsNextTime() {
        ActivityController<Audio543396> controller = host.open(Audio543396.class);
        Audio543396 screen = controller.get();
        assertTrue(screen.toolbar.getMenu().performIdentifierAction(R.id.refresh, 0));
        // While the refresh runs, its menu item shows an action view; after settle the view is
        // removed and all six tracks are listed.
        assertNotNull(MenuItemCompat.getActionView(screen.toolbar.getMenu().findItem(R.id.refresh)));
        host.settle();
        assertNull(MenuItemCompat.getActionView(screen.toolbar.getMenu().findItem(R.id.refresh)));
        assertEquals(TRACKS.size(), screen.recyclerView.getAdapter().getItemCount());

        controller.pause().stop().destroy();
        host.settle();
        // With the server stopped, the reopened screen can only list the six tracks from the
        // playlist it saved before.
        StreamServer.stop();
        screen = host.open(Audio543396.class).get();
        assertEquals(TRACKS.size(), screen.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void turningKeepsPlaylistTrackAndInfoDialog() throws Exception {
        ActivityController<Audio543396> controller = host.open(Audio543396.class);
        Audio543396 screen = controller.get();
        row(screen, 2).performClick();
        host.chooseTrackInfo(screen, row(screen, 0));
        host.settleUntil(() -> screen.showingTrackInfo);
        List<String> info = ScreenTestSupport.infoTexts(ShadowDialog.getLatestDialog());
        assertEquals("Low Tone", info.get(0));

        // recreate stands for a turn of the device. The track playing, row 2's activated state and
        // the open info dialog must all survive it.
        controller.recreate();
        host.settle();
        Audio543396 turned = controller.get();
        assertEquals("Chime", text(turned, R.id.track_title));
        assertTrue(player().isPlaying());
        assertTrue(turned.recyclerView.findViewHolderForAdapterPosition(2).itemView.isActivated());
        assertTrue(turned.showingTrackInfo);
        assertEquals(info, host.infoTextsShownAgain(turned));
        // Turned again while the info of an asset is looked up: the turned screen, its playlist
        // still loading, looks it up again and shows it.
        assertEquals(info, host.infoTextsAfterTurningWhileLookingUp(controller, row(turned, 0)));
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        // AutoPlayTrack is a row position; 2 starts Chime as soon as the screen opens.
        Intent intent = host.cardIntent(Audio543396.class).putExtra("AutoPlayTrack", 2);
        Audio543396 screen = host.open(Audio543396.class, intent).get();
        assertTrue(player().isPlaying());
        assertEquals("Chime", text(screen, R.id.track_title));
    }
}
