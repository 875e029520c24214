package com.miritix.dollyparton;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the three track-info lookups (stream status, asset tags, item tags). A screen keeps the
 * running lookup in a field of this type and stops it with cancel(true), which also interrupts the
 * worker thread. A cancelled lookup delivers nothing; otherwise the callback runs on the main thread.
 */
public abstract class InfoLoadTask<P> extends AsyncTask<P, Void, Object> {

    /**
     * Title, artist, album and year (or the year of the date) of the retriever's source; null when
     * it has none of them.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (info.year == null) {
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            info.year = date != null && date.length() > 4 ? date.substring(0, 4) : date;
        }
        if (info.title == null && info.artist == null && info.album == null && info.year == null) {
            return null;
        }
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
