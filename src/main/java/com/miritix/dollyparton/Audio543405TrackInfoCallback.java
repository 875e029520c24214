/*
 * When fetched metadata arrives, closes the progress dialog, stops the title blink, fills the
 * activity's track-info fields and opens the track-info dialog.
 */
package com.miritix.dollyparton;

// Fills in the track info fields from the fetched metadata and shows the track info dialog.
final class Audio543405TrackInfoCallback implements TrackInfoCallback {
    final Audio543405 activity;
    final AudioItem item;

    Audio543405TrackInfoCallback(Audio543405 audio543405, AudioItem audioitem) {
        activity = audio543405;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackmetadata) {
        activity.removeDialog(Audio543405.DIALOG_GET_TRACK_INFO);
        activity.stopTitleBlink();
        activity.trackInfoTitle = item.title;
        // With null metadata, artist, album and year are set to empty strings, so the dialog still
        // opens with the item's own title and description.
        if (trackmetadata != null) {
            activity.trackInfoArtist = trackmetadata.artist;
            activity.trackInfoAlbum = trackmetadata.album;
            activity.trackInfoYear = trackmetadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // showingTrackInfo is set before showDialog, so the flag is already true while the dialog
        // is being created.
        activity.showingTrackInfo = true;
        activity.showDialog(Audio543405.DIALOG_TRACK_INFO);
    }
}
