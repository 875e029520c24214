/*
 * Holds a playlist track's text fields, address and source, and uses the uri and source to tell
 * whether tracks are remote, downloadable or the same. It travels between components as a
 * Parcelable: strings first, then the source's enum name, then the index.
 */
package com.miritix.dollyparton;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its text, its address and where it comes from.
 */
public class AudioItem implements Parcelable {

  /**
   * Where a track comes from, named by the token in the screen's track_types array.
   */
  public enum Source {
    ASSET("asset"),
    REMOTE("remote"),
    LIVE_STREAM("live"),
    PLAYLIST("playlist");

    final String token;

    Source(String token) {
      this.token = token;
    }

    public boolean isLiveStream() {
      return this == LIVE_STREAM;
    }

    /**
     * The source named by a track_types token; unknown tokens are remote files.
     */
    static Source fromToken(String token) {
      for (Source source : values()) {
        if (source.token.equals(token)) {
          return source;
        }
      }
      return REMOTE;
    }
  }

  /**
   * Its uri is null, so matches returns false both when called on it and when it is passed as the
   * other item.
   */
  private static final AudioItem EMPTY = new AudioItem(null, null, null, Source.REMOTE);

  public String title;
  public String description;
  public String artist;
  public String album;
  public String year;
  public String uri;
  public Source source;

  /**
   * Stays -1 until code in the package assigns it; getIndex returns it as is.
   */
  int index = -1;

  public AudioItem(String uri, String title, String description, Source source) {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.source = source;
  }

  public static AudioItem empty() {
    return EMPTY;
  }

  public boolean isAsset() {
    return source == Source.ASSET;
  }

  /**
   * The uri is a network address.
   */
  public boolean isRemote() {
    return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
  }

  public boolean isDownloadable() {
    // A live stream with an http uri counts as remote but not as downloadable.
    return isRemote() && !source.isLiveStream();
  }

  public boolean matches(AudioItem other) {
    // A null uri never matches, not even another null uri.
    return other != null && uri != null && uri.equals(other.uri) && source == other.source;
  }

  public static boolean areSame(AudioItem a, AudioItem b) {
    return a != null && a.matches(b);
  }

  public int getIndex() {
    return index;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order must match the read order in createFromParcel field for field.
    dest.writeString(title);
    dest.writeString(description);
    dest.writeString(artist);
    dest.writeString(album);
    dest.writeString(year);
    dest.writeString(uri);
    // The enum name, not the token, is written, because the reader restores it with
    // Source.valueOf.
    dest.writeString(source.name());
    dest.writeInt(index);
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      String title = in.readString();
      String description = in.readString();
      String artist = in.readString();
      String album = in.readString();
      String year = in.readString();
      // The uri is set afterwards because it follows year in the parcel.
      AudioItem item = new AudioItem(null, title, description, null);
      item.artist = artist;
      item.album = album;
      item.year = year;
      item.uri = in.readString();
      item.source = Source.valueOf(in.readString());
      item.index = in.readInt();
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
