/*
 * Passes a metadata fetch result for one item on to the activity's track info display; on error it
 * stores the message only for codes -3 and -1.
 */
package com.miritix.dollyparton;

final class TrackInfoResultListener implements MetadataFetchTask.StatusCallback {
    final Audio543410 audio;

    final AudioItem item;

    TrackInfoResultListener(final Audio543410 audio, final AudioItem audioItem) {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(final AudioResult track) {
        audio.showTrackInfo(item, track);
    }

    @Override
    public final void onError(final String message, final int code) {
        // Any other code is ignored, leaving lastBadHtml as it was.
        switch (code) {
            case -3:
            case -1:
                audio.lastBadHtml = message;
                break;
        }
    }
}
