/*
 * Runs the player activity and its second variant under Robolectric and checks several behaviours:
 * the playlist tiles, the adaptive column count, the download a tap starts, the track info a long
 * press shows, and the settings toggle. The static helpers are shared with PlayerLauncher.
 * bindableCache resets the static cache entry and the recorded service actions, then registers a
 * cache binder. start builds the activity and runs each playlist manager it starts until tiles
 * appear, and titles reads the tiles back. JUnit builds a new instance per test, so the cache
 * field gives each test a fresh bindable cache and an empty started list.
 */
package com.caldedex.sholawatmerdu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The player screen and its second variant, started as the launcher starts them. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
  /**
   * The track behind the first tile, as both the tap test and the info tests expect it.
   */
  static final String URL = "http://localhost:8000/track1.mp3";
  final Application app = RuntimeEnvironment.getApplication();
  final AudioCacheService cache = bindableCache();
  // the actions of the services that start() saw started
  static final List<String> started = new ArrayList<>();

  /** The cache service that the player binds, as the system would create it. */
  static AudioCacheService bindableCache() {
    Application app = RuntimeEnvironment.getApplication();
    started.clear();
    AudioCacheService.putCache(Audioplayer_1613441696_ebc802535a.CACHE_FILE, null); // static, left by other tests
    // setupService creates the service and runs onCreate; its binder is then what any bindService
    // call for this component receives.
    AudioCacheService cache = Robolectric.setupService(AudioCacheService.class);
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    return cache;
  }

  /** Starts the activity and runs the playlist services it starts, as the system would, until its tiles show. */
  static <T extends Activity> T start(Class<T> type) throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // setup runs the activity through create, start and resume. The loop below then gives the
    // asynchronous playlist work up to 200 rounds of 20 ms, about four seconds, to fill the grid.
    T activity = Robolectric.buildActivity(type).setup().get();
    RecyclerView grid = activity.findViewById(R.id.track_grid);
    for (int i = 0; i < 200 && grid.getChildCount() == 0; i++) {
      Intent intent;
      // Drains every queued service start and records each action, or the string "null" when there
      // is none. Only services whose simple name ends in PlaylistManager are built; any other
      // service is left unrun.
      while ((intent = shadowOf(app).getNextStartedService()) != null) {
        started.add(String.valueOf(intent.getAction()));
        @SuppressWarnings("unchecked")
        Class<Service> service = (Class<Service>) Class.forName(intent.getComponent().getClassName());
        if (service.getSimpleName().endsWith("PlaylistManager")) {
          // Each start gets a new service instance with start id 1.
          Robolectric.buildService(service, intent).create().startCommand(0, 1);
        }
      }
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    return activity;
  }

  /**
   * Assumes each grid child is itself a TextView; only attached children are read, so tiles
   * scrolled out of view are not listed.
   */
  static List<String> titles(Activity activity) {
    RecyclerView grid = activity.findViewById(R.id.track_grid);
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < grid.getChildCount(); i++) {
      titles.add(((TextView) grid.getChildAt(i)).getText().toString());
    }
    return titles;
  }

  @Test
  public void firstStartShowsTheBundledTracksAndTheNextTheSavedOnes() throws Exception {
    String[] bundled = app.getResources().getStringArray(R.array.playlist_titles);
    assertEquals(List.of(bundled), titles(start(Audioplayer_1613441696_ebc802535a.class)));
    // The first start is expected to send an EXPAND action and to leave PLAYLIST_FILE in the files
    // directory.
    assertTrue(started.stream().anyMatch(action -> action.endsWith("action.EXPAND")));
    assertTrue(new File(app.getFilesDir(), Audioplayer_1613441696_ebc802535a.PLAYLIST_FILE).exists());

    // start does not clear the recorded actions, so this clear is what lets the second start show
    // that it reaches the same tiles without any EXPAND.
    started.clear();
    assertEquals(List.of(bundled), titles(start(Audioplayer_1613441696_ebc802535a.class)));
    assertTrue(started.stream().noneMatch(action -> action.endsWith("action.EXPAND")));
  }

  @Test
  @Config(qualifiers = "w800dp-h400dp")
  public void adaptiveColumnsWidenTheGridOnAWideScreenWhileTheSettingIsOn() throws Exception {
    // On an 800dp-wide screen with the setting at its default the grid has 4 columns. Detaching
    // and reattaching must keep that count, and with the setting off a new start gives 2.
    RecyclerView grid = start(Audioplayer_1613441696_ebc802535a.class).findViewById(R.id.track_grid);
    assertEquals(4, ((ColumnGridLayoutManager) grid.getLayoutManager()).getSpanCount());
    android.view.ViewGroup parent = (android.view.ViewGroup) grid.getParent();
    parent.removeView(grid); // detached and attached again, as on returning to the screen
    parent.addView(grid);
    assertEquals(4, ((ColumnGridLayoutManager) grid.getLayoutManager()).getSpanCount());

    android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putBoolean(ScreenHelper.PREF_ADAPTIVE_COLUMNS, false).commit();
    grid = start(Audioplayer_1613441696_ebc802535a.class).findViewById(R.id.track_grid);
    assertEquals(2, ((ColumnGridLayoutManager) grid.getLayoutManager()).getSpanCount());
  }

  @Test
  public void tapDownloadsTheTrack() throws Exception {
    RecyclerView grid = start(Audioplayer_1613441696_ebc802535a.class).findViewById(R.id.track_grid);
    // Drops the services queued during start, so the next started service read is the one the
    // click sends.
    shadowOf(app).clearStartedServices();
    grid.getChildAt(0).performClick();
    Intent download = shadowOf(app).getNextStartedService();
    assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
    assertEquals(URL, download.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
  }

  static void writeTaggedTrack(String path) throws Exception {
    // Builds a 128-byte ID3v1 tag with "TAG" at 0, artist at 33, album at 63, year at 93 and the
    // genre byte at 127; the title field at 3 is left zeroed.
    byte[] tag = new byte[128];
    int[] offsets = {0, 33, 63, 93};
    String[] fields = {"TAG", "Test Artist", "Test Album", "2020"};
    for (int i = 0; i < fields.length; i++) {
      byte[] field = fields[i].getBytes("ISO-8859-1");
      System.arraycopy(field, 0, tag, offsets[i], field.length);
    }
    tag[127] = 8; // Jazz
    // Creates the directories of the cache path first, in case they do not exist yet.
    new File(path).getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(path)) {
      // 417 zero bytes of body followed by the tag make a 545-byte file, with the tag in its last
      // 128 bytes, where ID3v1 readers look.
      out.write(new byte[417]);
      out.write(tag);
    }
  }

  /** Long-presses the first tile and waits for the info dialog or the toast. */
  String longPressInfo(Audioplayer_1613441696_ebc802535a activity) throws Exception {
    RecyclerView grid = activity.findViewById(R.id.track_grid);
    grid.getChildAt(0).performLongClick();
    // The long press must first show dialog 3, before the lookup ends.
    assertEquals(3, (int) shadowOf(activity).getLastShownDialogId());
    // Idles the main looper until no thread named TrackInfoLookup is alive, so the lookup's posted
    // result has arrived. It then advances the clock six seconds so that work posted with a delay
    // also runs.
    do {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    } while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("TrackInfoLookup")));
    shadowOf(Looper.getMainLooper()).idle();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    // Robolectric's removeDialog leaves dialog 3 showing: the last dialog shown tells which step ran
    return shadowOf(activity).getLastShownDialogId() == 2
        ? shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()
        : ShadowToast.getTextOfLatestToast();
  }

  @Test
  public void longPressShowsTheTrackInfo() throws Exception {
    Audioplayer_1613441696_ebc802535a activity = start(Audioplayer_1613441696_ebc802535a.class);
    String title = app.getResources().getStringArray(R.array.playlist_titles)[0];
    // With nothing cached, the artist, album and genre slots are empty strings while the title and
    // URL still show.
    assertEquals(app.getString(R.string.track_info_text, title, "", "", "", URL), longPressInfo(activity));

    // The tagged file is written at the path the cache reports for the item once it is marked
    // persistent.
    cache.setItemPersistent(URL, true);
    writeTaggedTrack(cache.getItemPath(URL));
    assertEquals(app.getString(R.string.track_info_text, title, "Test Artist", "Test Album", "Jazz", URL),
        longPressInfo(activity));

    // With the file gone the text is unable_to_get_track_info, whether it came as a dialog message
    // or a toast.
    new File(cache.getItemPath(URL)).delete();
    assertEquals(app.getString(R.string.unable_to_get_track_info), longPressInfo(activity));
  }

  @Test
  public void secondVariantShowsTheYearOrTheToast() throws Exception {
    // The variant formats with track_info_text_year, which shows the year "2020" where the first
    // screen shows the genre.
    Audioplayer_1613441696_00cc80958c activity = start(Audioplayer_1613441696_00cc80958c.class);
    cache.setItemPersistent(URL, true);
    writeTaggedTrack(cache.getItemPath(URL));
    String title = app.getResources().getStringArray(R.array.playlist_titles)[0];
    assertEquals(app.getString(R.string.track_info_text_year, title, "Test Artist", "Test Album", "2020", URL),
        longPressInfo(activity));

    new File(cache.getItemPath(URL)).delete();
    assertEquals(app.getString(R.string.unable_to_get_track_info), longPressInfo(activity));
    // After a failed lookup the variant keeps a non-null lookupMessage.
    assertNotNull(activity.lookupMessage);
  }

  @Test
  public void settingsScreenTurnsAdaptiveColumnsOff() throws Exception {
    Audioplayer_1613441696_ebc802535a player = start(Audioplayer_1613441696_ebc802535a.class);
    // Robolectric records the intent the menu item starts instead of launching it, so that intent
    // is used here to build SettingsActivity.
    shadowOf(player).clickMenuItem(R.id.action_settings);
    Intent settings = shadowOf(player).getNextStartedActivity();
    SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    RecyclerView list = ((SettingsActivity.SettingsFragment) activity.getSupportFragmentManager()
        .findFragmentById(android.R.id.content)).getListView();
    View row = list.getChildAt(0);
    TextView title = row.findViewById(android.R.id.title);
    assertEquals(app.getString(R.string.pref_adaptive_columns_title), title.getText().toString());
    // The first preference row is the adaptive columns setting, and its title may wrap over more
    // than one line. Clicking the row turns the stored setting from on to off.
    assertTrue(title.getMaxLines() > 1);
    assertTrue(ScreenHelper.useAdaptiveColumns(app));
    row.performClick();
    assertFalse(ScreenHelper.useAdaptiveColumns(app));
  }
}
