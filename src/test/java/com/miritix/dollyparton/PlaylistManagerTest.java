package com.miritix.dollyparton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.miritix.dollyparton.stub.StreamServer;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Each test drives another of the six managers (copies of one another) with the screens' intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

  private static final String EXTRA = "com.miritix.dollyparton.PlaylistManager.extra.";
  private final Application context = RuntimeEnvironment.getApplication();

  @After
  public void stopServer() {
    StreamServer.stop();
  }

  private Intent intent(Class<?> manager, String action, String filename) {
    String screen = manager.getSimpleName().substring(0, "Audio543NNN".length());
    return new Intent("com.miritix.dollyparton." + screen + ".PlaylistManager.action." + action, null, context, manager)
        .putExtra(EXTRA + "FILENAME", filename);
  }

  // Runs the intent as the manager's worker thread would and returns the broadcasts it sent
  // ("NAME" or "NAME:STATUS").
  private List<String> run(Class<? extends IntentService> manager, Intent intent) {
    return run(intent, () -> Robolectric.buildIntentService(manager, intent).create().handleIntent());
  }

  private List<String> run(Intent intent, Runnable work) {
    IntentFilter filter = new IntentFilter();
    String prefix = intent.getAction().substring(0, intent.getAction().indexOf("action."));
    for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
      filter.addAction(prefix + "broadcast." + name);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    List<String> names = new ArrayList<>();
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent received) {
        String status = received.getStringExtra(EXTRA + "STATUS");
        names.add(received.getAction().substring(prefix.length() + "broadcast.".length()) + (status != null ? ":" + status : ""));
      }
    }, filter);
    work.run();
    shadowOf(Looper.getMainLooper()).idle();
    return names;
  }

  private Playlist skeleton(String screen) {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
    expander.name = screen + "/playlist_984770_861315_" + screen.substring(5);
    return expander.build();
  }

  private Intent expandIntent(Class<?> manager) {
    String screen = manager.getSimpleName().substring(0, "Audio543NNN".length());
    Intent intent = intent(manager, "EXPAND", screen + "_playlist.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    for (String part : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
      String array = screen + "_track_" + part.replace("TRACK_", "").toLowerCase();
      intent.putExtra(EXTRA + part + "_RES_ID", context.getResources().getIdentifier(array, "array", context.getPackageName()));
    }
    return intent;
  }

  @Test
  public void savedPlaylistLoadsBackFresh() {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
    expander.name = "Audio543398/playlist_984770_861315_543398";
    Playlist playlist = expander.addTracks(context, R.array.Audio543398_track_files,
        R.array.Audio543398_track_titles, R.array.Audio543398_track_descriptions, R.array.Audio543398_track_types).build();
    playlist.setCurrentIndex(2);
    Audio543398_PlaylistManager.setCurrentPlaylist(playlist);
    assertEquals(List.of("PLAYLIST_SAVED"), run(Audio543398_PlaylistManager.class, intent(Audio543398_PlaylistManager.class, "SAVE", "Audio543398_playlist.json")));
    Audio543398_PlaylistManager.setCurrentPlaylist(null);

    Intent load = intent(Audio543398_PlaylistManager.class, "LOAD", "Audio543398_playlist.json")
        .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
    assertEquals(List.of("PLAYLIST_LOADED"), run(Audio543398_PlaylistManager.class, load));
    Playlist loaded = Audio543398_PlaylistManager.getCurrentPlaylist();
    assertTrue(loaded.matches(playlist));
    assertEquals(2, loaded.getCurrentIndex());
    assertEquals(playlist.getUri(3), loaded.getUri(3));
    assertTrue(loaded.getItem(3).source.isLiveStream());
    assertEquals(PlaylistStatus.FRESH, Audio543398_PlaylistManager.readStatus(context));
  }

  @Test
  public void missingFileIsNotFound() {
    Intent load = intent(Audio543405_PlaylistManager.class, "LOAD", "Audio543405_playlist.json");
    assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND"), run(Audio543405_PlaylistManager.class, load));
  }

  @Test
  public void fileOlderThanMaxAgeIsStale() throws Exception {
    try (FileOutputStream out = context.openFileOutput("Audio543425_playlist.json", Context.MODE_PRIVATE)) {
      out.write((System.currentTimeMillis() - 90000000L + "\n{}").getBytes());
    }
    Intent load = intent(Audio543425_PlaylistManager.class, "LOAD", "Audio543425_playlist.json")
        .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
    assertEquals(List.of("PLAYLIST_NOT_LOADED:STALE"), run(Audio543425_PlaylistManager.class, load));
  }

  @Test
  public void fileWithoutItsTimeLineIsAnErrorLoadingInEachManager() throws Exception {
    List<Class<? extends IntentService>> managers = List.of(Audio543396_PlaylistManager.class, Audio543398_PlaylistManager.class,
        Audio543405_PlaylistManager.class, Audio543410_PlaylistManager.class, Audio543414_PlaylistManager.class,
        Audio543425_PlaylistManager.class);
    for (Class<? extends IntentService> manager : managers) {
      String filename = manager.getSimpleName().substring(0, "Audio543NNN".length()) + "_playlist.json";
      context.openFileOutput(filename, Context.MODE_PRIVATE).close();
      assertEquals(manager.getSimpleName(), List.of("PLAYLIST_NOT_LOADED:ERROR_LOADING"), run(manager, intent(manager, "LOAD", filename)));
    }
  }

  @Test
  public void expandFetchesThePlaylistFileIntoTracksAndSaves() throws Exception {
    StreamServer.start();
    Playlist skeleton = skeleton("Audio543414");
    Audio543414_PlaylistManager.setCurrentPlaylist(skeleton);
    // The player holds the list being expanded, its screen gone.
    ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
    player.get().setPlaylist(skeleton);
    assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
        run(Audio543414_PlaylistManager.class, expandIntent(Audio543414_PlaylistManager.class)));
    Playlist expanded = Audio543414_PlaylistManager.getCurrentPlaylist();
    assertSame(expanded, player.destroy().get().getPlaylist());
    assertEquals("Audio543414/playlist_984770_861315_543414", expanded.id);
    assertEquals(6, expanded.size());
    assertEquals("http://localhost:8765/files/bell.wav", expanded.getUri(4));
    assertEquals("Gong", expanded.getItem(5).title);
    assertTrue(expanded.getItem(5).isDownloadable());
    assertTrue(new File(context.getFilesDir(), "Audio543414_playlist.json").exists());
  }

  @Test
  public void expandWithTheServerDownIsAnError() {
    Audio543396_PlaylistManager.setCurrentPlaylist(skeleton("Audio543396"));
    assertEquals(List.of("ERROR:ERROR_EXPANDING"),
        run(Audio543396_PlaylistManager.class, expandIntent(Audio543396_PlaylistManager.class)));
  }

  @Test
  public void cancelStopsLaterWork() {
    Intent cancel = intent(Audio543410_PlaylistManager.class, "CANCEL", null);
    Audio543410_PlaylistManager manager = Robolectric.buildIntentService(Audio543410_PlaylistManager.class, cancel).create().get();
    manager.onStartCommand(cancel, 0, 1);
    Intent load = intent(Audio543410_PlaylistManager.class, "LOAD", "Audio543410_playlist.json");
    assertEquals(List.of("ERROR:CANCELLED_LOADING"), run(load, () -> manager.onHandleIntent(load)));
  }
}
