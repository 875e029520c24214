/*
 * Shows the track-info dialog built from the item alone: it removes the progress dialog, stops the
 * title blink, fills the activity's fields with the item's title and description, blanks the
 * others, resets scrolling and sets showingTrackInfo.
 */
package com.miritix.dollyparton;

final class ResolveTrackRunnable implements Runnable {
    final Audio543425 outer;
    final AudioItem item;
    ResolveTrackRunnable(Audio543425 audioActivity, AudioItem audioItem) {
        outer = audioActivity;
        item = audioItem;
    }
    @Override
    public final void run() {
        outer.removeDialog(Audio543425.DIALOG_GETTING_TRACK_INFO);
        outer.stopTitleBlink();
        outer.updateRefreshVisibility();
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoTitle = item.title;
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription =
            item.description;

        outer.trackInfoScrollY = 0;

        outer.showingTrackInfo = true;
        outer.showDialog(Audio543425.DIALOG_TRACK_INFO);
    }
}
