/*
 * Passes a resolved track lookup to the activity for display. On error code -3 or -1 it keeps the
 * returned text in the activity's lastBadHtml, and it ignores every other error code.
 */
package com.miritix.dollyparton;

// Receives the result of an online track info lookup for an item.
final class Audio543405StatusCallback implements MetadataFetchTask.StatusCallback {
    final Audio543405 activity;
    final AudioItem item;

    Audio543405StatusCallback(Audio543405 audio543405, AudioItem audioitem) {
        activity = audio543405;
        item = audioitem;
    }

    @Override
    public final void onResult(AudioResult resolvedtrack) {
        activity.showTrackInfo(item, resolvedtrack);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) {
            activity.lastBadHtml = s;
            return;
        }
    }
}
