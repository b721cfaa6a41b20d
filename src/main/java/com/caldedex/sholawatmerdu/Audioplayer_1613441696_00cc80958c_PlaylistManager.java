/*
 * Runs playlist work off the main thread as a queued IntentService: loading a saved playlist file,
 * expanding the current playlist from four string-array resources, and saving it back to a file.
 * Each job sets a status that is kept both in a volatile field and in private SharedPreferences,
 * so the static helpers can read it from any context. Each job ends with a local broadcast of
 * either its outcome or an error carrying that status. The current playlist lives in a static
 * field that load and expand replace and save reads. Cancel requests arrive through
 * onStartCommand, which flags the running loader or expander.
 */
package com.caldedex.sholawatmerdu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1613441696_00cc80958c_PlaylistManager extends IntentService {
  private static final String PREFIX = "com.caldedex.sholawatmerdu.Audioplayer_1613441696_00cc80958c.PlaylistManager.";
  private static final String EXTRA_PREFIX = "com.caldedex.sholawatmerdu.PlaylistManager.extra.";
  private static final String ACTION_LOAD = PREFIX + "action.LOAD";
  
  private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
  private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  /**
   * Mirrors the stored status so broadcasts and onDestroy can read it without going to
   * preferences; volatile because onStartCommand and onDestroy run on the main thread while jobs
   * run on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  /**
   * Shared by load and save, so it holds whichever of them ran last; onStartCommand and onDestroy
   * reach through it to cancel.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static, so it outlives each service instance and is read by getPlaylist and the save action.
   */
  private static Playlist playlist;
  private LocalBroadcastManager broadcastManager;

  public Audioplayer_1613441696_00cc80958c_PlaylistManager() {
    super("Audioplayer_1613441696_00cc80958c_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
   * accepted.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1613441696_00cc80958c_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
    long now;
    long age;
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
      try {
        // The clock is read before loading, so the age is measured against the moment the request
        // started.
        now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed())) {
          // With maxAgeMillisec 1000, now 5000 and timestamp 3000, age is 2000 and the file is
          // STALE; a timestamp after now gives a negative age and is also STALE; a limit of 0 or
          // less skips the check entirely.
          age = now - this.loader.timestamp;
          // a saved playlist older than the allowed age is not used
          if ((maxAgeMillisec > 0L) && ((age < 0L) || (age > maxAgeMillisec))) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = this.loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent stores the result in the static field and
            // broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (this.loader.hasFailed()) {
          // Only failure sets a status here; a cancelled load leaves LOADING and returns null, and
          // onHandleIntent then reports it as cancelled.
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    return playlist;
  }

  /**
   * Writes the given playlist through a fresh loader, moving the status through SAVING to SAVED
   * and broadcasting the filename on success.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Reached on a null playlist, a null or empty filename, or an IOException; the error broadcast
    // carries the filename, which may be null.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Both copies are updated together; commit writes synchronously, so a static getStatus call made
   * right after sees the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus("STATUS", status);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences("com.caldedex.sholawatmerdu.Audioplayer_1613441696_00cc80958c.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Reads the status field, so callers must set the failing status first; every call site here
   * does so.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getPlaylist() {
    return playlist;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Reads the status persisted by setStatus, so it works without a running service and returns
   * UNKNOWN before any job has run. valueOf would throw on text that is not a constant name, but
   * only setStatus writes this key, using name().
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.caldedex.sholawatmerdu.Audioplayer_1613441696_00cc80958c.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
    return status;
  }

  static void setPlaylist(Playlist playlist) {
    Audioplayer_1613441696_00cc80958c_PlaylistManager.playlist = playlist;
  }

  public static String getActionPrefix() {
    return PREFIX;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A running save is left alone because savePlaylist also keeps its loader in this field; only
    // a pending or running load or expand is cancelled when the service is destroyed.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default applies only when the extra is missing; createLoadIntent always supplies 0.
        long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist loaded = loadPlaylist(filename, maxAgeMillisec);
          // Cancellation is checked before the result, so a cancel that lands after loading
          // finished still reports CANCELLED_LOADING and the loaded playlist is not stored.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (loaded != null) {
            if (loaded != null) {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              playlist = loaded;
              loadedIntent.putExtra(EXTRA_FILENAME, filename);
              loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
              this.broadcastManager.sendBroadcast(loadedIntent);
            }
          } else {
            // The status extra tells receivers why nothing was loaded, such as STALE, NOT_FOUND or
            // ERROR_LOADING as set by loadPlaylist.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = Audioplayer_1613441696_00cc80958c_PlaylistManager.playlist;
        String playlistId;
        Playlist expandedPlaylist;
        if (playlist != null) {
          playlistId = playlist.id;
          // Missing resource IDs default to 0, and getStringArray throws
          // Resources.NotFoundException for an ID it cannot resolve, so callers must pass all four
          // arrays.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename still passes the empty-string test; in that case savePlaylist ends
          // with ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
          expandedPlaylist = null;
          // A cancel that arrived before this job started stops it before any resources are read.
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            Resources res = getResources();
            if (res != null) {
              this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (this.expander != null) {
                String[] paths = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                // Metadata is carried over from the current playlist; only the track list comes
                // from the resource arrays.
                this.expander.description = playlist.description;
                this.expander.artwork = playlist.artwork;
                this.expander.author = playlist.author;
                this.expander.genre = playlist.genre;
                expandedPlaylist = this.expander.expand(paths, titles, descriptions, trackTypes).getResult();
              }
            }
          }

          // Cancellation during expand wins over a built result.
          if ((this.expander != null) && (this.expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else {
            if (expandedPlaylist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              AudioService.onPlaylistExpanded(expandedPlaylist);
              if (expandedPlaylist != null) {
                Intent expandedIntent = new Intent();
                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded playlist replaces the static one before the broadcast, so receivers
                // that call getPlaylist get the new list.
                Audioplayer_1613441696_00cc80958c_PlaylistManager.playlist = expandedPlaylist;
                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                this.broadcastManager.sendBroadcast(expandedIntent);
              }
              // Saving runs only after the expanded broadcast, so receivers first hear EXPANDED
              // and then SAVED or an error.
              if (saveAfterExpanding)
                savePlaylist(expandedPlaylist, filename);
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        } else {
          // No current playlist exists to expand, so the error carries neither a filename nor an
          // id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever the static playlist currently holds; savePlaylist sets SAVING again and
        // handles a null playlist or filename.
        savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // IntentService calls onStartCommand on the main thread and only queues the intent, so a
    // cancel must act here to reach a job already running on the worker thread; the queued cancel
    // intent does nothing later in onHandleIntent.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
      // The flag stays set for the rest of this instance's life, so later queued load and expand
      // jobs of this instance also end as cancelled.
      this.cancelled = true;
      if (this.loader != null)
        this.loader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
