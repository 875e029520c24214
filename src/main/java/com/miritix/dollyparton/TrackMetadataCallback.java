package com.miritix.dollyparton;

final class TrackMetadataCallback implements AudioResolver.PlaybackCallback {
    final Audio543425 outer;
    final AudioItem item;
    TrackMetadataCallback(Audio543425 audioActivity, AudioItem audioItem) {
        outer = audioActivity;
        item = audioItem;
    }
    @Override
    public final void onResult(AudioResult metadata) {
        Audio543425.showTrackInfo
            (outer, item, metadata); }
    @Override
    public final void onError(String error, int code) {
        // Keep the error text only for these two error codes
        if ((code == -3) ||
            (code == -1)) {
            outer.lastBadHtml = error;
        }
    }
}
