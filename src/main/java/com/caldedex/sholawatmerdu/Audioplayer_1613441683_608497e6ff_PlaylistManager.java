/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. A load reads a saved playlist through
 * PlaylistLoader and rejects it as stale by its timestamp; otherwise it passes the playlist to
 * AudioService and makes it current. An expand builds a new playlist from four string-array
 * resources through PlaylistExpander, using the current playlist's id, title and metadata, and can
 * save the result afterwards. Every status change is also written to shared preferences, so other
 * components can query it through the static helpers without binding. A cancel intent is acted on
 * in onStartCommand before it is queued: it sets a flag and stops any live loader or expander.
 */
package com.caldedex.sholawatmerdu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.caldedex.sholawatmerdu.Playlist.PlaylistExpander;
import com.caldedex.sholawatmerdu.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1613441683_608497e6ff_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives one service instance and can be read by static callers. It is
     * replaced only by handleLoadedPlaylist and handleExpandedPlaylist, and it is read by the
     * expand and save actions.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and both sides read and write them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never reset in this instance, so any later load or expand
     * handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public Audioplayer_1613441683_608497e6ff_PlaylistManager() {
        super("Audioplayer_1613441683_608497e6ff_PlaylistManager");
    }

    public static String getPrefix() {
        return "com.caldedex.sholawatmerdu.Audioplayer_1613441683_608497e6ff.PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which needs maxAgeMilliSecs >
     * 0, so the saved playlist is accepted however old it is.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Audioplayer_1613441683_608497e6ff_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The default used when a load intent carries no max-age extra: 1000 * 60 * 60 * 24 =
     * 86,400,000 ms, which is one day and fits in int arithmetic.
     */
    private static final long MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * Broadcast Actions
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.caldedex.sholawatmerdu.Audioplayer_1613441683_608497e6ff.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.caldedex.sholawatmerdu.Audioplayer_1613441683_608497e6ff.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.caldedex.sholawatmerdu.Audioplayer_1613441683_608497e6ff.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.caldedex.sholawatmerdu.Audioplayer_1613441683_608497e6ff.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = "com.caldedex.sholawatmerdu.Audioplayer_1613441683_608497e6ff.PlaylistManager.broadcast.ERROR";

    /**
     * Actions this Service can handle
     */
    private static final String ACTION_LOAD = "com.caldedex.sholawatmerdu.Audioplayer_1613441683_608497e6ff.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.caldedex.sholawatmerdu.Audioplayer_1613441683_608497e6ff.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.caldedex.sholawatmerdu.Audioplayer_1613441683_608497e6ff.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.caldedex.sholawatmerdu.Audioplayer_1613441683_608497e6ff.PlaylistManager.action.CANCEL";

    /**
     * Parameters for Actions
     */
    private static final String EXTRA_FILENAME = "com.caldedex.sholawatmerdu.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.caldedex.sholawatmerdu.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.caldedex.sholawatmerdu.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.caldedex.sholawatmerdu.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.caldedex.sholawatmerdu.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.caldedex.sholawatmerdu.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.caldedex.sholawatmerdu.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = "com.caldedex.sholawatmerdu.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.caldedex.sholawatmerdu.PlaylistManager.extra.PLAYLIST_ID";

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel (without cancelling save action)
        if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.isPending() || loader.isRunning())) {
            // Setting loadMode to CANCELLED is how both this method and onStartCommand tell a
            // running loader to stop.
            loader.loadMode = PlaylistLoader.LoadMode.CANCELLED;
        }

        // Cancel expanding
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handle an Intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
                // A missing or empty filename fails at once with ERROR_LOADING, and the error
                // broadcast then carries no filename extra when the filename is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked only after loading returns. A cancelled load returns
                    // null and leaves the status at LOADING, so this branch is what turns it into
                    // CANCELLED_LOADING. An expander cancelled earlier in this instance also
                    // counts as a cancel here.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        handleLoadedPlaylist(playlist,filename);
                    } else {
                        // Broadcast that playlist was not found/not loaded or expired.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status can be STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, getStatus().name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentTempPlaylist = getCurrentPlaylist();
                String playlistId = null;
                if (currentTempPlaylist != null) {
                    playlistId = currentTempPlaylist.id;
                    Playlist playlist = null;
                    // Each resource id defaults to 0 when its extra is missing, and
                    // Resources.getStringArray throws NotFoundException for id 0, so all four
                    // extras must be supplied.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not the empty string. A null
                    // filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived earlier is reported before any expander is built, and
                    // the method returns without touching the current playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentTempPlaylist.id);
                        return;
                    } else if (currentTempPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistExpander(currentTempPlaylist.id,
                                currentTempPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The metadata is copied onto the expander before expand, so the
                                // expanded playlist keeps the current playlist's description,
                                // artwork, author and category.
                                expander.description = currentTempPlaylist.description;
                                expander.artwork = currentTempPlaylist.artwork;
                                expander.author = currentTempPlaylist.author;
                                expander.category = currentTempPlaylist.category;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).getResult();
                            }
                        }
                    }
                    // A cancelled expander takes precedence over any result it produced, so a
                    // partial playlist never becomes current.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which becomes current in
                        // the next call.
                        AudioService.onPlaylistExpanded(playlist);
                        // This replaces the current playlist and broadcasts EXPANDED. A requested
                        // save then writes this expanded playlist, not an older stored one.
                        handleExpandedPlaylist(playlist);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this intent is handled, which may be the
                // result of a load or expand queued before it.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Handles the cancel action as soon as it arrives, before it is queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as an intent arrives, so a cancel takes
        // effect while a long load or expand is still running on the worker. The cancel intent is
        // still passed to super and queued, but it does nothing when handled.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.loadMode = PlaylistLoader.LoadMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the load was not cancelled, did not fail, and is not stale.
     * Otherwise it returns null, and the status records why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        try {
            if (null != loader) {
                // The time is taken before the load starts, so the time spent loading is not
                // counted toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null and leaves the status at LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Check for staleness
                    long loadAge = now - loader.timestamp;
                    // Example: with a max age of 86,400,000 and a saved timestamp 90,000,000 ms
                    // before now, loadAge is 90,000,000, which is greater than the max, so the
                    // status is STALE. A negative age, meaning a timestamp in the future, is also
                    // treated as stale.
                    if (maxAgeMilliSecs > 0 && (loadAge < 0 || loadAge > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is given the playlist here, before handleLoadedPlaylist
                        // makes it current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Storing the save loader in the shared loader field lets onDestroy see it, and its
            // SAVING check leaves this save running.
            loader = new PlaylistLoader(playlist);
            if (null == loader) {
                return;
            }
            try {
                // On success the status becomes SAVED before the broadcast is sent. Any
                // IOException instead leaves ERROR_SAVING and sends an error broadcast with the
                // filename.
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the same preferences file and key that setStatus writes, and gives UNKNOWN until any
     * status has been stored. Enum.valueOf throws IllegalArgumentException for a stored name that
     * matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String prefsFilename = "com.caldedex.sholawatmerdu.Audioplayer_1613441683_608497e6ff.PlaylistManager";
        SharedPreferences prefs = context.getSharedPreferences(prefsFilename,
            Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers report the last stored status, not the live field. If the process ends
     * mid-load, the stored value stays LOADING until a later setStatus call changes it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    private PlaylistStatus getStatus() {
        return status;
    }

    private void handleLoadedPlaylist(Playlist playlist,String filename) {
        // Send local broadcast
        if (playlist != null) {
            // The current playlist is set before the broadcast goes out, so receivers that call
            // getCurrentPlaylist see the new playlist.
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            Audioplayer_1613441683_608497e6ff_PlaylistManager.setCurrentPlaylist(playlist);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcast);
        }
    }

    private void handleExpandedPlaylist(Playlist playlist) {
        // Send local broadcast
        if (playlist != null) {
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            Audioplayer_1613441683_608497e6ff_PlaylistManager.setCurrentPlaylist(playlist);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcast);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field and the preferences are updated together. commit() writes synchronously, so
        // readStatus sees the new value as soon as this returns.
        status = newStatus;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        String prefsFilename = "com.caldedex.sholawatmerdu.Audioplayer_1613441683_608497e6ff.PlaylistManager";
        SharedPreferences prefs = getSharedPreferences(prefsFilename,
            Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * The status extra is taken from the field at the time of the call, so every caller sets the
     * failure status first. The filename and playlist id extras are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(broadcast);
    }
}
