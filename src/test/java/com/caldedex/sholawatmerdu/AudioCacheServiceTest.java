/*
 * Exercises the bound cache service through the harness, judging it only by its broadcasts and
 * query methods. The tests cover saving, selecting, reloading and merging cache files. They check
 * that a finished download is recorded in the file that was selected when it was queued. They also
 * check how deletions, delete errors and capacity eviction are reported.
 */
package com.caldedex.sholawatmerdu;

import static com.caldedex.sholawatmerdu.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import java.io.File;
import org.junit.Test;

public class AudioCacheServiceTest extends Harness {
  static final String U1 = "http://h/one.mp3", U2 = "http://h/two.mp3";

  @Test public void savesSelectsLoadsAndMergesCacheFiles() throws Exception {
    AudioCacheService s = bind();
    s.selectFile("old");
    await("ERROR"); // a new file is not found
    s.setItemPersistent(U1, true);
    s.selectFile("cur"); // saves "old", opens "cur"
    Thread.sleep(5);
    s.setItemState(U2, CacheItem.State.QUEUED); // a change while "old" is saved stays unsaved
    assertEquals("old", await("SAVED").getStringExtra(EXTRA_FILENAME));
    await("ERROR");
    // With EXTRA_ONLY_IF_CHANGED the save still happens, since "cur" holds the unsaved U2 change.
    app.startService(svc(ACTION_SAVE_CACHE).putExtra(EXTRA_ONLY_IF_CHANGED, true));
    assertEquals("cur", await("SAVED").getStringExtra(EXTRA_FILENAME));
    // Destroying the controller and dropping it from run makes the next bind build a fresh
    // instance.
    run.remove(AudioCacheService.class.getName()).destroy();
    putCache("old", null); // as after a restart: the maps come from the files
    putCache("cur", null);
    s = bind();
    s.selectFile("cur");
    assertEquals("cur", await("LOADED").getStringExtra(EXTRA_FILENAME));
    assertEquals(CacheItem.State.QUEUED, s.getCacheItem(U2).state);
    // U1 was made persistent while "old" was selected, so it lives only in "old" until the merge.
    assertFalse(s.hasItem(U1));
    s.loadAndMerge("old");
    assertEquals("old", await("LOADED").getStringExtra(EXTRA_FILENAME));
    assertTrue(s.isItemCached(U1) && s.hasItem(U2));
    // Allows up to 500 pump rounds for the merged file to disappear from private storage.
    for (int n = 0; app.getFileStreamPath("old").exists(); n++, pump()) assertTrue(n < 500);
    s.loadAndMerge("old"); // marked not found: never loaded again
    // No started service means the second merge issued no load request.
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test public void recordsADownloadInTheFileItWasQueuedFor() throws Exception {
    AudioCacheService s = bind();
    s.selectFile("x");
    await("ERROR");
    s.queueDownload(U1);
    // FileDownloader echoes a request's extras in its broadcasts, so copying them makes the faked
    // DOWNLOADED match.
    Intent request = shadowOf(app).getNextStartedService(); // FileDownloader's
    s.selectFile("y");
    await("SAVED");
    lbm.sendBroadcast(new Intent("com.caldedex.sholawatmerdu.FileDownloader.broadcast.DOWNLOADED").putExtras(request));
    assertEquals(U1, await("DOWNLOADED").getStringExtra(EXTRA_FROM_URI));
    // The download belongs to "x", not to the now-selected "y".
    assertFalse(s.hasItem(U1));
    putCache("x", null);
    s.selectFile("x");
    await("LOADED");
    assertTrue(s.isItemCached(U1));
    assertEquals(CacheItem.State.DOWNLOADED, s.getCacheItem(U1).state);
  }

  @Test public void deletesCachedFilesAndReportsChanges() throws Exception {
    AudioCacheService s = bind();
    s.setItemState(U1, CacheItem.State.QUEUED);
    Intent change = await("STATUS_CHANGE");
    assertEquals(U1 + " QUEUED", change.getStringExtra(EXTRA_FILE) + " " + change.getStringExtra(EXTRA_STATUS));
    File f = touch(s.getItemPath(U1));
    s.setItemPersistent(U1, true);
    app.startService(svc(ACTION_DELETE).putExtra(EXTRA_FROM_URI, U1));
    assertEquals(U1, await("DELETED").getStringExtra(EXTRA_FROM_URI));
    assertFalse(f.exists() || s.isItemCached(U1));
    String dir = s.getItemPath(U2);
    touch(dir + "/x"); // a folder that holds a file cannot be deleted
    s.setItemPersistent(U2, true);
    s.deleteCachedFile(U2);
    assertEquals("Unable to delete " + dir, await("ERROR").getStringExtra("com.caldedex.sholawatmerdu.extra.ERROR_MESSAGE"));
    touch(f.getPath()); // past the capacity the oldest item goes, with its file
    for (int i = 1; i < defaultCacheSize(); i++) s.setItemSize("http://h/" + i, 1);
    assertEquals(U1, await("DELETED").getStringExtra(EXTRA_FROM_URI));
    assertFalse(f.exists() || s.hasItem(U1));
    assertTrue(s.hasItem(U2));
  }
}
