package com.miritix.dollyparton;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file itself) and saves that file. Answers SAVED or ERROR with all the
 * extras it was given (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started with startForegroundService,
 * so it goes to the foreground itself.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override // Service
    public void onCreate()
    {
        super.onCreate();

        // On the channel AudioCacheService creates; the notification goes when this service stops.
        startForeground(R.id.audio_cache_updater_notification,
            new NotificationCompat.Builder(this, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .build()
        );
    }

    @Override // IntentService
    protected void onHandleIntent(final Intent intent)
    {
        final String fileName = intent.getStringExtra("com.miritix.dollyparton.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.miritix.dollyparton.extra.KEY");
        final File file = getFileStreamPath(fileName);

        String action = "com.miritix.dollyparton.AudioCacheUpdater.broadcast.ERROR";
        try
        {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null)
            {
                map = (file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null));
            }
            map.setPath(key, intent.getStringExtra("com.miritix.dollyparton.extra.PATH"));
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.writeTo(file);
            action = "com.miritix.dollyparton.AudioCacheUpdater.broadcast.SAVED";
        }
        catch (IOException | JSONException e)
        {
            e.printStackTrace();
        }

        final Intent resultIntent = new Intent(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
