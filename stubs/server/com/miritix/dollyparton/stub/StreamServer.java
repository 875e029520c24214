package com.miritix.dollyparton.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Stand-in for the stream server the audio screens' data points at (remote tracks, the .m3u
 * playlist, a SHOUTcast-style live stream and its /7.html status page), served on
 * http://localhost:8765/:
 * <ul>
 * <li>/files/NAME: a file from stubs/server/files, with Range support</li>
 * <li>/live: an endless 8 kHz 8-bit mono WAV tone, sent while the client stays connected</li>
 * <li>/7.html: currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
 * of /live, counted from its open connections</li>
 * </ul>
 * Tests call start() and stop(); by hand, after mvn test-compile, from the project folder:
 * java -cp target/test-classes com.miritix.dollyparton.stub.StreamServer
 */
public class StreamServer {

  public static final int PORT = 8765;
  static final int MAX_LISTENERS = 32;
  static final String SONG_TITLE = "Live Tone";
  static final int SAMPLE_RATE = 8000;
  static final File FOLDER = new File("stubs/server/files");

  private static HttpServer server;
  // Remote addresses of the open /live connections, one entry per connection.
  private static final List<String> listeners = new ArrayList<String>();
  private static int peakListeners;

  public static synchronized void start() throws IOException {
    if (server != null) {
      return;
    }
    // Several test runs on one machine take turns at the port.
    for (int tries = 0; server == null; tries++) {
      try {
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
      } catch (java.net.BindException e) {
        if (tries == 600) {
          throw e;
        }
        try {
          Thread.sleep(200);
        } catch (InterruptedException stop) {
          throw e;
        }
      }
    }
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/files/", StreamServer::serveFile);
    server.createContext("/live", StreamServer::serveLive);
    server.createContext("/7.html", StreamServer::serveStatus);
    server.start();
  }

  public static synchronized void stop() {
    if (server != null) {
      server.stop(0);
      server = null;
    }
  }

  public static void main(String[] args) throws IOException {
    start();
    System.out.println("Stand-in stream server on http://localhost:" + PORT + "/");
  }

  private static void serveFile(HttpExchange exchange) throws IOException {
    File file = new File(FOLDER, exchange.getRequestURI().getPath().substring("/files/".length()));
    if (!file.isFile() || !file.getCanonicalPath().startsWith(FOLDER.getCanonicalPath())) {
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
      return;
    }
    long length = file.length();
    long start = 0;
    long end = length - 1;
    String range = exchange.getRequestHeaders().getFirst("Range");
    if (range != null && range.startsWith("bytes=")) {
      String[] bounds = range.substring("bytes=".length()).split("-", 2);
      if (bounds[0].isEmpty()) {
        start = Math.max(0, length - Long.parseLong(bounds[1]));
      } else {
        start = Long.parseLong(bounds[0]);
        end = bounds[1].isEmpty() ? end : Math.min(end, Long.parseLong(bounds[1]));
      }
      if (start > end) {
        exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
        exchange.sendResponseHeaders(416, -1);
        exchange.close();
        return;
      }
      exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
    }
    exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
    exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
    exchange.sendResponseHeaders(range != null ? 206 : 200, end - start + 1);
    try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
      byte[] buffer = new byte[8192];
      in.seek(start);
      for (long left = end - start + 1; left > 0; ) {
        int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
        out.write(buffer, 0, n);
        left -= n;
      }
    }
  }

  private static String contentType(String name) {
    if (name.endsWith(".m3u")) {
      return "audio/x-mpegurl";
    }
    if (name.endsWith(".mp3")) {
      return "audio/mpeg";
    }
    return name.endsWith(".wav") ? "audio/wav" : "application/octet-stream";
  }

  private static void serveLive(HttpExchange exchange) throws IOException {
    String address = exchange.getRemoteAddress().getAddress().getHostAddress();
    synchronized (listeners) {
      listeners.add(address);
      peakListeners = Math.max(peakListeners, listeners.size());
    }
    exchange.getResponseHeaders().set("Content-Type", "audio/wav");
    exchange.getResponseHeaders().set("icy-name", SONG_TITLE);
    exchange.sendResponseHeaders(200, 0);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(wavHeader());
      byte[] second = new byte[SAMPLE_RATE];
      for (int i = 0; i < second.length; i++) {
        second[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE));
      }
      // One second of tone a second until the client goes away and the write fails.
      while (true) {
        out.write(second);
        out.flush();
        Thread.sleep(1000);
      }
    } catch (IOException | InterruptedException e) {
      // the listener left
    } finally {
      synchronized (listeners) {
        listeners.remove(address);
      }
      exchange.close();
    }
  }

  // A WAV header with the largest sizes, as the stream has no end.
  private static byte[] wavHeader() {
    java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
    header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
    header.putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE);
    header.putShort((short) 1).putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
    return header.array();
  }

  private static void serveStatus(HttpExchange exchange) throws IOException {
    int current;
    int unique;
    synchronized (listeners) {
      current = listeners.size();
      unique = new HashSet<String>(listeners).size();
    }
    // streamstatus is 1: the live source is always up. Bitrate in kbit/s.
    int bitrate = SAMPLE_RATE * 8 / 1000;
    String body = "<html><body>" + current + ",1," + peakListeners + ","
        + MAX_LISTENERS + "," + unique + "," + bitrate + "," + SONG_TITLE + "</body></html>";
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/html");
    exchange.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
