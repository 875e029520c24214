/*
 * Drives SetRingtoneService by calling onHandleIntent directly with an asset track, then reads the
 * outcome from four places: the default sound URIs, the content resolver, local broadcasts and the
 * latest toast. setUp registers a local receiver for the two reply actions before it builds the
 * service. Each reply the service sends is therefore added to broadcasts in order, without the
 * shared prefix. Each handle call idles the main looper afterwards, so work queued on the main
 * thread has run before the assertions read it.
 */
package com.miritix.dollyparton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** SetRingtoneService handed the intents the screens' ringtone menu sends. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
  /**
   * Common prefix of the service's action and extra names. The receiver strips it, so broadcasts
   * holds short names such as RINGTONE_SET.
   */
  private static final String P = "com.miritix.dollyparton.SetRingtoneService.";

  private final Application app = RuntimeEnvironment.getApplication();
  private final List<String> broadcasts = new ArrayList<>();
  private SetRingtoneService service;

  @Before
  public void setUp() {
    IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
    filter.addAction(P + "ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent.getAction().substring(P.length()));
      }
    }, filter);
    service = Robolectric.buildService(SetRingtoneService.class).create().get();
  }

  /**
   * Builds the request that the ringtone menu would send: an ASSET item named uri, titled High
   * tone, taken from the audio asset folder, for the given RingtoneManager type.
   */
  private void handle(String uri, int type) {
    Intent intent = new Intent(app, SetRingtoneService.class)
        .putExtra(P + "AUDIO_ITEM", new AudioItem(uri, "High tone", null, AudioItem.Source.ASSET))
        .putExtra(P + "AUDIO_FOLDER", "audio")
        .putExtra(P + "RINGTONE_TYPE", type);
    // Calling onHandleIntent directly runs the work synchronously on the test thread instead of
    // through startService.
    service.onHandleIntent(intent);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void setsAnAssetTrackAsEachDefaultSound() throws Exception {
    // types and flags are parallel arrays. Index i pairs a default sound type with the MediaStore
    // column that must be 1 on the copied row.
    int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
    for (int i = 0; i < types.length; i++) {
      handle("tone_high.wav", types[i]);
      Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
      try (Cursor row = app.getContentResolver().query(uri, new String[] {flags[i], MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
        assertTrue(row.moveToFirst());
        assertEquals(1, row.getInt(0));
        assertEquals("tone_high.wav", row.getString(1));
      }
      // Compares available() on the copy and on the asset, a byte-count check that the whole file
      // was copied.
      try (InputStream copy = app.getContentResolver().openInputStream(uri); InputStream asset = app.getAssets().open("audio/tone_high.wav")) {
        assertEquals(asset.available(), copy.available());
      }
      // Each pass must add exactly one reply, so the i-th broadcast belongs to the i-th type.
      assertEquals("RINGTONE_SET", broadcasts.get(i));
    }
    // Only the latest toast can be read, so the message is checked once, after the last type.
    assertEquals(app.getString(R.string.ringtone_set, "High tone"), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aTrackThatCannotBeCopiedAnswersError() {
    // There is no audio/missing.wav asset, so the copy fails. The service must then broadcast
    // ERROR and show the error toast with the item's title.
    handle("missing.wav", RingtoneManager.TYPE_ALARM);
    assertEquals("ERROR", broadcasts.get(0));
    assertEquals(app.getString(R.string.ringtone_error, "High tone"), ShadowToast.getTextOfLatestToast());
  }
}
