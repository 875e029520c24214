/*
 * Starts AudioCacheService with download, delete, save and load intents, just as callers build
 * them, against an HttpServer on a free localhost port. Each start that hands work to an
 * IntentService is then run synchronously through run(). Results are read from the AudioCache
 * broadcasts that the receiver collects through LocalBroadcastManager, and from the service's item
 * state and file paths. The server counts requests and uses two latches to hold /long.mp3 partway
 * through, so a download can be cancelled while it is running. setUp points java.io.tmpdir at the
 * app cache and tearDown restores it.
 */
package com.miritix.dollyparton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The cache services started with intents as callers start them, against a small local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * Common prefix of the action, extra and broadcast names.
   */
  private static final String P = "com.miritix.dollyparton.";
  private static final int MIB = 1024 * 1024;

  private final Application app = RuntimeEnvironment.getApplication();
  private final List<Intent> broadcasts = new ArrayList<>();
  /**
   * Collects every broadcast in the order it arrives. received() searches this list from the
   * newest end.
   */
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      broadcasts.add(intent);
    }
  };
  /**
   * Counts every hit on the server, so a test can show that a cached url caused no request.
   */
  private final AtomicInteger requests = new AtomicInteger();
  /**
   * Opened once the first MiB of /long.mp3 has been flushed.
   */
  private final CountDownLatch longStarted = new CountDownLatch(1);
  /**
   * Holds the rest of /long.mp3 until the test releases it.
   */
  private final CountDownLatch longRelease = new CountDownLatch(1);
  private HttpServer server;
  private String base;
  private String tmpdir;
  private File folder;
  private ServiceController<AudioCacheService> controller;
  private AudioCacheService service;

  @Before
  public void setUp() throws IOException {
    // On a device the platform points java.io.tmpdir at the app's cache folder; the host does not.
    tmpdir = System.getProperty("java.io.tmpdir");
    System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
    folder = new File(app.getCacheDir(), "audio");
    // Port 0 lets the system pick a free port, and base is built from the port that was actually
    // bound.
    server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    // A thread pool keeps the held /long.mp3 reply from blocking other requests.
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", this::serve);
    server.start();
    base = "http://localhost:" + server.getAddress().getPort() + "/";
    IntentFilter filter = new IntentFilter();
    for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
      filter.addAction(P + "AudioCache.broadcast." + action);
    }
    // Lets broadcasts that carry the default category still match this filter.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    newService();
  }

  @After
  public void tearDown() {
    // The service is destroyed before the receiver leaves, so broadcasts it sends while shutting
    // down are still caught.
    controller.destroy();
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    server.stop(0);
    System.setProperty("java.io.tmpdir", tmpdir);
  }

  // /track.mp3: 1000 bytes of audio; /page.mp3: HTML; /long.mp3: 1.5 MiB (below the first progress report), held after 1 MiB until released; else 404.
  private void serve(HttpExchange exchange) throws IOException {
    requests.incrementAndGet();
    String path = exchange.getRequestURI().getPath();
    boolean html = path.equals("/page.mp3");
    // The body length is 1000 for track, 1.5 MiB (1572864) for long, and 13 for the HTML, which is
    // the length of "<html></html>". Anything else gets -1.
    int length = path.equals("/track.mp3") ? 1000 : path.equals("/long.mp3") ? MIB + MIB / 2 : html ? 13 : -1;
    exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
    // A length of -1 sends the 404 with no body at all.
    exchange.sendResponseHeaders(length < 0 ? 404 : 200, length);
    try (OutputStream out = exchange.getResponseBody()) {
      if (html) {
        out.write("<html></html>".getBytes("UTF-8"));
      } else if (length == 1000) {
        out.write(new byte[1000]);
      } else if (length > 0) {
        // The first MiB is flushed so the client has data in hand while the reply waits on the
        // latch.
        out.write(new byte[MIB]);
        out.flush();
        longStarted.countDown();
        longRelease.await();
        out.write(new byte[MIB / 2]);
      }
    } catch (IOException | InterruptedException e) {
      // the client stopped reading
    }
  }

  private void newService() {
    // Creates the service but does not start it. Each start() then delivers its own intent.
    controller = Robolectric.buildService(AudioCacheService.class).create();
    service = controller.get();
  }

  private void start(String action, String extra, String value) {
    // Delivers the command, then idles the main looper so work the service posted there has run.
    controller.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value)).startCommand(0, 0);
    shadowOf(Looper.getMainLooper()).idle();
  }

  // Runs the next service the app started, which must be of the given class.
  private void run(Class<? extends IntentService> type) {
    // Takes the started service off the queue, so each call sees the next one, and checks its
    // class first.
    Intent intent = shadowOf(app).getNextStartedService();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    // Runs the IntentService's work on the test thread and then destroys it.
    Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private String download(String name) {
    start("DOWNLOAD", "FROM_URI", base + name);
    run(FileDownloader.class);
    return base + name;
  }

  // The last AudioCache broadcast with this action, waiting up to 2 s for background work.
  private Intent received(String action) throws InterruptedException {
    // 200 tries, 10 ms apart, make the 2 s limit.
    for (int i = 0; i < 200; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      for (int j = broadcasts.size() - 1; j >= 0; j--) {
        if (broadcasts.get(j).getAction().equals(P + "AudioCache.broadcast." + action)) {
          return broadcasts.get(j);
        }
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no " + action);
  }

  @Test
  public void downloadPutsFileAtCachePath() throws Exception {
    String url = download("track.mp3");
    Intent downloaded = received("DOWNLOADED");
    assertEquals(url, downloaded.getStringExtra(P + "extra.FROM_URI"));
    String path = downloaded.getStringExtra(P + "extra.TO_PATH");
    // The broadcast path equals the path the service reports and lies in the "audio" folder under
    // the app cache.
    assertEquals(service.getFilePath(url), path);
    assertEquals(folder, new File(path).getParentFile());
    assertEquals(1000, new File(path).length());
    assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
    // The service leaves the foreground once the download is done.
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void htmlAnswerOrMissingFileGivesErrorAndNoFile() throws Exception {
    for (String name : new String[] {"page.mp3", "missing.mp3"}) {
      String url = download(name);
      assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
      // Both the HTML reply and the 404 leave the item in ERROR and send an ERROR broadcast that
      // names the file.
      assertNotNull(received("ERROR").getStringExtra(P + "extra.FILE"));
    }
    // Neither failed download leaves a file behind.
    assertEquals(0, folder.list().length);
  }

  @Test
  public void cachedUrlAnswersAlreadyInCacheWithoutRequest() throws Exception {
    String url = download("track.mp3");
    int requestsBefore = requests.get();
    start("DOWNLOAD", "FROM_URI", url);
    assertEquals(url, received("ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
    // Nothing was started to fetch the file, and the request count did not change.
    assertNull(shadowOf(app).getNextStartedService());
    assertEquals(requestsBefore, requests.get());
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void downloadStartedBeforeACacheFileIsChosenIsStillTrackedAfterTheSwitch() throws Exception {
    String url = base + "track.mp3";
    start("DOWNLOAD", "FROM_URI", url);
    service.switchCache("switched_cache.dat"); // as a bound client does; nothing is registered under that name
    run(FileDownloader.class);
    assertEquals(url, received("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
    assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
    assertTrue(shadowOf(service).isForegroundStopped());
    AudioCacheService.registerCacheMap("switched_cache.dat", null);
  }

  @Test
  public void deleteRemovesCachedFile() throws Exception {
    String url = download("track.mp3");
    String path = service.getFilePath(url);
    start("DELETE", "FROM_URI", url);
    assertEquals(path, received("DELETED").getStringExtra(P + "extra.TO_PATH"));
    assertFalse(new File(path).exists());
    assertFalse(service.isCached(url));
  }

  @Test
  public void savedCacheLoadsInNewInstance() throws Exception {
    String url = download("track.mp3");
    String path = service.getFilePath(url);
    start("SAVE_CACHE", "FILENAME", "test_cache.dat");
    run(AudioCacheSaver.class);
    received("SAVED");
    // Destroys the first service so the new one starts with no state of its own.
    controller.destroy();
    // As in a new process, only the file is left.
    AudioCacheService.registerCacheMap("test_cache.dat", null);
    newService();
    start("LOAD_CACHE", "FILENAME", "test_cache.dat");
    run(AudioCacheLoader.class);
    received("LOADED");
    assertTrue(service.isCached(url));
    assertEquals(path, service.getFilePath(url));
  }

  @Test
  public void runningDownloadCanBeCancelled() throws Exception {
    String url = base + "long.mp3";
    start("DOWNLOAD", "FROM_URI", url);
    Intent intent = shadowOf(app).getNextStartedService();
    // Creates the downloader but does not run it, so its work can go to a separate thread.
    FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, intent).create().get();
    // Off the main thread, as IntentService runs it, so the cancel can come in meanwhile.
    Thread worker = new Thread(() -> downloader.onHandleIntent(intent));
    worker.start();
    // Waits up to 5 s until the transfer is partway through before cancelling.
    assertTrue(longStarted.await(5, TimeUnit.SECONDS));
    service.cancelDownload(url); // as a bound client does
    // Passes the downloader the intent the service started for the cancel, as a second start
    // (startId 2) while the first is still running.
    downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
    // Lets the server finish or fail its write so the worker can return.
    longRelease.countDown();
    worker.join(5000);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).state);
    assertTrue(broadcasts.isEmpty()); // no ERROR for the cancel command
    // The cancelled download leaves no file in the cache folder.
    assertEquals(0, folder.list().length);
    // Called by hand because this downloader was not built through a controller that destroys it.
    downloader.onDestroy();
  }
}
