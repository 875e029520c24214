/*
 * Receives the TrackInfo found for an item and shows it in the activity's track-info dialog,
 * taking artist, album and year from the result and title and description from the item, with the
 * scroll position reset to the top.
 */
package com.miritix.dollyparton;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
    final Audio543425 outer;
    final AudioItem item;
    TrackInfoCallbackImpl(Audio543425 audioActivity,
            AudioItem audioItem) {
        outer = audioActivity;
        item = audioItem;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is removed before the info dialog is shown at the end.
        outer.removeDialog(Audio543425.DIALOG_GETTING_TRACK_INFO);
        outer.stopTitleBlink();

        // A null result still opens the dialog, with artist, album and year left empty and only
        // the item's title and description shown.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoTitle = item.title;
            outer.trackInfoYear = trackInfo.year;
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoTitle = item.title;
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
        }

        outer.trackInfoScrollY = 0;

        outer.showingTrackInfo = true;
        outer.updateRefreshVisibility();
        outer.showDialog(Audio543425.DIALOG_TRACK_INFO);
    }
}
