package com.miritix.dollyparton;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to the app-private file
 * of that name and answers SAVED or ERROR with FILENAME. Started with startForegroundService, so
 * it goes to the foreground itself.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override // Service
    public void onCreate()
    {
        super.onCreate();

        // On the channel AudioCacheService creates; the notification goes when this service stops.
        startForeground(R.id.audio_cache_saver_notification,
            new NotificationCompat.Builder(this, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .build()
        );
    }

    @Override // IntentService
    protected void onHandleIntent(final Intent intent)
    {
        final String fileName = intent.getStringExtra("com.miritix.dollyparton.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);

        String action = "com.miritix.dollyparton.AudioCacheSaver.broadcast.ERROR";
        if (map != null)
        {
            try
            {
                map.writeTo(getFileStreamPath(fileName));
                action = "com.miritix.dollyparton.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException | JSONException e)
            {
                e.printStackTrace();
            }
        }

        final Intent resultIntent = new Intent(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.miritix.dollyparton.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
