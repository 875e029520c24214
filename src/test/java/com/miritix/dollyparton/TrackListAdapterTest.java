package com.miritix.dollyparton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackListAdapterTest {

  @Test
  public void listsThePlaylistMarksTheCurrentTrackAndForwardsRowEvents() {
    AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    activity.setContentView(R.layout.audio_main);
    RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
    recycler.setLayoutManager(new LinearLayoutManager(activity));

    Playlist playlist = new Playlist.PlaylistExpander("test", "Test")
        .addTracks(new String[] {"a.mp3", "b.mp3", "c.mp3"}, new String[] {"One", "Two", "Three"},
            new String[] {"first", "second", "third"}, new String[] {"asset", "asset", "asset"})
        .build();
    playlist.setCurrentIndex(1);
    playlist.playbackState = AudioService.PlaybackState.Playing;
    final List<Integer> clicks = new ArrayList<>();
    final List<Integer> menus = new ArrayList<>();
    TrackListAdapter adapter = new TrackListAdapter(activity,
        new TrackListAdapter.ItemClickListener() {
          @Override
          public void onItemClick(int position) {
            clicks.add(position);
          }
        },
        new TrackListAdapter.ContextMenuListener() {
          @Override
          public void onCreateItemContextMenu(ContextMenu menu, int position) {
            menus.add(position);
          }
        },
        playlist, R.layout.audio_list_row_audio543396);
    recycler.setAdapter(adapter);
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(3, recycler.getChildCount());
    String[] titles = {"One", "Two", "Three"};
    for (int i = 0; i < 3; i++) {
      View row = recycler.getChildAt(i);
      assertEquals(titles[i], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
      assertEquals(i == 1, row.isActivated());
      assertEquals(i == 1 ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.row_marker).getVisibility());
    }
    assertNull(adapter.getItem(3));

    recycler.getChildAt(2).performClick();
    recycler.getChildAt(0).performLongClick();
    assertEquals(List.of(2), clicks);
    assertEquals(List.of(0), menus);
  }

  @Test
  public void screenLayoutsInflateWithAnAppCompatTheme() {
    AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    activity.setContentView(R.layout.audio_main);
    assertTrue(activity.findViewById(R.id.contentAdLayout) instanceof LinearLayout);
    // The activities inflate the controls through the stub, keeping the controls' own root id.
    ViewStub stub = (ViewStub) activity.findViewById(R.id.music_controls);
    stub.setInflatedId(View.NO_ID);
    stub.inflate();
    assertTrue(activity.findViewById(R.id.music_controls) instanceof LinearLayout);
    assertNotNull(activity.findViewById(R.id.seekbar));

    View info = activity.getLayoutInflater().inflate(R.layout.audio_track_info, null);
    assertNotNull(info.findViewById(R.id.scrollview));
    assertNotNull(info.findViewById(R.id.description_text));
  }
}
