package com.miritix.dollyparton;

/**
 * Stop showing the progress dialog, then show track info.
 */
final class Audio543396TrackInfoCallback
    implements TrackInfoCallback {
  
  final Audio543396 outer;
  final AudioItem item;
  
  Audio543396TrackInfoCallback(Audio543396 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  /**
   * Fills the track info fields from the fetched details, or empties them when
   * none were found, and shows the track info dialog.
   *  
   * @param info fetched track details (may be null)
   */
  @Override
  public final void onTrackInfo(TrackInfo info) {
    // We're coming back from get track info thread, remove the progress dialog
    // if shown
    outer.removeDialog(3);
    
    // Runs only after the progress dialog is removed, before any track fields change.
    outer.stopRefreshSpinner();
    
    outer.trackInfoTitle = item.title;
    
    if (info != null) {
      outer.trackInfoArtist = info.artist;
      outer.trackInfoAlbum = info.album;
      outer.trackInfoYear = info.year;
    } else {
      // Empty strings rather than null, so values from an earlier track are cleared when no
      // details were found.
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;

    outer.showingTrackInfo = true;

    // Called after the fields are filled, whereas the runnable variant calls it before filling them.
    outer.trackInfoScrollY = 0;
      
    outer.showDialog(2);
  }
  
}
