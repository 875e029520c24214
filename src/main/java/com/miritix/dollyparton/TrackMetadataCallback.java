/*
 * Passes fetched metadata with its item to the activity's showTrackInfo; on failure it records the
 * error text in lastBadHtml for codes -1 and -3 and ignores every other code.
 */
package com.miritix.dollyparton;

final class TrackMetadataCallback implements MetadataFetchTask.StatusCallback {
    final Audio543425 outer;
    final AudioItem item;
    TrackMetadataCallback(Audio543425 audioActivity, AudioItem audioItem) {
        outer = audioActivity;
        item = audioItem;
    }
    @Override
    public final void onResult(AudioResult metadata) {
        outer.showTrackInfo
            (item, metadata); }
    @Override
    public final void onError(String error, int code) {
        // Remember the stream uri as bad only for these two error codes
        if ((code == -3) ||
            (code == -1)) {
            outer.lastBadHtml = error;
        }
    }
}
