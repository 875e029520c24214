package com.miritix.dollyparton;

// Fills in the track info fields from the fetched metadata and shows the track info dialog.
final class Audio543405$17 implements TrackLoadListener {
    final Audio543405 activity;
    final AudioItem item;

    Audio543405$17(Audio543405 audio543405, AudioItem audioitem) {
        activity = audio543405;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackmetadata) {
        activity.removeDialog(3);
        activity.stopTitleBlink();
        activity.trackInfoTitle = item.title;
        if (trackmetadata != null) {
            activity.trackInfoArtist = trackmetadata.artist;
            activity.trackInfoAlbum = trackmetadata.album;
            activity.trackInfoYear = trackmetadata.year;
        } else {
            // Null metadata blanks these fields, so values from an earlier track are not shown.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // There is no shoutcast info for a single item, so it is always cleared before the dialog
        // opens.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.clearTrackInfo();
        activity.showingTrackInfo = true;
        // Runs after every field is assigned, so the dialog shows this item's values.
        activity.updateTrackInfoViews();
        activity.showDialog(2);
    }
}
