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

/**
 * Runs each intent one at a time on a worker thread. CANCEL takes effect early because
 * onStartCommand runs on the main thread before the intent is queued. Status is persisted, so the
 * static helpers can read it without a service instance.
 */
public class Audioplayer_1613441696_ebc802535a_PlaylistManager extends IntentService {

    // intent actions the service handles and broadcasts it sends
    private static final String ACTION_PREFIX =
      "com.caldedex.sholawatmerdu.Audioplayer_1613441696_ebc802535a.PlaylistManager.";
    public static final String ACTION_LOAD =
      ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND =
      ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE =
      ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL =
      ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_PLAYLIST_LOADED =
      ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED =
      ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED =
      ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR =
      ACTION_PREFIX + "broadcast.ERROR";
    public static final String ACTION_PLAYLIST_NOT_LOADED =
      ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * A max age of 0 or less turns off the age check in loadPlaylist. Any other value is the
     * oldest file age, in milliseconds, that still counts as fresh.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
      "com.caldedex.sholawatmerdu.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILENAME =
      "com.caldedex.sholawatmerdu.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID =
      "com.caldedex.sholawatmerdu.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
      "com.caldedex.sholawatmerdu.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.caldedex.sholawatmerdu.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.caldedex.sholawatmerdu.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.caldedex.sholawatmerdu.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID =
      "com.caldedex.sholawatmerdu.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS =
      "com.caldedex.sholawatmerdu.PlaylistManager.extra.STATUS";

    // preference keys
    private static final String STATUS_PREF_KEY = "STATUS";

    // reference to the local broadcast manager
    private LocalBroadcastManager broadcastManager;

    // currently loaded playlist
    private static Playlist currentPlaylist;

    // current loader and expander (to cancel if needed)
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * Nothing in this class sets it back to false, so it applies to every later intent this
     * instance handles.
     */
    private volatile boolean cancelled;

    // current loading status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1613441696_ebc802535a_PlaylistManager() {
        super("Audioplayer_1613441696_ebc802535a_PlaylistManager");
    }

    // convenience method to create a start load playlist intent
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD,null,context,
            Audioplayer_1613441696_ebc802535a_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check, so a file of any age is accepted.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    // helper routine to step through load playlist process
    private Playlist loadPlaylist(String filename, long oldest) {
        Playlist p = null;

        // instantiate the loader
        loader = new Playlist.PlaylistLoader();
        if (loader==null) {
            return p;
        }

        // load the playlist
        try {
            // Taken before load(), so the time spent loading does not count toward the file's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);

            // don't read contents if the loader was cancelled or failed; a failure is an error
            if (loader.isCancelled()) {
                return p;
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return p;
            }

            // check file age
            long age = now - loader.timestamp;
            // A timestamp in the future (negative age) is also stale. With oldest = 86400000 and a
            // file written 90000000 ms ago, age exceeds oldest and the result is STALE.
            if ((oldest>0) &&
                ((age<0) || (age>oldest))
            ) {
                setStatus(PlaylistStatus.STALE);
                return p;
            }

            // read the playlist
            p = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // hand the playlist to the AudioService
            AudioService.onPlaylistLoaded(p);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return p;
    }

    // helper routine to read the saved service status from a preference setting
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Must use the same preference file name as saveStatus, or readStatus never sees what was
        // written.
        SharedPreferences pref = wrapper.getSharedPreferences(
            "com.caldedex.sholawatmerdu.Audioplayer_1613441696_ebc802535a.PlaylistManager",
            Context.MODE_PRIVATE);
        if ((pref != null) &&
            pref.contains(STATUS_PREF_KEY)
        ) {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(pref.getString(STATUS_PREF_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
      return ACTION_PREFIX;
    }

    // setter
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1613441696_ebc802535a_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    // helper routine to save a playlist
    private void savePlaylist(Playlist p, String filename) {
        // On null or empty input, listeners still get an error intent. The filename in it may be
        // null.
        if ((p == null) ||
          (filename == null) ||
          "".equals(filename)
        ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(p);
        if (loader==null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // let registered listeners know the save succeeded
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            // let registered listeners know there was error
            broadcastError(filename,null);
        }
    }

    // helper routine to update service status
    private void setStatus(PlaylistStatus status) {
        // Keeps the field and the persisted copy in step. broadcastError copies the field, so call
        // this first.
        this.status = status;
        saveStatus(STATUS_PREF_KEY, status);
    }

    // helper routine to broadcast successful playlist save event
    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    // helper routine to write a status value to a preference setting
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences pref = getSharedPreferences(
            "com.caldedex.sholawatmerdu.Audioplayer_1613441696_ebc802535a.PlaylistManager",
            Context.MODE_PRIVATE);
        if (pref == null) {
            return;
        }

        SharedPreferences.Editor ed = pref.edit();
        if (ed == null) {
            return;
        }

        ed.putString(key,value.name());
        // commit() writes synchronously, so a readStatus call right after this sees the new value.
        ed.commit();
    }

    // helper routine to broadcast an error
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename!=null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId!=null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }


    // getter
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // convenience helper based on the saved status
    static boolean isExpanding(ContextWrapper wrapper) {
      boolean isExpanding = false;
      PlaylistStatus st = readStatus(wrapper);
      if (st == PlaylistStatus.EXPANDING) {
        isExpanding = true;
      }
      return isExpanding;
    }

    // convenience helper based on the saved status
    static boolean isLoading(ContextWrapper wrapper) {
      boolean isLoading = false;
      PlaylistStatus st = readStatus(wrapper);
      // An expansion counts as loading too.
      if ((st == PlaylistStatus.LOADING) ||
          (st == PlaylistStatus.EXPANDING)
      ) {
        isLoading = true;
      }
      return isLoading;
    }

    // convenience helper based on the saved status
    static boolean isSaving(ContextWrapper wrapper) {
      boolean isSaving = false;
      PlaylistStatus st = readStatus(wrapper);
      // EXPANDING also counts as saving, since an expansion can end with a save.
      if ((st == PlaylistStatus.SAVING) ||
          (st == PlaylistStatus.EXPANDING)
      ) {
        isSaving = true;
      }
      return isSaving;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // get reference to broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /* if a file was being loaded or read, direct it to stop. However, if saving a file,
           let it finish saving it
         */
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
            }
        }
        // if an expansion was in progress, direct it to stop
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String action;
        String filename;

        if (intent == null) {
            return;
        }
        action = intent.getAction();

        // load playlist file and broadcast the result
        if (ACTION_LOAD.equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // If the extra is absent, the default is 86400000 ms = 24 hours. createLoadIntent
            // always passes 0.
            long oldest = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                86400000L);
            if ((filename == null) ||
              "".equals(filename)
            ) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                // send notification that the file was not loaded
                broadcastError(filename,null);
                return;
            }

            // attempt to load the playlist file
            Playlist p = loadPlaylist(filename,oldest);

            // check for cancellation
            if (cancelled || ((loader != null) && loader.isCancelled()) ||
              ((expander != null) && expander.isCancelled())
            ) {
                // Checked before the null result. A cancelled load returns null without setting a
                // status, so this gives it CANCELLED_LOADING rather than a NOT_LOADED report.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                // let registered listeners know there was error and it was cancelled
                broadcastError(filename,null);
                return;
            }

            // loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING. EXTRA_STATUS tells
            // receivers which one.
            if (p==null) {
                // send notification that the file was not loaded
                Intent i = new Intent();
                i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
                return;
            }

            // let registered listeners know the load succeeded and which playlist was loaded
            if (p!=null) {
                Intent i = new Intent();
                i.setAction(ACTION_PLAYLIST_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before the intent goes out, so a receiver calling getCurrentPlaylist gets
                // this playlist.
                setCurrentPlaylist(p);
                i.putExtra(EXTRA_FILENAME, filename);
                i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                broadcastManager.sendBroadcast(i);
            }

        // expand the current playlist
        } else if (ACTION_EXPAND.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);

            // get the playlist as originally loaded
            Playlist p = getCurrentPlaylist();
            if (p == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // let registered listeners know there was error
                broadcastError(null, null);
                return;
            }
            Playlist expanded = null;

            // Captured before expanding, so error intents carry the id of the playlist as loaded.
            String oldPlaylistId = p.id;
            // A missing res-id extra reads as 0, and getStringArray(0) throws
            // Resources.NotFoundException. Callers must supply all four.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test. savePlaylist then ends with ERROR_SAVING.
            boolean saveAfterExpanding =
                (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                false));

            // A CANCEL seen before expansion starts skips the work entirely.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                // let registered listeners know there was error and it was cancelled
                broadcastError(null, p.id);
                return;
            } else {
                // construct an expanded version of the loaded playlist
                Resources res = getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistExpander(p.id, p.title);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.artistName = p.artistName;
                        expander.author = p.author;
                        expander.albumName = p.albumName;
                        expander.year = p.year;
                        expanded = expander.expand(files, titles, descriptions, trackTypes).getResult();
                    }
                }
            }

            // check if cancelled
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                // let registered listeners know there was error and it was cancelled
                broadcastError(null, oldPlaylistId);
                return;
            }

            // notify the AudioService
            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // let registered listeners know there was error
                broadcastError(null, oldPlaylistId);
                return;
            }

            // let registered listeners know the expansion succeeded and which playlist was expanded
            if (expanded!=null) {
                Intent i = new Intent();
                i.setAction(ACTION_PLAYLIST_EXPANDED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaces the loaded playlist before the intent goes out, so receivers see the
                // expanded one.
                setCurrentPlaylist(expanded);
                i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                broadcastManager.sendBroadcast(i);
            }

            // save expanded playlist
            if (saveAfterExpanding) {
                // Runs after the EXPANDED intent. Status then moves on to SAVING and then SAVED or
                // ERROR_SAVING.
                savePlaylist(expanded, filename);
            }

        // save playlist
        } else if (ACTION_SAVE.equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            savePlaylist(getCurrentPlaylist(),
              intent.getStringExtra(EXTRA_FILENAME));

        // cancel the loading of any playlist file
        } else if (ACTION_CANCEL.equals(action)) {
            // the cancelled flag is set in onStartCommand: see below
        }

    }

    /* called when the service is started, before the intent is handed to onHandleIntent()
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String action;

        if (intent!=null) {
            action = intent.getAction();

            // set cancelled flag ASAP before onStartCommand() returns
            if (ACTION_CANCEL.equals(action)) {
                // Set here rather than in onHandleIntent, which would only run after the current
                // intent finishes.
                cancelled = true;
                if (loader != null) {
                    loader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which tells any running loader or
                // expander to stop.
                this.stopSelf();
            }
        }

        // The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent,flags,startId);
    }

}
