package com.miritix.dollyparton;

final class TrackInfoLoadListener implements TrackInfoCallback {
    final Audio543410 audio;

    final AudioItem item;

    TrackInfoLoadListener(final Audio543410 audio, final AudioItem audioItem) {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackMetadata) {
        // The progress dialog is removed before the fields are refilled and the info dialog is shown.
        audio.removeDialog(Audio543410.DIALOG_ID_UPDATING_STATS);
        audio.stopTitleBlink();
        audio.trackInfoTitle = item.title;

        // Null metadata clears artist, album and year, so values from an earlier track are not
        // shown.
        if (trackMetadata != null) {
            audio.trackInfoArtist = trackMetadata.artist;
            audio.trackInfoAlbum = trackMetadata.album;
            audio.trackInfoYear = trackMetadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The flag is set before the info dialog is prepared and shown.
        audio.showingTrackInfo = true;
        audio.trackInfoScrollY = 0;
        audio.showDialog(Audio543410.DIALOG_ID_TRACK_INFO);
    }
}
