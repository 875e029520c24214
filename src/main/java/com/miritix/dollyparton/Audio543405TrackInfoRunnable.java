/*
 * Opens the track-info dialog straight from the item, without fetched metadata: it closes the
 * progress dialog, stops the title blink and fills the fields.
 */
package com.miritix.dollyparton;

// Shows the track info dialog with only the item's own title and description.
final class Audio543405TrackInfoRunnable implements Runnable {
    final Audio543405 activity;
    final AudioItem item;

    Audio543405TrackInfoRunnable(Audio543405 audio543405, AudioItem audioitem) {
        activity = audio543405;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio543405.DIALOG_GET_TRACK_INFO);
        activity.stopTitleBlink();
        // Artist, album, year and the Shoutcast field are cleared, so values from an earlier
        // lookup do not appear.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio543405.DIALOG_TRACK_INFO);
    }
}
