/*
 * Checks three background tasks that read track details. MetadataFetchTask turns a status page
 * into an AudioResult, or reports a URI and an error code. AssetInfoTask and ItemInfoTask turn
 * tags into TrackInfo. Before each test a loopback HttpServer starts and serves the status page at
 * /7.html; tests change its reply through volatile fields that the server thread reads. Tags come
 * from ShadowMediaMetadataRetriever, keyed by data source. finish polls each task until it reaches
 * FINISHED and idles the main looper, so delivery to the callbacks happens on the main thread.
 */
package com.miritix.dollyparton;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
  private HttpServer server;
  private volatile int status = 200;
  private volatile String page = "<html><body>12,1,40,500,9,128,Artist - Song, Live</body></html>";
  private volatile String userAgent;
  /**
   * A count of 0 lets the handler answer at once. A test sets the count to 1 to hold the reply
   * until it counts down.
   */
  private volatile CountDownLatch hold = new CountDownLatch(0);
  /**
   * Opens on the first status request, so a test knows the task's request is in flight.
   */
  private final CountDownLatch requested = new CountDownLatch(1);
  /**
   * Results are stored as they arrive, and errors as "uri code" strings, in call order.
   */
  private final List<Object> delivered = new ArrayList<>();
  private final MetadataFetchTask.StatusCallback callback = new MetadataFetchTask.StatusCallback() {
    @Override public void onResult(AudioResult result) { delivered.add(result); }
    @Override public void onError(String uri, int code) { delivered.add(uri + " " + code); }
  };

  @Before
  public void startServer() throws Exception {
    // Port 0 picks a free port, and a backlog of 0 takes the system default.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/7.html", exchange -> {
      userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
      requested.countDown();
      // Waits at most 10 s. An interrupt is ignored and the reply is still sent.
      try { hold.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
      byte[] body = page.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/html");
      exchange.sendResponseHeaders(status, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  /**
   * Only /7.html has a handler, yet the fetch tests get that handler's reply, so the task's
   * request reaches it from this stream URL.
   */
  private String stream() {
    return "http://localhost:" + server.getAddress().getPort() + "/stream";
  }

  /** Lets the background part finish and runs the delivery on the main looper. */
  private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
    // Each sleep gives the background thread time to run. Each idle runs whatever delivery the
    // task has queued on the main looper.
    while (task.getStatus() != AsyncTask.Status.FINISHED) {
      Thread.sleep(5);
      shadowOf(getMainLooper()).idle();
    }
  }

  @Test
  public void statusPageGivesAudioResult() throws Exception {
    MetadataFetchTask task = new MetadataFetchTask(callback);
    task.execute(stream());
    finish(task);
    AudioResult result = (AudioResult) delivered.get(0);
    assertEquals(1, delivered.size());
    assertEquals("Artist - Song, Live", result.getTitle());
    // The fields follow the page's order: 12 current, 1 status, 40 peak, 500 max, 9 unique, 128
    // bitrate. The title keeps its own comma, so only the first six commas split fields.
    assertEquals(Arrays.asList(12, 1, 40, 500, 9, 128), Arrays.asList(result.currentListeners, result.status,
        result.peakListeners, result.maxListeners, result.uniqueListeners, result.bitrate));
    assertTrue(userAgent.startsWith("Mozilla/"));
  }

  @Test
  public void failuresReportUriAndCodeThenNoResult() throws Exception {
    // Three failures in a row: a page without the comma list, a 404 reply, then no server at all.
    page = "<html><body>It works!</body></html>";
    MetadataFetchTask task = new MetadataFetchTask(callback);
    task.execute(stream());
    finish(task);
    status = 404;
    task = new MetadataFetchTask(callback);
    task.execute(stream());
    finish(task);
    String uri = stream();
    // The URL is read before the server stops, so the third task meets a closed port.
    server.stop(0);
    task = new MetadataFetchTask(callback);
    task.execute(uri);
    finish(task);
    // Each failure gives onError and then onResult(null): -1 for the unparsable page, -3 for the
    // 404 and -2 for the refused connection.
    assertEquals(Arrays.asList(uri + " -1", null, uri + " -3", null, uri + " -2", null), delivered);
  }

  @Test
  public void assetAndRemoteFileGiveTags() throws Exception {
    File file = File.createTempFile("tagged", ".mp3");
    // closed records the close() call, because this test checks that AssetInfoTask closes the
    // descriptor.
    boolean[] closed = {false};
    AssetFileDescriptor asset = new AssetFileDescriptor(
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length()) {
      // Closing a real descriptor needs "--add-opens java.base/java.io" on this host (Java 17).
      @Override public void close() { closed[0] = true; }
    };
    // The shadow looks metadata up by data source, so the descriptor, offset and length must match
    // what the task passes to the retriever.
    DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length());
    String remote = "http://localhost:" + server.getAddress().getPort() + "/tagged.mp3";
    for (DataSource source : Arrays.asList(assetSource, DataSource.toDataSource(remote))) {
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Test Song");
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Song");
      // The date is given as a full timestamp, and both tasks must reduce it to the year 1973.
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "19731015T000000.000Z");
    }
    List<TrackInfo> infos = new ArrayList<>();
    AssetInfoTask assetTask = new AssetInfoTask(infos::add);
    assetTask.execute(asset);
    finish(assetTask);
    ItemInfoTask itemTask = new ItemInfoTask(infos::add);
    itemTask.execute(remote);
    finish(itemTask);
    assertEquals(2, infos.size());
    for (TrackInfo info : infos) {
      assertEquals(Arrays.asList("Test Song", "Test Artist", "Test Song", "1973"),
          Arrays.asList(info.title, info.artist, info.album, info.year));
    }
    assertTrue(closed[0]);
  }

  @Test
  public void cancelledTaskDeliversNothing() throws Exception {
    hold = new CountDownLatch(1);
    MetadataFetchTask task = new MetadataFetchTask(callback);
    task.execute(stream());
    requested.await(10, TimeUnit.SECONDS);
    // cancel(true) returns true because the task is still waiting on the held reply. Releasing
    // hold afterwards lets the server thread finish.
    assertTrue(task.cancel(true));
    hold.countDown();
    finish(task);
    // A cancelled task calls neither onResult nor onError.
    assertTrue(delivered.isEmpty());
  }

  @Test
  public void untaggedFileGivesNull() throws Exception {
    List<TrackInfo> infos = new ArrayList<>();
    ItemInfoTask task = new ItemInfoTask(infos::add);
    // No metadata is registered for this URL, so no tags are found. The task must still deliver
    // exactly one null.
    task.execute("http://localhost:" + server.getAddress().getPort() + "/plain.mp3");
    finish(task);
    assertEquals(1, infos.size());
    assertNull(infos.get(0));
  }
}
