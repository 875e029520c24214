/*
 * Loads one saved cache file per request on the IntentService worker thread. It hands the parsed
 * map to AudioCacheService under the file name and reports the outcome by local broadcast, which
 * only receivers in this process hear.
 */
package com.miritix.dollyparton;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app-private cache file named by FILENAME, publishes its map with
 * AudioCacheService.registerCacheMap and answers LOADED, FILE_NOT_FOUND or ERROR, each with
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override // IntentService
    protected void onHandleIntent(final Intent intent)
    {
        final String fileName = intent.getStringExtra("com.miritix.dollyparton.extra.FILENAME");
        final File file = getFileStreamPath(fileName);

        // The action stays FILE_NOT_FOUND when no file exists. A read or JSON failure skips
        // registerCacheMap, so no partial map is published and the answer becomes ERROR.
        String action = "com.miritix.dollyparton.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        if (file.exists())
        {
            try
            {
                AudioCacheService.registerCacheMap(fileName, AudioCacheMap.readFrom(file));
                action = "com.miritix.dollyparton.AudioCacheLoader.broadcast.LOADED";
            }
            catch (IOException | JSONException e)
            {
                e.printStackTrace();
                action = "com.miritix.dollyparton.AudioCacheLoader.broadcast.ERROR";
            }
        }

        final Intent resultIntent = new Intent(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.miritix.dollyparton.extra.FILENAME", fileName);
        // MERGE_AND_DELETE is not acted on here; it is only passed back, and it is false when the
        // request lacks it.
        resultIntent.putExtra("com.miritix.dollyparton.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.miritix.dollyparton.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
