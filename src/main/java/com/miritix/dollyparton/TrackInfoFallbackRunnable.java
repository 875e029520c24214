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
        audio.removeDialog(3);
        Audio543410.resetTrackInfoDialog(audio);
        // Prepared here before the fields are set, unlike in TrackInfoLoadListener.
        Audio543410.prepareTrackInfoDialog(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio543410.refreshTrackInfoDialog(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
