package com.miritix.dollyparton;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset: execute(getAssets().openFd(path)). The descriptor is closed
 * when the tags have been read.
 */
public class AssetInfoTask extends InfoLoadTask<AssetFileDescriptor> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The asset is not a media file the retriever can read.
            return null;
        } finally {
            release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onTrackInfo((TrackInfo) result);
    }
}
