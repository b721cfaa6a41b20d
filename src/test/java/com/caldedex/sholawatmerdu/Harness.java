/*
 * Starts services the way Android would, one instance per class, with bind creating the cache
 * service directly. pump runs each queued start intent, idles the main looper, then sleeps so
 * worker threads can progress. A receiver collects cache broadcasts into got, which await drains
 * by action.
 */
package com.caldedex.sholawatmerdu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.*;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Runs the started services as Android would (one instance per class) and records the cache's broadcasts. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
  final Application app = RuntimeEnvironment.getApplication();
  final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
  final List<Intent> got = new ArrayList<>();
  final Map<String, ServiceController<?>> run = new HashMap<>();
  Notification shown; // the download notification as FileDownloader's DOWNLOADED arrives
  /**
   * Start ids passed to startCommand, increasing with each pumped intent.
   */
  int id;

  // Registered before any service, so it hears FileDownloader's DOWNLOADED before the service ends its notification
  final BroadcastReceiver rec = new BroadcastReceiver() {
    @Override public void onReceive(Context c, Intent i) {
      if (i.getAction().contains("FileDownloader")) shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
      else got.add(i);
    }
  };

  @Before public void listen() {
    IntentFilter f = new IntentFilter("com.caldedex.sholawatmerdu.FileDownloader.broadcast.DOWNLOADED");
    // Only these cache actions reach got; awaiting any other action always fails after the round
    // limit.
    for (String a : "SAVED LOADED STATUS_CHANGE ERROR DELETED DOWNLOADING DOWNLOADED ALREADY_IN_CACHE".split(" "))
      f.addAction("com.caldedex.sholawatmerdu.AudioCache.broadcast." + a);
    f.addCategory(Intent.CATEGORY_DEFAULT);
    lbm.registerReceiver(rec, f);
  }

  @After public void end() {
    lbm.unregisterReceiver(rec);
    for (ServiceController<?> c : run.values()) c.destroy();
  }

  AudioCacheService bind() {
    ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
    run.put(AudioCacheService.class.getName(), c);
    // onBind is called directly; the cast relies on the service returning a ServiceBinder of
    // itself.
    return ((ServiceBinder<AudioCacheService>) c.get().onBind(new Intent())).getService();
  }

  Intent svc(String action) {
    return new Intent(app, AudioCacheService.class).setAction(action);
  }

  void pump() throws Exception {
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
      String n = i.getComponent().getClassName();
      // The first intent for a class creates its service; later intents reuse it.
      if (!run.containsKey(n)) run.put(n, Robolectric.buildService((Class<? extends Service>) Class.forName(n)).create());
      run.get(n).withIntent(i).startCommand(0, ++id);
    }
    shadowOf(Looper.getMainLooper()).idle();
    // The sleep gives background threads, such as an IntentService worker, time to run between
    // rounds.
    Thread.sleep(10);
  }

  /** Pumps until a broadcast of the cache with that action arrives, and takes it. */
  Intent await(String action) throws Exception {
    // At most 1000 rounds, each ending in a pump, before failing with the action's name.
    for (int n = 0; n < 1000; n++, pump())
      for (Intent i : got) if (i.getAction().endsWith("." + action) && got.remove(i)) return i;
    throw new AssertionError(action);
  }

  static File touch(String path) throws Exception {
    File f = new File(path);
    // Parent folders are made first, so nested cache paths can be touched.
    f.getParentFile().mkdirs();
    f.createNewFile();
    return f;
  }
}
