/*
 * Holds an ordered list of AudioItem tracks, a current index and the modes that steer next() and
 * previous() through a play order that is either 0..n-1 or a stored shuffled permutation.
 * PlaylistStore saves a playlist as a timestamp line followed by JSON in app-private storage and
 * reads it back in two calls, load() then readPlaylist(); the two share a load state that another
 * thread may set to CANCELLED. PlaylistExpander collects tracks from parallel resource arrays,
 * fetching .m3u files over HTTP for playlist-type entries, and build() turns them into a Playlist.
 */
package com.miritix.dollyparton;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index and a play order that follows the shuffle and
 * repeat modes.
 */
public class Playlist {

  /**
   * ONE_TRACK repeats only when next() is called for a completed track; ALL_TRACKS wraps the play
   * order at either end; OFF stops at the ends, where navigation returns -1.
   */
  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  /**
   * SHUFFLE makes playOrder() use shuffleOrder; SEQUENTIAL uses the items' own order.
   */
  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  public enum ExpandMode { AUTOMATIC }

  /** COMPLETED: the player reached the end of a track. */
  public enum AdvanceReason { MANUAL, COMPLETED }

  /** Asset tracks are opened as folder + "/" + uri. */
  static final String ASSET_FOLDER = "audio";

  /**
   * matches() compares playlists by this value; it comes from the expander's name or from the
   * saved JSON.
   */
  public String id;
  public String title;
  public String ownerClass;
  public ExpandMode expandMode = ExpandMode.AUTOMATIC;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public RepeatMode repeatMode = RepeatMode.OFF;
  /**
   * TrackListAdapter reads this to mark the current row; it is saved and restored by enum name.
   */
  public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
  public String folder = ASSET_FOLDER;

  /**
   * The playlist's own list, so later changes to the caller's list don't reach it; each item's
   * index field equals its position here.
   */
  private final List<AudioItem> items = new ArrayList<AudioItem>();
  /**
   * -1 means no current track; setCurrentIndex and moveTo store only a valid index or -1.
   */
  private int currentIndex = -1;
  // Item indexes in shuffled play order; null until shuffle() runs.
  private Integer[] shuffleOrder;

  /**
   * Renumbers every item's index field to its position; the items are the same objects, so an item
   * shared with another playlist gets renumbered there too.
   */
  Playlist(List<AudioItem> items) {
    this.items.addAll(items);
    for (int i = 0; i < this.items.size(); i++) {
      this.items.get(i).index = i;
    }
  }

  /**
   * True when any entry of the types array is a playlist-type token, which means building the
   * playlist needs network fetches; only the first min(types, files) entries are checked, and the
   * files array is used only for its length.
   */
  public static boolean isExpandable(Context context, int typesResId, int filesResId) {
    Resources resources = context.getResources();
    String[] types = resources.getStringArray(typesResId);
    String[] files = resources.getStringArray(filesResId);
    for (int i = 0; i < types.length && i < files.length; i++) {
      if (AudioItem.Source.fromToken(types[i]) == AudioItem.Source.PLAYLIST) {
        return true;
      }
    }
    return false;
  }

  /** Called before playlists are compared; they keep no comparison state, so nothing to do. */
  public static void prepare() {
  }

  public int size() {
    return items.size();
  }

  public AudioItem getItem(int index) {
    // An out-of-range index, including -1, gives null instead of throwing.
    return isValidIndex(index) ? items.get(index) : null;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  /** An index outside the list leaves no current track (-1). */
  public void setCurrentIndex(int index) {
    currentIndex = isValidIndex(index) ? index : -1;
  }

  public boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  /**
   * -1 never counts as current, even when there is no current track.
   */
  public boolean isCurrentIndex(int index) {
    return index != -1 && index == currentIndex;
  }

  /**
   * Null both for an invalid index and for an item that has no uri.
   */
  public String getUri(int index) {
    AudioItem item = getItem(index);
    return item == null ? null : item.uri;
  }

  public int indexOf(AudioItem item) {
    // Relies on AudioItem's equals; -1 when the item isn't in the list.
    return items.indexOf(item);
  }

  /**
   * The first item whose uri equals the given one, so duplicates resolve to the lowest index; an
   * item with a null uri never matches.
   */
  public int indexOfUri(String uri) {
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
        return i;
      }
    }
    return -1;
  }

  /** The same logical playlist, also after a reload or an expansion. */
  public boolean matches(Playlist other) {
    // Two playlists that both lack an id never match, not even one with itself.
    return other != null && id != null && id.equals(other.id);
  }

  public boolean isSame(Object other) {
    // Identity only, unlike matches(), which compares ids.
    return this == other;
  }

  public boolean hasSameOrder(Playlist other) {
    // Compares play orders, not items; in SHUFFLE mode playOrder() may create a shuffle order on
    // either playlist as a side effect.
    return other != null && Arrays.equals(playOrder(), other.playOrder());
  }

  /**
   * Makes a fresh random permutation of 0..size-1, such as [2, 0, 1] for three items, and replaces
   * any earlier order.
   */
  public void shuffle() {
    List<Integer> order = new ArrayList<Integer>();
    for (int i = 0; i < items.size(); i++) {
      order.add(i);
    }
    Collections.shuffle(order);
    shuffleOrder = order.toArray(new Integer[0]);
  }

  /**
   * Returns the new current index or -1. With no current track, position() is -1, so next() starts
   * at play-order position 0. A MANUAL advance moves on even under ONE_TRACK.
   */
  public int next(AdvanceReason reason) {
    if (items.isEmpty()) {
      return -1;
    }
    if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED && isValidIndex(currentIndex)) {
      return currentIndex;
    }
    // With sequential order and 3 items, current 2 asks for position 3: OFF gives -1 and
    // ALL_TRACKS gives index 0.
    return moveTo(position() + 1);
  }

  /**
   * Moves back under every repeat mode. With no valid current track it asks for position -1, which
   * only ALL_TRACKS turns into the last track.
   */
  public int previous() {
    if (items.isEmpty()) {
      return -1;
    }
    return moveTo(isValidIndex(currentIndex) ? position() - 1 : -1);
  }

  // Moves to the given position of the play order; past either end only ALL_TRACKS wraps round.
  private int moveTo(int position) {
    // When this returns -1, currentIndex keeps its old value.
    Integer[] order = playOrder();
    if (position < 0 || position >= order.length) {
      if (repeatMode != RepeatMode.ALL_TRACKS) {
        return -1;
      }
      // next() and previous() ask for at most one step past either end, so adding the length
      // before the modulo maps -1 to the last position and length to 0; with 4 items, (-1 + 4) % 4
      // = 3 and (4 + 4) % 4 = 0.
      position = (position + order.length) % order.length;
    }
    currentIndex = order[position];
    return currentIndex;
  }

  private int position() {
    // Where the current index sits in the play order, or -1 when it isn't there; each call
    // searches the whole order.
    return Arrays.asList(playOrder()).indexOf(currentIndex);
  }

  private Integer[] playOrder() {
    if (shuffleMode == ShuffleMode.SHUFFLE) {
      // A missing order, or one left from a different item count, is regenerated so that it never
      // points past the list.
      if (shuffleOrder == null || shuffleOrder.length != items.size()) {
        shuffle();
      }
      return shuffleOrder;
    }
    // Sequential order is rebuilt as an identity array on every call.
    Integer[] order = new Integer[items.size()];
    for (int i = 0; i < order.length; i++) {
      order[i] = i;
    }
    return order;
  }

  /**
   * Reads and writes a playlist as JSON in app-private storage. The file's first line is the time
   * it was written, so load can give the timestamp before readPlaylist parses the rest.
   */
  public static class PlaylistStore {

    /**
     * CANCELLED is sticky: setLoadState never leaves it, so a cancelled store stays cancelled.
     */
    public enum LoadState { IDLE, LOADING, SAVING, CANCELLED }

    /**
     * Volatile so that a cancel written on another thread is seen by the reading loop in load().
     */
    public volatile LoadState loadState = LoadState.IDLE;
    /**
     * load() sets this from the header line; write() stores the current time in milliseconds
     * instead.
     */
    public long timestamp;

    private final Playlist playlist;
    // The file's text after the header line, read by load and parsed by readPlaylist.
    private String body;
    /**
     * Set when the header isn't a number; nothing in this class clears it.
     */
    private boolean failed;

    public PlaylistStore() {
      this(null);
    }

    /**
     * write() saves this playlist, so a store made without one is meant for loading.
     */
    public PlaylistStore(Playlist playlist) {
      this.playlist = playlist;
    }

    /**
     * Must run before readPlaylist(). A missing file throws before the state changes. Lines are
     * joined without their line breaks, which JSON allows. An empty file or a non-numeric header
     * skips the body, leaving it empty, so readPlaylist() then fails to parse.
     */
    public void load(Context context, String filename) throws IOException {
      InputStream in = context.openFileInput(filename);
      setLoadState(LoadState.LOADING);
      BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
      try {
        String header = reader.readLine();
        try {
          timestamp = Long.parseLong(header);
        } catch (NumberFormatException e) {
          failed = true;
        }
        StringBuilder text = new StringBuilder();
        for (String line = reader.readLine(); line != null && !failed && !isCancelled(); line = reader.readLine()) {
          text.append(line);
        }
        body = text.toString();
      } finally {
        reader.close();
        // After a successful read the state stays LOADING until readPlaylist() finishes.
        if (failed || isCancelled()) {
          setLoadState(LoadState.IDLE);
        }
      }
    }

    /**
     * Parses the body kept by load(). A cancelled store gives null. Malformed JSON, or a missing
     * required key, comes out as IOException. The state returns to IDLE either way unless it is
     * cancelled.
     */
    public Playlist readPlaylist(Context context) throws IOException {
      try {
        return isCancelled() ? null : fromJson(new JSONObject(body));
      } catch (JSONException e) {
        throw new IOException(e);
      } finally {
        setLoadState(LoadState.IDLE);
      }
    }

    public void write(Context context, String filename) throws IOException {
      // Opening in MODE_PRIVATE replaces any file with this name; the timestamp and the JSON go on
      // separate lines.
      Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8);
      setLoadState(LoadState.SAVING);
      try {
        writer.write(System.currentTimeMillis() + "\n" + toJson(playlist));
      } catch (JSONException e) {
        throw new IOException(e);
      } finally {
        writer.close();
        setLoadState(LoadState.IDLE);
      }
    }

    public boolean isFailed() {
      return failed;
    }

    public boolean isCancelled() {
      return loadState == LoadState.CANCELLED;
    }

    public boolean isLoading() {
      return loadState == LoadState.LOADING;
    }

    public boolean isSaving() {
      return loadState == LoadState.SAVING;
    }

    // A cancel set from another thread is kept.
    private synchronized void setLoadState(LoadState state) {
      if (loadState != LoadState.CANCELLED) {
        loadState = state;
      }
    }

    /**
     * Enums are stored by name() so fromJson can restore them with valueOf(). JSONObject.put drops
     * a key whose value is null, and optString then reads it back as null.
     */
    private static String toJson(Playlist playlist) throws JSONException {
      JSONArray items = new JSONArray();
      for (AudioItem item : playlist.items) {
        items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
            .put("description", item.description).put("artist", item.artist).put("album", item.album)
            .put("year", item.year).put("source", item.source.name()));
      }
      JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
          .put("ownerClass", playlist.ownerClass).put("expandMode", playlist.expandMode.name())
          .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
          .put("playbackState", playlist.playbackState.name()).put("folder", playlist.folder)
          .put("currentIndex", playlist.currentIndex).put("items", items);
      // The shuffle order is saved once it exists, so a restored playlist plays the same shuffled
      // sequence.
      if (playlist.shuffleOrder != null) {
        json.put("shuffleOrder", new JSONArray(Arrays.asList(playlist.shuffleOrder)));
      }
      return json.toString();
    }

    /**
     * Items pass through the Playlist constructor, so their indexes are renumbered. currentIndex
     * is then set directly, without setCurrentIndex's range check. The enum keys, folder and
     * currentIndex are required, and a missing one throws JSONException.
     */
    private static Playlist fromJson(JSONObject json) throws JSONException {
      JSONArray array = json.getJSONArray("items");
      List<AudioItem> items = new ArrayList<AudioItem>();
      for (int i = 0; i < array.length(); i++) {
        JSONObject o = array.getJSONObject(i);
        AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
            o.optString("description", null), AudioItem.Source.valueOf(o.getString("source")));
        item.artist = o.optString("artist", null);
        item.album = o.optString("album", null);
        item.year = o.optString("year", null);
        items.add(item);
      }
      Playlist playlist = new Playlist(items);
      playlist.id = json.optString("id", null);
      playlist.title = json.optString("title", null);
      playlist.ownerClass = json.optString("ownerClass", null);
      playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
      playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
      playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
      playlist.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
      playlist.folder = json.getString("folder");
      playlist.currentIndex = json.getInt("currentIndex");
      // Optional: a playlist saved before any shuffle has none, and playOrder() creates one when
      // it is needed.
      JSONArray order = json.optJSONArray("shuffleOrder");
      if (order != null) {
        playlist.shuffleOrder = new Integer[order.length()];
        for (int i = 0; i < order.length(); i++) {
          playlist.shuffleOrder[i] = order.getInt(i);
        }
      }
      return playlist;
    }
  }

  /**
   * Builds a playlist from a screen's four parallel track arrays (file, title, description, type).
   * An entry of the playlist type is an .m3u file fetched over HTTP whose entries become tracks,
   * so only the playlist manager adds such arrays, on its worker thread.
   */
  public static class PlaylistExpander {

    /** Becomes the playlist's id. */
    public String name;
    public String title;
    public String ownerClass;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;

    /**
     * Tracks build up across addTracks calls, in the order the calls are made.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * The flags are volatile because cancel() may run on another thread while addTracks or the
     * .m3u loop is running.
     */
    private volatile boolean cancelled;
    private volatile boolean running;
    /**
     * True until build() is called.
     */
    private volatile boolean pending = true;
    /**
     * Set by any IOException, which also stops the remaining entries of that addTracks call.
     */
    private boolean failed;

    /**
     * Leaves name and title null; the context isn't kept.
     */
    public PlaylistExpander(Context context) {
    }

    public PlaylistExpander(String id, String title) {
      this.name = id;
      this.title = title;
    }

    /**
     * The four arrays are read in step by index, and files sets the count, so each of the others
     * must be at least as long.
     */
    public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
      Resources resources = context.getResources();
      return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
          resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
    }

    /**
     * Cancellation is checked between entries. A failed .m3u fetch ends the call and marks the
     * expander failed, so build() returns null even though tracks from earlier entries stay in the
     * list.
     */
    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
      running = true;
      try {
        for (int i = 0; i < files.length && !cancelled; i++) {
          AudioItem.Source source = AudioItem.Source.fromToken(types[i]);
          if (source == AudioItem.Source.PLAYLIST) {
            addPlaylistFile(files[i], descriptions[i]);
          } else {
            items.add(new AudioItem(files[i], titles[i], descriptions[i], source));
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
        failed = true;
      } finally {
        running = false;
      }
      return this;
    }

    // An .m3u entry with length -1 is a live stream, any other a remote file.
    private void addPlaylistFile(String address, String description) throws IOException {
      // Each entry is resolved against the playlist's own address, so a relative line such as
      // song.mp3 lands in the folder of the .m3u file. The title is the text after the first comma
      // of the preceding #EXTINF line, or else the entry line itself.
      HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
      try {
        // Any status other than 200 fails the whole addTracks call.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
        }
        InputStream in = connection.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String info = null;
        // Cancellation is checked on every line, so a cancel stops partway through a file.
        for (String line = reader.readLine(); line != null && !cancelled; line = reader.readLine()) {
          line = line.trim();
          if (line.startsWith("#EXTINF:")) {
            info = line.substring("#EXTINF:".length());
          } else if (!line.isEmpty() && !line.startsWith("#")) {
            String uri = new URL(new URL(address), line).toString();
            // For example, #EXTINF:-1,Name marks a live stream, while #EXTINF:215,Name marks a
            // remote file titled Name.
            boolean live = info != null && info.startsWith("-1");
            String trackTitle = info != null && info.contains(",") ? info.substring(info.indexOf(',') + 1) : line;
            items.add(new AudioItem(uri, trackTitle, description,
                live ? AudioItem.Source.LIVE_STREAM : AudioItem.Source.REMOTE));
            // Reset so that an #EXTINF line applies only to the entry that follows it.
            info = null;
          }
        }
      } finally {
        connection.disconnect();
      }
    }

    /** The playlist, or null when adding tracks failed or was cancelled. */
    public Playlist build() {
      // The expander stops being pending even when this returns null.
      pending = false;
      if (cancelled || failed) {
        return null;
      }
      // The new playlist starts with no current track (-1) and no shuffle order.
      Playlist playlist = new Playlist(items);
      playlist.id = name;
      playlist.title = title;
      playlist.ownerClass = ownerClass;
      playlist.expandMode = expandMode;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      return playlist;
    }

    public void cancel() {
      cancelled = true;
    }

    public boolean isCancelled() {
      return cancelled;
    }

    public boolean isRunning() {
      // A cancel hides both the running and the pending flag at once.
      return running && !cancelled;
    }

    public boolean isPending() {
      return pending && !cancelled;
    }
  }
}
