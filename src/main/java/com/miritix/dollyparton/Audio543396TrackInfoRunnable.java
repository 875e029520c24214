/*
 * Run on the activity when track details could not be fetched: it closes progress dialog 3, stops
 * the spinner, resets the scroll, fills the fields from the item's title and description only, and
 * shows dialog 2.
 */
package com.miritix.dollyparton;

/**
 * Stop showing the progress dialog, then show track info.
 */
final class Audio543396TrackInfoRunnable implements Runnable {
  
  final Audio543396 outer;
  final AudioItem item;
  
  Audio543396TrackInfoRunnable(Audio543396 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.stopRefreshSpinner();
    outer.trackInfoScrollY = 0;

    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.showingTrackInfo = true;

    outer.showDialog(2);
  }
  
}
