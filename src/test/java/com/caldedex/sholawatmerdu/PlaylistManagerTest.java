/*
 * Tests the three playlist manager services, one run per class, by sending them intents and
 * checking the broadcasts they post through LocalBroadcastManager and the status they store. The
 * managers' static helpers have different names, so call finds them by reflection, using return
 * type, parameter count and name prefix. Received broadcasts accumulate in got during a test, so
 * each send or await gives the running total expected, and is checks entry k. Each test starts
 * with the current playlist cleared, since it is held statically across tests.
 */
package com.caldedex.sholawatmerdu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

/** Drives each of the three playlist managers by its intents; answers come by LocalBroadcastManager. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * The extra-name prefix is the same for all three managers, unlike the action and broadcast
   * prefixes.
   */
  static final String E = "com.caldedex.sholawatmerdu.PlaylistManager.extra.";

  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static List<Object[]> managers() {
    return Arrays.asList(new Object[][] {{Audioplayer_1613441683_608497e6ff_PlaylistManager.class},
        {Audioplayer_1613441696_ebc802535a_PlaylistManager.class}, {Audioplayer_1613441696_00cc80958c_PlaylistManager.class}});
  }

  final Class<? extends Service> cls;
  final String prefix;
  final Application ctx = RuntimeEnvironment.getApplication();
  final List<Intent> got = new ArrayList<>();

  public PlaylistManagerTest(Class<? extends Service> cls) {
    this.cls = cls;
    // For example, Audioplayer_1613441696_ebc802535a_PlaylistManager becomes
    // com.caldedex.sholawatmerdu.Audioplayer_1613441696_ebc802535a.PlaylistManager. That string is
    // the base for the manager's actions and broadcasts and the name of its preferences file.
    prefix = "com.caldedex.sholawatmerdu." + cls.getSimpleName().replace("_Pl", ".Pl");
  }

  @Before
  public void listen() throws Exception {
    IntentFilter f = new IntentFilter();
    // Adding the default category lets broadcasts that carry it still match the filter.
    f.addCategory(Intent.CATEGORY_DEFAULT);
    for (String a : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" "))
      f.addAction(prefix + ".broadcast." + a);
    LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context c, Intent i) { got.add(i); }
    }, f);
    // The (Object) cast passes one null argument rather than a null varargs array.
    call("set", void.class, (Object) null);
  }

  /** Calls the manager's static helper of that return type (and name start): their names differ. */
  Object call(String name, Class<?> ret, Object... args) throws Exception {
    // The first match wins and getDeclaredMethods has no fixed order, so each pattern must fit
    // only one method. An empty name matches any name, and names containing $, such as lambda
    // bodies, are skipped.
    for (Method m : cls.getDeclaredMethods())
      if (m.getName().startsWith(name) && !m.getName().contains("$") && m.getReturnType() == ret
          && Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == args.length) {
        m.setAccessible(true);
        return m.invoke(null, args);
      }
    throw new AssertionError(name);
  }

  Intent act(String action, String file) {
    // An explicit intent to the manager class carrying the FILENAME extra, which is null for
    // CANCEL.
    return new Intent(prefix + ".action." + action, null, ctx, cls).putExtra(E + "FILENAME", file);
  }

  Intent load(String file) throws Exception {
    // The manager's own static helper builds the load intent; it must be the only static method
    // taking two arguments and returning Intent.
    return (Intent) call("", Intent.class, ctx, file);
  }

  Intent expand() {
    return act("EXPAND", "bundled").putExtra(E + "SAVE_AFTER_EXPANDING", true)
        .putExtra(E + "FILES_RES_ID", R.array.playlist_files).putExtra(E + "TITLES_RES_ID", R.array.playlist_titles)
        .putExtra(E + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
        .putExtra(E + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
  }

  ServiceController<? extends Service> send(Intent i, int n) throws Exception {
    // Each send builds a new service instance, starts it with start id 1, and then waits for the
    // running total n.
    ServiceController<? extends Service> c = Robolectric.buildService(cls, i).create().startCommand(0, 1);
    await(n);
    return c;
  }

  void await(int n) throws Exception {
    // Waits up to 500 rounds of 10 ms, and the exact-count assertion also fails if more broadcasts
    // arrived than expected.
    for (int t = 0; t < 500 && got.size() < n; t++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertEquals(n, got.size());
  }

  /** Broadcast k is that action, and the stored status (and the broadcast's, if any) is that one. */
  void is(int k, String action, String status) throws Exception {
    assertEquals(prefix + ".broadcast." + action, got.get(k).getAction());
    // The stored status is read after all awaited broadcasts have arrived, so two broadcasts in a
    // row both see the final status.
    assertEquals(status, call("", PlaylistStatus.class, ctx).toString());
    String s = got.get(k).getStringExtra(E + "STATUS");
    if (s != null) assertEquals(status, s);
  }

  Playlist current() throws Exception {
    return (Playlist) call("get", Playlist.class);
  }

  static String[] meta(Playlist p) {
    return new String[] {p.id, p.title, p.description, p.artwork, p.author, p.category, p.genre,
        p.artistName, p.albumName, p.year};
  }

  @Test
  public void expandsAndSavesBundledPlaylistThenLoadsIt() throws Exception {
    Playlist p = new Playlist("id1", "title");
    p.description = "description"; p.artwork = "artwork"; p.author = "author"; p.category = "category";
    p.genre = "genre"; p.artistName = "artistName"; p.albumName = "albumName"; p.year = "year";
    call("set", void.class, p);
    // Expansion posts EXPANDED and then SAVED; with SAVE_AFTER_EXPANDING set, both checks find
    // SAVED stored.
    send(expand(), 2);
    is(0, "PLAYLIST_EXPANDED", "SAVED");
    is(1, "PLAYLIST_SAVED", "SAVED");
    Playlist expanded = current();
    // The expanded playlist becomes AudioService's playlist and keeps the id of the playlist that
    // was set before.
    assertSame(expanded, AudioService.playlist);
    assertEquals("id1", got.get(0).getStringExtra(E + "PLAYLIST_ID"));
    int copied = 0; // each manager copies four of the metadata fields, author among them
    // Starts at index 2, skipping id and title, so eight fields are compared and exactly four must
    // match.
    for (int i = 2; i < 10; i++)
      if (meta(expanded)[i] != null && meta(expanded)[i].equals(meta(p)[i])) copied++;
    assertEquals(4, copied);
    assertEquals("author", expanded.author);

    call("set", void.class, (Object) null);
    // Loading the file the expansion saved gives FRESH status and the same metadata. It also gives
    // three tracks matching the bundled resource arrays index by index.
    send(load("bundled"), 3);
    is(2, "PLAYLIST_LOADED", "FRESH");
    Playlist loaded = current();
    assertSame(loaded, AudioService.playlist);
    assertArrayEquals(meta(expanded), meta(loaded));
    String[][] a = {ctx.getResources().getStringArray(R.array.playlist_files),
        ctx.getResources().getStringArray(R.array.playlist_titles),
        ctx.getResources().getStringArray(R.array.playlist_descriptions),
        ctx.getResources().getStringArray(R.array.playlist_track_types)};
    assertEquals(3, loaded.tracks.size());
    for (int i = 0; i < 3; i++) {
      AudioItem t = loaded.tracks.get(i);
      assertArrayEquals(new String[] {a[0][i], a[1][i], a[2][i], a[3][i]},
          new String[] {t.path, t.title, t.description, t.trackType});
    }
  }

  @Test
  public void loadsThatFailReportWhy() throws Exception {
    // A missing file gives NOT_FOUND, an empty name gives an ERROR broadcast, and truncated JSON
    // gives NOT_LOADED with ERROR_LOADING.
    send(load("none"), 1);
    is(0, "PLAYLIST_NOT_LOADED", "NOT_FOUND");
    send(load(""), 2);
    is(1, "ERROR", "ERROR_LOADING");
    try (java.io.OutputStream out = ctx.openFileOutput("bad", 0)) {
      out.write("{\"id\":".getBytes());
    }
    send(load("bad"), 3);
    is(2, "PLAYLIST_NOT_LOADED", "ERROR_LOADING");
    // Saving with no current playlist, as listen leaves it, is an error; once a playlist is set,
    // the same save succeeds.
    send(act("SAVE", "old"), 4);
    is(3, "ERROR", "ERROR_SAVING");
    call("set", void.class, new Playlist("id2", "t"));
    send(act("SAVE", "old"), 5);
    is(4, "PLAYLIST_SAVED", "SAVED");
    // The 20 ms pause makes the file older than the 10 ms maximum age, so the load reports STALE.
    Thread.sleep(20);
    send(load("old").putExtra(E + "MAX_AGE_MILLISECS", 10L), 6);
    is(5, "PLAYLIST_NOT_LOADED", "STALE");
  }

  @Test
  public void cancelEndsQueuedLoadAndExpansion() throws Exception {
    call("set", void.class, new Playlist("id3", "t"));
    // The cancel itself posts nothing. The same service instance then gets a load with start id 2
    // and an expansion with start id 3, and each ends with its own cancelled status.
    ServiceController<? extends Service> c = send(act("CANCEL", null), 0);
    c.withIntent(load("x")).startCommand(0, 2);
    await(1);
    is(0, "ERROR", "CANCELLED_LOADING");
    c.withIntent(expand()).startCommand(0, 3);
    await(2);
    is(1, "ERROR", "CANCELLED_EXPANDING");
    // The cancelled expansion still reports the id of the current playlist.
    assertEquals("id3", got.get(1).getStringExtra(E + "PLAYLIST_ID"));
  }

  @Test
  public void statusHelpersReadStoredStatus() throws Exception {
    // With no status stored, the helper gives UNKNOWN.
    assertEquals(PlaylistStatus.UNKNOWN, call("", PlaylistStatus.class, ctx));
    // Each case is a status name, a space, then the letters of the helpers expected true, in L, S,
    // E order. "EXPANDING LSE" expects all three, while "FRESH " splits with limit 2 into an empty
    // second part, so none.
    String[] cases = {"LOADING L", "EXPANDING LSE", "SAVING S", "FRESH "};
    for (String c : cases) {
      String[] s = c.split(" ", 2);
      // Writes STATUS directly into the preferences file named after the prefix, which the helpers
      // read back.
      ctx.getSharedPreferences(prefix, 0).edit().putString("STATUS", s[0]).commit();
      assertEquals(s[0], call("", PlaylistStatus.class, ctx).toString());
      assertEquals(s[1], ((Boolean) call("isLoading", boolean.class, ctx) ? "L" : "")
          + ((Boolean) call("isSaving", boolean.class, ctx) ? "S" : "")
          + ((Boolean) call("isExpanding", boolean.class, ctx) ? "E" : ""));
    }
  }
}
