/*
 * Shows the track info dialog from the item's own title and description alone, after removing the
 * progress dialog and stopping the title blink.
 */
package com.miritix.dollyparton;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio543410 audio;

    final AudioItem item;

    TrackInfoFallbackRunnable(final Audio543410 audio, final AudioItem audioItem) {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio543410.DIALOG_ID_UPDATING_STATS);
        audio.stopTitleBlink();
        audio.trackInfoScrollY = 0;
        audio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so values left from an earlier track are
        // not shown.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio543410.DIALOG_ID_TRACK_INFO);
    }
}
