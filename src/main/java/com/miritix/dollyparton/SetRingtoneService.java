/*
 * Runs each request on the IntentService worker thread. It opens the track from assets under the
 * given folder, or from its uri over the network. It then inserts a MediaStore audio row flagged
 * for the chosen sound type, copies the bytes into that row and sets the row as the system default
 * for the type. The outcome goes out both as a local broadcast and as a toast posted to the main
 * looper.
 */
package com.miritix.dollyparton;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset, or a remote file) into MediaStore's shared storage and makes it the default ringtone, notification or alarm sound. Answers with a RINGTONE_SET or
 * ERROR local broadcast and tells the user itself, since the screens' receivers do nothing.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Prefix for the extra keys and for the result actions.
     */
    private static final String PREFIX = "com.miritix.dollyparton.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override // IntentService
    protected void onHandleIntent(final Intent intent)
    {
        // The sound type defaults to a ringtone when the extra is absent.
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String action = PREFIX + "RINGTONE_SET";
        int message = R.string.ringtone_set;
        try
        {
            // A missing or empty folder opens the uri as a bare asset path; folder audio with uri
            // a.mp3 opens audio/a.mp3.
            final InputStream in = item.isAsset()
                ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
                : new URL(item.uri).openStream();
            // The standard shared folder for the type; any type other than alarm or notification
            // is stored as a ringtone.
            final String dir = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
            // The last path segment of the uri becomes the file's display name.
            final String name = new File(item.uri).getName();
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // From Android 10, MediaStore takes a relative folder. Older versions need the
            // absolute file path in DATA, so the folder is created first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
            }
            else
            {
                final File publicDir = Environment.getExternalStoragePublicDirectory(dir);
                publicDir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(publicDir, name).getAbsolutePath());
            }
            final Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // copy() closes both streams when it is done.
            copy(in, getContentResolver().openOutputStream(uri));
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
        catch (IOException ex)
        {
            // Only IOException turns the result into ERROR.
            action = PREFIX + "ERROR";
            message = R.string.ringtone_error;
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);

        // The string resource takes the track title as its format argument.
        final String text = getString(message, item.title);
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override // Runnable
            public void run()
            {
                Toast.makeText(SetRingtoneService.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    private static void copy(final InputStream in, final OutputStream out) throws IOException
    {
        try
        {
            final byte[] buffer = new byte[8192];
            // Writes only the n bytes each read filled, and stops when read returns -1 at end of
            // stream.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer))
            {
                out.write(buffer, 0, n);
            }
        }
        finally
        {
            in.close();
            out.close();
        }
    }
}
