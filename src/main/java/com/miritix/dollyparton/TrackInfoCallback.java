package com.miritix.dollyparton;

/**
 * Receives the tags read by AssetInfoTask or ItemInfoTask, on the main thread.
 */
public interface TrackInfoCallback {

    /**
     * @param info the tags, or null when none could be read
     */
    void onTrackInfo(TrackInfo info);
}
