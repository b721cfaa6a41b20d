/*
 * Serves fixed audio and HTML bodies from a local HTTP server and runs the cache service and
 * FileDownloader through one cycle. That cycle is a successful download, a repeat request, a
 * cancel during a stalled transfer, and failures for a missing path and a rejected content type.
 * Only the first file may remain in the cache directory.
 */
package com.caldedex.sholawatmerdu;

import static com.caldedex.sholawatmerdu.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FileDownloaderTest extends Harness {
  final byte[] body = new byte[5000];
  final CountDownLatch release = new CountDownLatch(1);
  HttpServer server;
  String base;

  @Before public void serve() throws Exception {
    // A seeded Random fills the body the same way on every run, so byte comparisons repeat.
    new Random(1).nextBytes(body);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // A cached pool lets the slow handler block without holding up other requests.
    server.setExecutor(Executors.newCachedThreadPool());
    for (String p : new String[] {"/a.mp3", "/slow.mp3", "/page"})
      server.createContext(p, x -> {
        x.getResponseHeaders().set("Content-Type", p.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
        boolean slow = p.startsWith("/s"); // sends half, then waits to be released
        // The slow path announces twice the body length, so the client keeps reading while it
        // waits.
        x.sendResponseHeaders(200, body.length * (slow ? 2 : 1));
        OutputStream o = x.getResponseBody();
        o.write(body);
        o.flush();
        try {
          // Without a release within nine seconds the response closes short of its announced
          // length.
          if (slow && release.await(9, TimeUnit.SECONDS)) o.write(body);
        } catch (InterruptedException e) {
        }
        x.close();
      });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After public void stop() {
    // Releasing first frees any handler still waiting on the latch before the server stops.
    release.countDown();
    server.stop(0);
  }

  @Test public void downloadsCancelsAndFails() throws Exception {
    AudioCacheService s = bind();
    s.selectFile("f");
    await("ERROR");
    String a = base + "/a.mp3", slow = base + "/slow.mp3";
    s.queueDownload(a);
    assertEquals(a, await("DOWNLOADED").getStringExtra(EXTRA_FROM_URI));
    assertArrayEquals(body, Files.readAllBytes(Paths.get(s.getItemPath(a))));
    assertTrue(s.isItemCached(a));
    // The notification captured as DOWNLOADED arrived had its progress maximum set from
    // Content-Length.
    assertEquals(body.length, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    assertEquals("f", await("SAVED").getStringExtra(EXTRA_FILENAME));
    assertTrue(app.getFileStreamPath("f").exists());
    s.queueDownload(a);
    await("ALREADY_IN_CACHE");
    assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
        .getNotification(R.id.audio_download_notification)); // no foreground notification left up
    s.queueDownload(slow);
    while (!slow.equals(await("DOWNLOADING").getStringExtra(EXTRA_FROM_URI)));
    s.cancelDownload(slow);
    while (!"CANCELLED".equals(await("STATUS_CHANGE").getStringExtra(EXTRA_STATUS)));
    String[] left = {"a.mp3"};
    // The cancelled transfer leaves neither its file nor its .tmp file beside a.mp3.
    assertArrayEquals(left, new File(s.getCacheDirectory()).list());
    release.countDown();
    for (String[] t : new String[][] {{"/none.mp3", "404"}, {"/page", "text/html"}}) {
      s.queueDownload(base + t[0]);
      assertTrue(await("ERROR").getStringExtra(EXTRA_FILE).contains(t[1]));
      assertEquals(CacheItem.State.ERROR, s.getCacheItem(base + t[0]).state);
    }
    assertArrayEquals(left, new File(s.getCacheDirectory()).list());
  }
}
