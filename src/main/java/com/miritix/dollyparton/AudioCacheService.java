/*
 * Keeps the download state of audio items for one named cache file at a time and coordinates the
 * helper services that download, load, save and update that data. Requests arrive through
 * onStartCommand, a bound ServiceBinder or the AudioCache methods, and work is handed to
 * FileDownloader, AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater as service intents. Their
 * results come back as local broadcasts to four inner receivers, which update the current
 * AudioCacheMap, the pending-download set and the active-download count, then rebroadcast
 * AudioCache events for the rest of the app. While any download started here is active the service
 * runs in the foreground; when the count drops to zero it saves the map if it changed and leaves
 * the foreground. Maps are shared across instances through a static registry keyed by cache file
 * name, and prefetched files known to be absent are remembered in SharedPreferences.
 */
package com.miritix.dollyparton;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCache by delegating each item query and update to the current cacheMap, so every
 * answer refers to whichever cache file is current at the moment of the call.
 */
public class AudioCacheService extends Service implements AudioCache
{
    // The name of the audio cache file currently in use.
    private String currentFileName;

    // The name of the cache file that is currently pending for load.
    private String loadingFileName;

    // The name of the cache file that is currently pending for save.
    private String savingFileName;

    // The next file name that should be loaded once the current save completes.
    private String nextFileName;

    // Cache data for the current cache file.
    AudioCacheMap cacheMap;

    /**
     * Obtained in onCreate; it creates the download channel on Android O and later and posts
     * progress updates under the same id that startForeground uses, so progress replaces the
     * foreground notification instead of adding a second one.
     */
    private NotificationManager notificationManager;

    // Used for local broadcasts.
    LocalBroadcastManager localBroadcastManager;

    // Keys of downloads started by this service that have not finished yet.
    private Set<String> pendingDownloads;

    // Track the number of active downloads.  We will use this count to start and stop the
    // foreground state for this service.
    private int activeDownloads;

    // The last time, based on System.currentTimeMillis(), a cache save completed.
    private long lastSavedTime;

    // The last time, based on System.currentTimeMillis(), the cache was updated in memory as a
    // result of other work.  We use this value to figure out if we need to save the cache back to
    // disk.
    private long lastModifiedTime;

    /**
     * Created lazily by getNotificationBuilder and reused for every download notification; callers
     * set its content text before each build, so the builder carries the text of the most recent
     * update.
     */
    private NotificationCompat.Builder notificationBuilder;

    // Cache maps registered by file name, shared across service instances.
    private static Map< String, AudioCacheMap > sCacheMaps;

    /**
     * Each receiver is created and registered in onCreate only while its field is still null, and
     * unregistered and cleared in onDestroy, so one service instance never holds two registrations
     * of the same receiver.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    
    /**
     * When non-null, itemCallback forwards every item status change to it after the STATUS_CHANGE
     * broadcast has been sent.
     */
    private AudioCache.StatusCallback statusListener;
    
    /**
     * Given to every AudioCacheMap this service creates or adopts, so deletes the map performs are
     * reported the same way deleteItem reports its own: a DELETED broadcast on success, or an
     * ERROR broadcast with a localized message naming the path.
     */
    private AudioCacheMap.DeleteCallback mapCallback =
        new AudioCacheMap.DeleteCallback()
    {
        @Override // DeleteCallback
        public final void onDeleteResult(final String key, final String path, final boolean deleted)
        {
            // A failed delete changes no item state here; only the error message is broadcast,
            // with the key as the FILE extra.
            if (deleted)
            {
                broadcastDeleted(key, path);
                return;
            }
            final String message = getString(R.string.unable_to_delete_file, path);
            broadcastErrorMessage(key, message);
        }
    };

    /**
     * Attached as the statusCallback of the current map; each status change moves lastModifiedTime
     * forward, which is what isModified compares against lastSavedTime before a save.
     */
    private AudioCache.StatusCallback itemCallback =
        new AudioCache.StatusCallback()
    {
        @Override // AudioCache.StatusCallback
        public final void onStatusChanged(final String key, final CacheItem.CacheState state)
        {
            // Besides the two LOADED paths of the loader receiver, this is the only place
            // lastModifiedTime moves, so changes that raise no status callback do not count as
            // modifications for isModified.
            lastModifiedTime = System.currentTimeMillis();
            
            final Intent intent = new Intent();
            intent.setAction("com.miritix.dollyparton.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its enum name string, so receivers can rebuild it with
            // CacheState.valueOf; the item key goes under the FILE extra.
            intent.putExtra("com.miritix.dollyparton.extra.STATUS", state.name());
            intent.putExtra("com.miritix.dollyparton.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            
            if (statusListener != null)
            {
                statusListener.onStatusChanged(key, state);
            }
        }
    };

    // Handles results from AudioCacheUpdater.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        /**
         * Each action releases a download only when its key is still in pendingDownloads;
         * releasing removes the key, drops the set once it is empty and decrements
         * activeDownloads, saving and leaving the foreground when the count reaches zero.
         */
        @Override // BroadcastReceiver
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.miritix.dollyparton.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String key = intent.getStringExtra("com.miritix.dollyparton.extra.KEY");
                // Broadcasts without a non-empty KEY are ignored entirely, including their
                // autoplay request.
                if (key != null && key.length() > 0)
                {
                    final String path = intent.getStringExtra("com.miritix.dollyparton.extra.PATH");

                    final boolean autoplay = intent.getBooleanExtra("com.miritix.dollyparton.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        // The PendingIntent comes from the original download request; if its
                        // creator has cancelled it, send throws CanceledException, which is
                        // swallowed so the download is still recorded below.
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.miritix.dollyparton.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex)
                            {
                            }
                        }
                    }

                    // The pending check must come before the removal below; a key found here is
                    // one this service submitted, so its result also frees one active-download
                    // slot.
                    if (isPendingDownload(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        // Example: with two downloads started here activeDownloads is 2; this
                        // result drops it to 1 and the service stays in the foreground; the second
                        // result drops it to 0, which saves the map if it changed and removes the
                        // notification.
                        activeDownloads--;
                        // The count is clamped at zero so an unmatched result cannot leave it
                        // negative for the next startDownload to count from.
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            flushIfModified();
                            // stopForeground(true) also removes the download notification;
                            // flushIfModified runs first, while the service is still in the
                            // foreground.
                            stopForeground(true);
                        }

                        return;
                    }
                    
                    // Otherwise the download belongs to another cache file; still report it.
                    broadcastDownloaded(key, path);
                }
            }
            else if ("com.miritix.dollyparton.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // Unlike the FileDownloader cancel path, no item status changes here; only the
                // pending entry and the active count are released.
                final String key = intent.getStringExtra("com.miritix.dollyparton.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    // Only release the download if this service is still tracking it.
                    if (isPendingDownload(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            flushIfModified();
                            stopForeground(true);
                        }

                        return;
                    }
                }
            }
            else if ("com.miritix.dollyparton.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                // An updater failure sends no error broadcast; its only effect is releasing the
                // download slot when the key is pending.
                final String key = intent.getStringExtra("com.miritix.dollyparton.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    // Only release the download if this service is still tracking it.
                    if (isPendingDownload(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            flushIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Handles download broadcasts from FileDownloader.
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Every FileDownloader action is filtered the same way: it is applied to the current map
         * when the broadcast names the current cache file or the map already tracks the URI, and
         * dropped otherwise, except that a DOWNLOADED result for another cache file is also
         * forwarded to AudioCacheUpdater.
         */
        @Override // BroadcastReceiver
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            // Whether this download was started for the current cache file.
            final String fileName = intent.getStringExtra("com.miritix.dollyparton.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while cache file A was current carries A; if the service
            // has since switched to B, isCurrentFileName is false and only cacheMap.isTracked
            // decides whether the event touches the map.
            final boolean isCurrentFileName = (fileName != null && fileName.equals(currentFileName));

            if ("com.miritix.dollyparton.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.miritix.dollyparton.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Ignore keys that the current cache map doesn't track, unless the download
                    // belongs to the current cache file.
                    if (isCurrentFileName || cacheMap.isTracked(fromUri))
                    {
                        // Marking the key pending here does not change activeDownloads; only
                        // startDownload increments that count.
                        final String filePath = intent.getStringExtra("com.miritix.dollyparton.extra.TO_PATH");

                        // Mark the item as downloading.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                        // Track it as a pending download.
                        addPendingDownload(fromUri);

                        // The event is re-announced as an AudioCache broadcast with the same
                        // FROM_URI and TO_PATH extras, so the rest of the app can follow downloads
                        // through AudioCache actions alone.
                        final Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.miritix.dollyparton.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.miritix.dollyparton.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.miritix.dollyparton.extra.TO_PATH", filePath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            // This is a plain if rather than else-if, but the actions are distinct, so at most one
            // branch runs per broadcast.
            if ("com.miritix.dollyparton.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.miritix.dollyparton.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Ignore keys that the current cache map doesn't track, unless the download
                    // belongs to the current cache file.
                    if (isCurrentFileName || cacheMap.isTracked(fromUri))
                    {
                        final String filePath = intent.getStringExtra("com.miritix.dollyparton.extra.TO_PATH");

                        // Mark the item as downloaded.
                        cacheMap.setFlag(fromUri, true);
                        // The status is set only after the flag, so the flag is already in place
                        // when the status change is reported.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        final boolean autoplay = intent.getBooleanExtra("com.miritix.dollyparton.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            // As in the updater receiver, a cancelled PendingIntent is ignored and
                            // the rest of the completion still runs.
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.miritix.dollyparton.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex)
                                {
                                }
                            }
                        }

                        // Only downloads of the current cache file, or ones still pending here,
                        // count against the active downloads.
                        final boolean unlock = (isCurrentFileName || isPendingDownload(fromUri));
                        // unlock was captured before this removal; calling isPendingDownload after
                        // it would always report false for this key.
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        // DOWNLOADED is broadcast whether or not this result counts against
                        // activeDownloads.
                        broadcastDownloaded(fromUri, filePath);

                        if (unlock)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                flushIfModified();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file; record it there through
                    // AudioCacheUpdater.
                    if (!isCurrentFileName)
                    {
                        // A result for another cache file is forwarded when the file name, URI and
                        // path are all non-empty, to AudioCacheUpdater, whose SAVED, CANCELLED and
                        // ERROR broadcasts are handled by AudioCacheUpdaterReceiver; this runs
                        // even when the block above already updated the current map because it
                        // tracks the URI.
                        final String filePath = intent.getStringExtra("com.miritix.dollyparton.extra.TO_PATH");
                        if (fileName != null && fileName.length() > 0 &&
                            fromUri != null && fromUri.length() > 0 &&
                            filePath != null && filePath.length() > 0)
                        {
                            final Intent updaterIntent = new Intent(
                                "com.miritix.dollyparton.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class
                            );
                            if (intent != null)
                            {
                                // Copying the original extras first carries AUTOPLAY and
                                // AUTOPLAY_INTENT along to AudioCacheUpdater; the explicit puts
                                // that follow override any same-named extras.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.miritix.dollyparton.extra.AUDIO_CACHE_FILENAME", fileName);

                            updaterIntent.putExtra("com.miritix.dollyparton.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.miritix.dollyparton.extra.PATH", filePath);
                            // On Android O and later, startForegroundService obliges
                            // AudioCacheUpdater to call startForeground promptly after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.miritix.dollyparton.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.miritix.dollyparton.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                    (isCurrentFileName || cacheMap.isTracked(fromUri)))
                {
                    // Missing byte counts default to 0.
                    final long progressBytes = intent.getLongExtra("com.miritix.dollyparton.extra.PROGRESS_BYTES", 0);
                    final long totalLength = intent.getLongExtra("com.miritix.dollyparton.extra.TOTAL_BYTES", 0);
                    final String filePath = intent.getStringExtra("com.miritix.dollyparton.extra.TO_PATH");

                    // Show only the file name part of the target path.
                    String cmoTitle = "";
                    // Example: "/data/cache/song.mp3" has its last slash at index 11, giving
                    // "song.mp3"; a path with only backslashes falls back to the last backslash,
                    // and a path with neither separator is shown whole.
                    if (filePath != null)
                    {
                        int chop = filePath.lastIndexOf('/');
                        if (chop < 0)
                        {
                            chop = filePath.lastIndexOf('\\');
                        }

                        cmoTitle = (chop >= 0 ? filePath.substring(chop + 1) : filePath);
                    }

                    // The shared builder gets the latest name and byte counts and is reposted
                    // under the foreground notification's id, so the existing download
                    // notification is updated in place.
                    final Notification notification =
                        getNotificationBuilder()
                        .setContentText(cmoTitle)
                        .setProgress((int)totalLength, (int)progressBytes, false)
                        .build()
                    ;
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.miritix.dollyparton.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.miritix.dollyparton.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                    (isCurrentFileName || cacheMap.isTracked(fromUri)))
                {
                    // Any tracked key is marked CANCELLED, but the download slot is released only
                    // when the key was pending here or the broadcast names the current cache file.
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                    if (isCurrentFileName || isPendingDownload(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            flushIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.miritix.dollyparton.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.miritix.dollyparton.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                    (isCurrentFileName || cacheMap.isTracked(fromUri)))
                {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

                    final String errorMessage = intent.getStringExtra("com.miritix.dollyparton.extra.ERROR_MESSAGE");
                    // A non-empty ERROR_MESSAGE from the downloader is forwarded with the URI as
                    // FILE; without one, broadcastError sends the error with neither message nor
                    // key.
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.miritix.dollyparton.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // As broadcastErrorMessage sends it: the message and the key.
                        errorIntent.putExtra("com.miritix.dollyparton.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.miritix.dollyparton.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                    {
                        broadcastError();
                    }

                    // The ERROR status above is set for any tracked key; the slot release follows
                    // the same rule as the cancel path.
                    if (isCurrentFileName || isPendingDownload(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            flushIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Handles results from AudioCacheLoader.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        /**
         * Only the MERGE_AND_DELETE results, which come from prefetchFile, ignore loadingFileName;
         * every other result is matched against loadingFileName or currentFileName so results of
         * an abandoned load are dropped.
         */
        @Override // BroadcastReceiver
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.miritix.dollyparton.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.miritix.dollyparton.extra.FILENAME");
                if (fileName != null && fileName.length() > 0)
                {
                    // A prefetched file was loaded and has to be merged into the current data.
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.miritix.dollyparton.extra.MERGE_AND_DELETE", false);
                    // Example: with current file A and a map registered for prefetched file B, the
                    // current map is folded into B's map via mergeFrom, that map becomes current
                    // and is registered under A, B's stream file is deleted, B is marked not found
                    // and removed from the registry, and LOADED is broadcast naming B.
                    if (mergeAndDelete)
                    {
                        // The loaded map takes over the current entries and replaces the current
                        // map; the file on disk is then deleted.
                        boolean refreshCurrent = false;
                        if (fileName != null && fileName.length() > 0)
                        {
                            // A merge result naming the current file, or one with no registered
                            // map, changes nothing and sends no broadcast.
                            if (!fileName.equals(currentFileName))
                            {
                                final AudioCacheMap map = getCacheMap(fileName);
                                if (map != null)
                                {
                                    map.deleteCallback = mapCallback;
                                    map.statusCallback = itemCallback;
                                    if (map != cacheMap && cacheMap != null)
                                    {
                                        map.mergeFrom(cacheMap);
                                    }

                                    cacheMap = map;
                                    // Registering under currentFileName, not fileName, means a
                                    // later getCacheMap(currentFileName) returns the merged map.
                                    registerCacheMap(currentFileName, cacheMap);

                                    // Delete the merged file in the background.
                                    final File json = getFileStreamPath(fileName);
                                    final String jsonPath = json.getAbsolutePath();
                                    if (json.exists())
                                    {
                                        // The delete runs in a FileDeleteTask whose result is
                                        // ignored; the in-memory data is already merged at this
                                        // point.
                                        final FileDeleteTask operation = new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
                                        {
                                            @Override // DeleteResultListener
                                            public final void onResult(final boolean success)
                                            {
                                            }
                                        });
                                        operation.execute(jsonPath);
                                    }

                                    // Marking B not found makes later prefetchFile calls skip it,
                                    // since its entries now live in the current file's map.
                                    markNotFound(AudioCacheService.this, fileName);
                                    if (sCacheMaps != null)
                                    {
                                        sCacheMaps.remove(fileName);
                                    }

                                    refreshCurrent = true;
                                }
                            }
                        }

                        if (refreshCurrent)
                        {
                            // The merge counts as a modification, so the next flushIfModified
                            // saves the current file with the merged entries.
                            lastModifiedTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);
                        }

                        return;
                    }

                    // A non-merge load only applies when it is for the file still current, or when
                    // none is; results for a file switched away from are dropped here.
                    if (fileName.equals(currentFileName) || currentFileName.length() == 0)
                    {
                        // setCurrentFile with deleteFrom true adopts the map registered for
                        // fileName and folds the previous map into it, or creates a fresh map when
                        // none is registered; currentFileName may still be empty when the first
                        // file loads after creation.
                        setCurrentFile(fileName, true);

                        if (fileName.equals(nextFileName))
                        {
                            nextFileName = "";
                        }

                        // The load counts as a modification, so the loaded map is saved at the
                        // next flush even if no item changes afterward.
                        lastModifiedTime = System.currentTimeMillis();

                        broadcastLoaded(fileName);

                        // Cleared only after setCurrentFile: when this load was started by
                        // loadFile, the nested loadFile call inside setCurrentFile still sees
                        // loadingFileName equal to fileName and sends no second load.
                        loadingFileName = "";
                    }
                }

                return;
            }

            if ("com.miritix.dollyparton.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.miritix.dollyparton.extra.FILENAME");
                // A cancel for a load that is no longer awaited is ignored.
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastCancelled(fileName);

                    loadingFileName = "";
                }

                return;
            }

            if ("com.miritix.dollyparton.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                final String fileName = intent.getStringExtra("com.miritix.dollyparton.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.miritix.dollyparton.extra.MERGE_AND_DELETE", false);

                // Remember that the prefetched file doesn't exist.
                if (mergeAndDelete)
                {
                    // Only prefetch requests record the not-found mark; a regular load that misses
                    // is reported below without it.
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }

                // A missing file for a regular load is reported as a generic error and the pending
                // load is cleared, so a later loadFile for the same name is sent again.
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastError();

                    loadingFileName = "";
                }

                return;
            }

            if ("com.miritix.dollyparton.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String fileName = intent.getStringExtra("com.miritix.dollyparton.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.miritix.dollyparton.extra.MERGE_AND_DELETE", false);

                // Errors while prefetching are ignored.
                if (mergeAndDelete)
                {
                    return;
                }

                // As with a missing file, clearing loadingFileName lets a later loadFile retry the
                // same name.
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastError();

                    loadingFileName = "";
                }

                return;
            }
        }
    }

    // Handles results from AudioCacheSaver.
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        /**
         * Results are matched against savingFileName, so only the most recent save request is
         * honored; every outcome clears savingFileName and then starts the load waiting in
         * nextFileName, so a queued load starts only after the save it waited for has ended.
         */
        @Override // BroadcastReceiver
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.miritix.dollyparton.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.miritix.dollyparton.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    // lastSavedTime is taken when the SAVED broadcast arrives, not when the save
                    // was requested; isModified compares lastModifiedTime against it.
                    lastSavedTime = System.currentTimeMillis();

                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.miritix.dollyparton.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.miritix.dollyparton.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);

                    savingFileName = "";

                    // Load the next cache file if one is waiting.
                    if (nextFileName != null && nextFileName.length() > 0)
                    {
                        // loadFile clears nextFileName itself when the names match; the reset
                        // after it also covers the case where loadFile skipped the name because
                        // that file is already loading.
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }

                return;
            }
            
            if ("com.miritix.dollyparton.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.miritix.dollyparton.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    // A cancelled save leaves lastSavedTime unchanged, so the cache still counts
                    // as modified and the next flushIfModified saves again.
                    broadcastCancelled(fileName);
                    
                    savingFileName = "";
                    
                    if (nextFileName != null && nextFileName.length() > 0)
                    {
                        // Load the next cache file if necessary.
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
                
                return;
            }

            if ("com.miritix.dollyparton.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String fileName = intent.getStringExtra("com.miritix.dollyparton.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    // A failed save likewise leaves lastSavedTime unchanged, so the next
                    // flushIfModified tries again.
                    broadcastError();

                    savingFileName = "";

                    if (nextFileName != null && nextFileName.length() > 0)
                    {
                        // Load the next cache file if necessary.
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Runs before onCreate, so the map built here has only its delete callback; onCreate attaches
     * itemCallback and may replace the map, and loadingFileName and savingFileName stay null until
     * onCreate sets them.
     */
    public AudioCacheService()
    {
        super();

        currentFileName = "";
        nextFileName = "";

        cacheMap = new AudioCacheMap(mapCallback);
    }

    // ----------------------------------- Static Methods ----------------------------------------

    public static void registerCacheMap(final String fileName, final AudioCacheMap cacheMap)
    {
        // Null or empty names are ignored; ConcurrentHashMap rejects null values, which is why the
        // null-map case goes through remove.
        if (fileName != null && fileName.length() > 0)
        {
            // Registering a null map removes the entry.
            if (sCacheMaps == null)
            {
                // Created lazily on first registration; being static, the registry outlives any
                // one service instance and keeps each map put here until it is removed.
                sCacheMaps = new ConcurrentHashMap<>();
            }
            if (sCacheMaps != null)
            {
                if (cacheMap != null)
                {
                    sCacheMaps.put(fileName, cacheMap);
                }
                else
                {
                    sCacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when no map
     * is registered under the name; setCurrentFile treats null as having no data for the file yet.
     */
    public static AudioCacheMap getCacheMap(final String fileName)
    {
        AudioCacheMap map = null;
        if (fileName != null && fileName.length() > 0 && sCacheMaps != null)
        {
            map = sCacheMaps.get(fileName);
        }

        return map;
    }

    // ------------------------------------ Core Methods -----------------------------------------

    final void broadcastError()
    {
        // Sends the shared ERROR action with an empty FILE extra and no ERROR_MESSAGE extra,
        // unlike broadcastErrorMessage.
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.miritix.dollyparton.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.miritix.dollyparton.extra.FILE", "");
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Used by both delete paths; mapCallback passes the item key, which goes out as the FILE
     * extra.
     */
    final void broadcastErrorMessage(final String fileName, final String errorMessage)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.miritix.dollyparton.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.miritix.dollyparton.extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra("com.miritix.dollyparton.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(errorIntent);
    }
    
    /**
     * Sent after a regular load makes a file current and after a prefetched file is merged; in the
     * merge case the name is the prefetched file, not the current one.
     */
    final void broadcastLoaded(final String fileName)
    {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.miritix.dollyparton.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.miritix.dollyparton.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(loadedIntent);
    }
    
    /**
     * Sent for cancelled loads and cancelled saves alike, so listeners see one action for both.
     */
    final void broadcastCancelled(final String fileName)
    {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.miritix.dollyparton.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.miritix.dollyparton.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    final void broadcastDeleted(final String fromUri, final String toPath)
    {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.miritix.dollyparton.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.miritix.dollyparton.extra.FROM_URI", fromUri);
        deletedIntent.putExtra("com.miritix.dollyparton.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * Sent from both receivers after a completed download, with the same FROM_URI and TO_PATH pair
     * that the DELETED broadcast uses.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath)
    {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.miritix.dollyparton.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.miritix.dollyparton.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("com.miritix.dollyparton.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Switches cacheMap to the map registered for fileName, creating and loading one when none
     * exists, then records fileName as current.
     */
    private void setCurrentFile(final String fileName, final boolean deleteFrom)
    {
        AudioCacheMap target = getCacheMap(fileName);
        // With nothing registered, a fresh map replaces the current one. With deleteFrom it takes
        // over the entries in use, so downloads already started are still tracked.
        if (target == null)
        {
            // No data for this file yet: register a map for now, then load the file.
            final AudioCacheMap previous = cacheMap;
            cacheMap = new AudioCacheMap(mapCallback);
            cacheMap.statusCallback = itemCallback;
            if (deleteFrom && previous != null)
            {
                cacheMap.mergeFrom(previous);
            }

            registerCacheMap(fileName, cacheMap);

            loadFile(fileName);
        }
        else
        {
            // An adopted map gets this service's callbacks, replacing whatever callbacks it
            // carried, so its deletes and status changes are reported here.
            target.deleteCallback = mapCallback;
            target.statusCallback = itemCallback;

            // target != cacheMap keeps a map from being merged into itself when the file's map is
            // already current.
            if (deleteFrom && cacheMap != null && target != cacheMap)
            {
                target.mergeFrom(cacheMap);
            }

            cacheMap = target;
        }

        // Set even while the file still has to be loaded, so a LOADED result for it passes the
        // name check in AudioCacheLoaderReceiver.
        currentFileName = fileName;
    }

    /**
     * Sends a regular load to AudioCacheLoader unless the name is empty or that file is already
     * loading; requesting a different file replaces loadingFileName, so CANCELLED, FILE_NOT_FOUND
     * and ERROR results for the earlier file are then ignored.
     */
    final void loadFile(final String fileName)
    {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName))
        {
            final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.miritix.dollyparton.extra.FILENAME", fileName);

            // Set before startService; results arrive later through the loader receiver, which
            // compares names against this field.
            loadingFileName = fileName;

            startService(loadIntent);

            // A load issued for the queued next file removes it from the queue, so the saver
            // receiver does not load it a second time.
            if (fileName.equals(nextFileName))
            {
                nextFileName = "";
            }
        }
    }

    /**
     * Saves the current map under whatever name is given, even one other than currentFileName,
     * since startSave registers the map under that name.
     */
    private void saveCache(final String fileName)
    {
        startSave(fileName, cacheMap);
    }

    /**
     * fileName must not be null, since length() is called on it before any check.
     */
    public final void prefetchFile(final String fileName)
    {
        if (fileName.length() > 0)
        {
            // First check if this file is marked in the SharedPreferences set, as already known
            // not in storage.
            boolean fileIsKnownNotFound = false;

            if (fileName.length() > 0)
            {
                // Reads the same preferences file and notfound_ key prefix that markNotFound
                // writes; a missing key reads as false, so unknown files are tried.
                final SharedPreferences sharedPref = getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE
                );
                if (sharedPref != null)
                {
                    fileIsKnownNotFound = sharedPref.getBoolean("notfound_" + fileName, false);
                }
            }

            // Only enqueue the prefetch request if this is not the current file, and not known
            // from prior history not to exist in data storage.
            if (!fileIsKnownNotFound && !fileName.equals(currentFileName))
            {
                // The loaded data is merged into the current map by AudioCacheLoaderReceiver.
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.miritix.dollyparton.extra.FILENAME", fileName);

                // MERGE_AND_DELETE selects the merge path in AudioCacheLoaderReceiver and its
                // quieter handling of FILE_NOT_FOUND and ERROR; loadingFileName is not touched, so
                // a prefetch neither blocks nor replaces a regular load, and repeated prefetches
                // each send a request.
                loadIntent.putExtra("com.miritix.dollyparton.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * fileName must not be null. Example: with A current and B requested, A's map stays registered
     * under A and a save of A starts, then setCurrentFile(B, false) adopts B's registered map or
     * creates one and loads B, without carrying A's entries over.
     */
    public final void switchCache(final String fileName)
    {
        if (fileName.length() > 0)
        {
            if (cacheMap != null)
            {
                // Skip processing on a file that is the current cache name already.
                if (fileName.equals(currentFileName))
                {
                    return;
                }

                // Without a current file, the current data is merged into the new file's map.
                if (currentFileName == null || currentFileName.length() <= 0)
                {
                    // No save is started in this case, since there is no current name to save
                    // under.
                    setCurrentFile(fileName, true);
                    return;
                }

                // Keep the current map registered and save it before switching.
                registerCacheMap(currentFileName, cacheMap);

                startSave(currentFileName, cacheMap);
            }

            // Also reached when cacheMap is null, such as after onDestroy; nothing is saved then,
            // and a fresh map is created or a registered one adopted.
            setCurrentFile(fileName, false);
        }
    }

    /**
     * Only items the current map reports as QUEUED or DOWNLOADING get a cancel request; no status
     * changes here, and the item's state changes only when a CANCELLED broadcast arrives.
     */
    public final void cancelDownload(final String fileName)
    {
        if (cacheMap != null && fileName != null && fileName.length() > 0)
        {
            final CacheItem.CacheState state = cacheMap.getStatus(fileName);
            if (state == CacheItem.CacheState.QUEUED ||
                state == CacheItem.CacheState.DOWNLOADING)
            {
                final Intent cancelIntent = new Intent(
                    "com.miritix.dollyparton.FileDownloader.action.CANCEL",
                    null, getApplicationContext(),
                    FileDownloader.class
                );
                cancelIntent.putExtra("com.miritix.dollyparton.extra.FROM_URI", fileName);
                cancelIntent.putExtra("com.miritix.dollyparton.extra.TIMESTAMP", System.currentTimeMillis());

                cancelIntent.putExtra("com.miritix.dollyparton.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns false without touching anything unless there is a current map, a non-empty key, an
     * available network and an item the map reports as cached; in every other case it returns
     * true.
     */
    public final boolean deleteItem(final String fileName)
    {
        if (this.cacheMap != null && fileName != null && fileName.length() > 0 &&
            NetworkState.isAvailable())
        {
            if (this.cacheMap.isCached(fileName))
            {
                final String path = this.cacheMap.getPath(fileName);
                if (path != null && path.length() > 0)
                {
                    // Example: if the recorded file exists, deletion runs in a FileDeleteTask and
                    // true is returned at once, with the item reset to not cached and READY only
                    // when onResult reports success; if the file is already gone the same reset
                    // happens immediately; an empty path returns true with no change.
                    final File f = new File(path);
                    if (f.exists())
                    {
                        final FileDeleteTask operation = new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
                        {
                            @Override // DeleteResultListener
                            public final void onResult(final boolean success)
                            {
                                if (success)
                                {
                                    cacheMap.setFlag(fileName, false);
                                    cacheMap.setStatus(fileName, CacheItem.CacheState.READY);

                                    broadcastDeleted(fileName, path);

                                    return;
                                }

                                final String errorMessage = getString(R.string.unable_to_delete_file, path);
                                broadcastErrorMessage(fileName, errorMessage);
                            }
                        });
                        operation.execute(path);

                        return true;
                    }

                    // Mark the cache as no longer updated, so we can retry a download immediately.
                    cacheMap.setFlag(fileName, false);
                    cacheMap.setStatus(fileName, CacheItem.CacheState.READY);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Returns true when the key is already pending, already cached with an existing file, or was
     * just queued; returns false when there is no map, the key is empty, or the network is
     * unavailable, including a cached item whose file has vanished.
     */
    public final boolean startDownload(
        final String fileName, final boolean overwrite, final boolean autoplay,
        final PendingIntent autoplayIntent
    )
    {
        // Skip keys that are already being downloaded.
        final boolean isQueued = isPendingDownload(fileName);
        // A repeated request while the key is pending returns true without a second request, so
        // the autoplay and overwrite values of the repeat are dropped.
        if (isQueued)
        {
            return true;
        }

        if (cacheMap != null)
        {
            if (fileName != null && fileName.length() > 0)
            {
                // Unless an overwrite is requested, an item whose file already exists is reported
                // as ready without downloading it again.
                String path = null;
                if (!overwrite && cacheMap.isCached(fileName))
                {
                    path = cacheMap.getPath(fileName);

                    // Make sure the file actually exists
                    final File f = new File(path);
                    // When the cached path no longer exists, control falls through and the item
                    // downloads again to a newly generated path.
                    if (f.exists())
                    {
                        // The item is set to READY and ALREADY_IN_CACHE is sent instead of any
                        // download event; no foreground work or pending entry is created.
                        cacheMap.setStatus(fileName, CacheItem.CacheState.READY);

                        // Report this immediately to the other listening services via broadcast.
                        final Intent cachedIntent = new Intent();
                        cachedIntent.setAction("com.miritix.dollyparton.AudioCache.broadcast.ALREADY_IN_CACHE");
                        cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        cachedIntent.putExtra("com.miritix.dollyparton.extra.FROM_URI", fileName);
                        cachedIntent.putExtra("com.miritix.dollyparton.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(cachedIntent);

                        return true;
                    }
                }

                if (NetworkState.isAvailable())
                {
                    // QUEUED is set first, which makes the item eligible for cancelDownload before
                    // the downloader reports DOWNLOADING.
                    cacheMap.setStatus(fileName, CacheItem.CacheState.QUEUED);

                    // Make sure the directory we are saving to exists in storage.
                    final String cacheFolderParent = cacheMap.getDirectory();
                    final File cacheFolderParentFile = new File(cacheFolderParent);
                    // mkdirs creates any missing parent folders and returns false when they
                    // already exist; the result is not checked.
                    cacheFolderParentFile.mkdirs();

                    // Hand the download of the requested URI to FileDownloader.
                    path = cacheMap.generatePath(fileName);
                    // The generated path is stored in the map before the request is built, so the
                    // TO_PATH extra and later getFilePath calls agree.
                    cacheMap.setPath(fileName, path);

                    final Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.miritix.dollyparton.extra.FROM_URI", fileName);
                    downloadIntent.putExtra("com.miritix.dollyparton.extra.TO_PATH", cacheMap.getPath(fileName));
                    downloadIntent.putExtra("com.miritix.dollyparton.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.miritix.dollyparton.extra.AUTOPLAY", autoplay);
                    // Ties the download to the cache file current now; FileDownloaderReceiver
                    // compares it with currentFileName when results come back, which may be after
                    // a switch.
                    downloadIntent.putExtra("com.miritix.dollyparton.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    downloadIntent.putExtra("com.miritix.dollyparton.extra.TIMESTAMP", System.currentTimeMillis());

                    // Intent to send once the download completes, if autoplay is requested.
                    if (autoplayIntent != null)
                    {
                        downloadIntent.putExtra("com.miritix.dollyparton.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    downloadIntent.putExtra("com.miritix.dollyparton.extra.OVERWRITE", false);

                    // Reject HTML responses.
                    ArrayList< String > unacceptableTypes = new ArrayList< String >();
                    unacceptableTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.miritix.dollyparton.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                    // Content text is cleared so a file name left from an earlier progress update
                    // is not shown for the new download.
                    final Notification notification =
                        getNotificationBuilder()
                        .setContentText("")
                        .build()
                    ;

                    // Count the download and go to the foreground state while downloads are active.
                    ++activeDownloads;
                    // Example: starting three downloads raises activeDownloads to 3 and calls
                    // startForeground each time with the same id, which refreshes the one
                    // notification; it stays until results bring the count back to 0.
                    startForeground(R.id.audio_download_notification, notification);

                    startService(downloadIntent);

                    // Memorize that this key has been submitted to our download service recently.
                    // We will read this value when the broadcast indicates completion/cancel/error.
                    addPendingDownload(fileName);

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A plain download: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(final String fileName)
    {
        return startDownload(fileName, false, false, null);
    }

    /**
     * The channel id matches the channel onCreate creates on Android O and later; only-alert-once
     * and ongoing keep repeated progress updates silent and the notification from being swiped
     * away.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            String title = getString(R.string.status_downloading);
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(title)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    // --------------------------------- Background Processing ---------------------------------

    @Override // AudioCache
    public final void setItemStatus(final String key, final CacheItem.CacheState status)
    {
        // Assign status for the key value to the current CacheMap
        if (cacheMap != null)
        {
            // Silently ignored while cacheMap is null, as it is after onDestroy.
            cacheMap.setStatus(key, status);
        }
    }

    @Override // AudioCache
    public final void setItemProgress(final String key, int progress)
    {
        // Assign progress for the key value to the current CacheMap
        if (cacheMap != null)
        {
            // Progress is stored in the current map only; the download notification is driven
            // separately by the PROGRESS broadcast.
            cacheMap.setProgress(key, progress);
        }
    }

    @Override // AudioCache
    public final void setItemFlag(final String key, final boolean flag)
    {
        // Assign true flag indicating key has been cached and ready for consumption
        if (cacheMap != null)
        {
            cacheMap.setFlag(key, flag);
        }
    }

    @Override // AudioCache
    public final boolean isCached(final String key)
    {
        // Each query falls back to a neutral answer while cacheMap is null: false, an empty path,
        // or CacheItem.empty().
        if (cacheMap != null)
        {
            return cacheMap.isCached(key);
        }

        return false;
    }

    @Override // AudioCache
    public final boolean isDownloaded(final String key)
    {
        if (cacheMap != null)
        {
            // Answers from isTracked rather than isCached, so the result reflects whether the
            // current map tracks the key.
            return cacheMap.isTracked(key);
        }

        return false;
    }

    @Override // AudioCache
    public final String getFilePath(final String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.getPath(key);
        }

        return "";
    }

    @Override // AudioCache
    public final CacheItem getItem(final String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.getItem(key);
        }

        return CacheItem.empty();
    }

    // ----------------------------------- Static Methods ----------------------------------------

    // Remembers that the given cache file couldn't be found in storage.
    private static void markNotFound(final Context context, final String fileName)
    {
        // Written with apply, which updates the in-memory preferences at once and writes to disk
        // in the background, so prefetchFile sees the mark right away; this class only ever writes
        // true for these keys.
        if (fileName != null && fileName.length() > 0)
        {
            final SharedPreferences sharedPref = context.getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE
            );
            if (sharedPref != null)
            {
                final SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    // ------------------------------------ Core Methods -----------------------------------------

    private void startSave(final String fileName, final AudioCacheMap cacheMap)
    {
        // Does nothing for an empty name, a null map, or a name already being saved; saving a
        // different name while one is pending replaces savingFileName, so AudioCacheSaverReceiver
        // then ignores the results of the earlier save.
        if (fileName != null && fileName.length() > 0 && cacheMap != null)
        {
            // Skip if this file is already being saved.
            if (!fileName.equals(savingFileName))
            {
                final Intent saveIntent = new Intent(this, AudioCacheSaver.class);

                // Register the map under its file name.
                registerCacheMap(fileName, cacheMap);

                // The request carries only the file name; the map is reachable through
                // getCacheMap(fileName) because of the registration just above.
                saveIntent.putExtra("com.miritix.dollyparton.extra.FILENAME", fileName);

                savingFileName = fileName;

                // On Android O and later, startForegroundService obliges AudioCacheSaver to call
                // startForeground promptly after it starts.
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * Example: a status change at time 1000 with the last save at 900 reads as modified; a SAVED
     * result at 1200 makes it read as unmodified until the next change; both fields start at 0, so
     * a fresh service reads as unmodified.
     */
    private boolean isModified()
    {
        return (lastModifiedTime > lastSavedTime);
    }

    /**
     * Called when the last active download ends and from onDestroy; it saves under
     * currentFileName, which startSave ignores while that name is empty.
     */
    private void flushIfModified()
    {
        // If the cache was modified since we last saved, save it now.  Otherwise, we're done.
        if (isModified())
        {
            final long updatedTime = System.currentTimeMillis();

            startSave(currentFileName, cacheMap);
        }
    }

    // Handles commands sent to this service.
    @Override // Service
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // Every start intent must carry an action, since it is compared without a null check; with
        // START_NOT_STICKY the system does not restart the service with a null intent.
        final String action = intent.getAction();
        if (action.equals("com.miritix.dollyparton.AudioCache.action.START"))
        {
            // Starting the service needs no further work.
        }
        else if (action.equals("com.miritix.dollyparton.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.miritix.dollyparton.extra.FILENAME");

            // Default to the current cache file.
            if ((fileName == null || fileName.length() == 0) &&
                (currentFileName != null && currentFileName.length() > 0))
            {
                fileName = currentFileName;
            }

            // If requested, only save when the cache data has been modified.
            boolean onlyIfChanged = intent.getBooleanExtra("com.miritix.dollyparton.extra.ONLY_IF_CHANGED", false);
            // Example: ONLY_IF_CHANGED true with lastModifiedTime 500 and lastSavedTime 600 skips
            // the save; without the extra the save always runs, and an empty name is then ignored
            // by startSave.
            if (!onlyIfChanged || isModified())
            {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.miritix.dollyparton.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.miritix.dollyparton.extra.FILENAME");

            // Default to the current cache file.
            if ((fileName == null || fileName.length() == 0) &&
                (currentFileName != null && currentFileName.length() > 0))
            {
                fileName = currentFileName;
            }

            // loadFile ignores an empty name and a name already loading; the loaded file becomes
            // current only if it is current already or none is, as AudioCacheLoaderReceiver
            // checks.
            loadFile(fileName);
        }
        else if (action.equals("com.miritix.dollyparton.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do for this action.
        }
        else if (action.equals("com.miritix.dollyparton.AudioCache.action.DOWNLOAD"))
        {
            // Command received to download something to the cache directory.
            final String fromUri = intent.getStringExtra("com.miritix.dollyparton.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.miritix.dollyparton.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.miritix.dollyparton.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.miritix.dollyparton.extra.AUTOPLAY_INTENT");
            // The boolean results of startDownload and deleteItem are not passed back to the
            // sender of the command.
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.miritix.dollyparton.AudioCache.action.DELETE"))
        {
            // Command received to delete the cached file for this URI.
            final String fromUri = intent.getStringExtra("com.miritix.dollyparton.extra.FROM_URI");
            deleteItem(fromUri);
        }
        // START_NOT_STICKY keeps the system from recreating the service just to redeliver these
        // commands after the process is killed.
        return START_NOT_STICKY;
    }

    @Override // Service
    public void onCreate()
    {
        super.onCreate();

        // deleteItem and startDownload call NetworkState.isAvailable, so its context is set here,
        // before any command can arrive.
        NetworkState.context = getApplicationContext();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; low importance shows the notification
        // without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            final String name = getString(R.string.audio_manager_notification_channel);
            final int importance = NotificationManager.IMPORTANCE_LOW;
            final NotificationChannel notificationChannel =
                new NotificationChannel("audio_cache", name, importance)
            ;

            // Configure the notification channel.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A map left from the constructor is kept, while a missing map or DEFAULT_MAP is replaced
        // with a new one.
        if (cacheMap == null || cacheMap == AudioCacheMap.DEFAULT_MAP)
        {
            cacheMap = new AudioCacheMap(mapCallback);
        }

        // itemCallback sends through localBroadcastManager, which is set earlier in this method;
        // attaching it only after that point keeps a status change from finding the manager null.
        cacheMap.statusCallback = itemCallback;

        // Register receivers for the broadcasts of the downloader, saver, loader and updater.
        if (downloaderReceiver == null)
        {
            // Each filter also requires CATEGORY_DEFAULT, matching the category every broadcast
            // here adds.
            final IntentFilter downloaderFilter = new IntentFilter("com.miritix.dollyparton.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.miritix.dollyparton.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.miritix.dollyparton.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.miritix.dollyparton.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.miritix.dollyparton.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null)
        {
            final IntentFilter saverFilter = new IntentFilter("com.miritix.dollyparton.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.miritix.dollyparton.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.miritix.dollyparton.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Resetting the pending names along with the registration means no save or load
                // counts as in flight when the service starts.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            final IntentFilter loaderFilter = new IntentFilter("com.miritix.dollyparton.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.miritix.dollyparton.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.miritix.dollyparton.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.miritix.dollyparton.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // As with saves, a fresh service starts with no load in flight, so the first
                // loadFile for any name is sent.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null)
        {
            final IntentFilter updaterFilter = new IntentFilter("com.miritix.dollyparton.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.miritix.dollyparton.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.miritix.dollyparton.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Only defers to Service; maps held in the static registry are not released here.
     */
    @Override // Service
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override // Service
    public boolean onUnbind(final Intent intent)
    {
        return true;
    }

    @Override // Service
    public void onDestroy()
    {
        // Receivers are unregistered before the final flush, so the results of that save reach no
        // receiver of this instance and lastSavedTime is not updated.
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Before we destroy this service, save any changes to disk.
        flushIfModified();

        // Detaching the callbacks keeps a map that may still be held in the static registry from
        // calling back into this destroyed service.
        if (cacheMap != null)
        {
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }

        // With cacheMap null, the AudioCache methods fall back to their default answers and
        // startDownload returns false.
        cacheMap = null;

        super.onDestroy();
    }

    @Override // Service
    public void onTaskRemoved(final Intent intent)
    {
        // No flush happens here; saves start only from onDestroy, the end of the last download,
        // switchCache and SAVE_CACHE commands.
        super.onTaskRemoved(intent);
    }

    /**
     * Each bind creates a new ServiceBinder around this instance.
     */
    @Override // Service
    public IBinder onBind(final Intent intent)
    {
        // Binder giving clients access to this service.
        return new ServiceBinder< AudioCacheService >(this);
    }

    /**
     * A null key is never pending, which lets startDownload call this before validating its key.
     */
    final boolean isPendingDownload(final String key)
    {
        // If the Set that tracks pending downloads for our
        // AudioCacheService doesn't exist yet, we can go ahead and
        // skip these ops altogether.
        if (pendingDownloads != null)
        {
            if (key != null)
            {
                return pendingDownloads.contains(key);
            }
        }
        return false;
    }

    /**
     * The set is created lazily and dropped again by the receivers once it empties, so a null set
     * means nothing is pending; ArraySet ignores duplicates, so adding the key both in
     * startDownload and on DOWNLOADING leaves one entry.
     */
    private void addPendingDownload(final String key)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<String>();
        }

        pendingDownloads.add(key);
    }

}
