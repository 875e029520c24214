package com.miritix.dollyparton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

  @Test
  public void playlistBuiltFromTheArraysHasTheirTracksInOrder() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    Resources res = context.getResources();
    assertFalse(Playlist.isExpandable(context, R.array.Audio543398_track_types, R.array.Audio543398_track_files));
    assertTrue(Playlist.isExpandable(context, R.array.Audio543396_track_types, R.array.Audio543396_track_files));

    Playlist playlist = new Playlist.PlaylistExpander(context).addTracks(context, R.array.Audio543398_track_files,
        R.array.Audio543398_track_titles, R.array.Audio543398_track_descriptions, R.array.Audio543398_track_types).build();
    String[] files = res.getStringArray(R.array.Audio543398_track_files);
    String[] types = res.getStringArray(R.array.Audio543398_track_types);
    assertEquals(files.length, playlist.size());
    for (int i = 0; i < files.length; i++) {
      AudioItem item = playlist.getItem(i);
      assertEquals(files[i], item.uri);
      assertEquals(res.getStringArray(R.array.Audio543398_track_titles)[i], item.title);
      assertEquals(res.getStringArray(R.array.Audio543398_track_descriptions)[i], item.description);
      assertEquals(types[i].equals("asset"), item.isAsset());
      assertEquals(types[i].equals("live"), item.source.isLiveStream());
      assertEquals(types[i].equals("remote"), item.isDownloadable());
      if (item.isAsset()) {
        context.getAssets().openFd(playlist.folder + "/" + item.uri).close();
      }
    }
  }

  @Test
  public void nextAndPreviousFollowTheRepeatAndShuffleModes() {
    Playlist playlist = new Playlist.PlaylistExpander("p", "P").addTracks(new String[] {"a", "b", "c", "d"},
        new String[4], new String[4], new String[] {"asset", "asset", "asset", "asset"}).build();
    assertEquals(0, playlist.next(Playlist.AdvanceReason.COMPLETED));
    assertEquals(-1, playlist.previous());
    playlist.setCurrentIndex(3);
    assertEquals(-1, playlist.next(Playlist.AdvanceReason.COMPLETED));
    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    assertEquals(0, playlist.next(Playlist.AdvanceReason.COMPLETED));
    assertEquals(3, playlist.previous());
    playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    assertEquals(3, playlist.next(Playlist.AdvanceReason.COMPLETED));
    assertEquals(2, playlist.previous());
    assertEquals(3, playlist.next(Playlist.AdvanceReason.MANUAL));

    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    playlist.repeatMode = Playlist.RepeatMode.OFF;
    playlist.shuffle();
    playlist.setCurrentIndex(-1);
    int[] visited = new int[4];
    Set<Integer> seen = new HashSet<>();
    for (int i = 0; i < 4; i++) {
      visited[i] = playlist.next(Playlist.AdvanceReason.MANUAL);
      seen.add(visited[i]);
    }
    assertEquals(4, seen.size());
    assertEquals(-1, playlist.next(Playlist.AdvanceReason.COMPLETED));
    assertEquals(visited[2], playlist.previous());
  }
}
