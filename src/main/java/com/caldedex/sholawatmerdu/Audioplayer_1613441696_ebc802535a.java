/*
 * Shows the current playlist's tracks as grid tiles, with the playlist from the playlist manager
 * service and downloads and cached paths from the bound audio cache service. Each playlist
 * broadcast either fills the adapter or, when nothing was loaded, starts expanding the bundled
 * arrays into a new saved playlist. A long-press shows progress dialog 3 and arms the timeout.
 * Then a tag lookup or the not-downloaded step fills the info fields, cancels the timeout and
 * shows dialog 2. The lookup, step and info-text methods are overridable, and the second player
 * variant replaces them.
 */
package com.caldedex.sholawatmerdu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the current playlist's tracks as tiles. A tap downloads the track into the
 * audio cache, a long-press shows its track info (dialog 2, with dialog 3 while it is read).
 */
public class Audioplayer_1613441696_ebc802535a extends AppCompatActivity {

    /**
     * The playlist file is loaded in onCreate and written after an expand; the cache file is the
     * one the cache service is switched to each time it connects.
     */
    static final String PLAYLIST_FILE = "playlist.json";
    static final String CACHE_FILE = "audio_cache.json";
    /**
     * Id of the playlist that is expanded from the bundled string arrays.
     */
    static final String BUNDLED_PLAYLIST_ID = "bundled";
    // columns before ColumnGridLayoutManager widens the grid
    static final int SPAN_COUNT = 2;
    // a track info lookup with no answer by then ends in the "unable to get track info" toast
    static final long INFO_TIMEOUT_MILLIS = 5000;

    // the track info that dialog 2 shows, set by the lookup callbacks
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    String infoText;
    /**
     * Stays false until a callback or step first fills the fields, and nothing sets it back to
     * false.
     */
    boolean infoLoaded;

    /**
     * Created in onCreate on the main thread, so the steps posted to it run on the UI thread.
     */
    Handler handler;
    // the pending "unable to get track info" step of the running lookup
    Runnable pendingInfoError;
    /**
     * Null until the bind completes and after the service disconnects, so every use checks it
     * first.
     */
    AudioCacheService cacheService;
    ColumnGridLayoutManager layoutManager;
    final TrackAdapter adapter = new TrackAdapter();

    /**
     * Any action other than NOT_LOADED, loaded or expanded, reads the manager's current playlist;
     * a null playlist leaves the tiles as they were.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audioplayer_1613441696_ebc802535a_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandBundledPlaylist();
            } else {
                Playlist playlist = Audioplayer_1613441696_ebc802535a_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    adapter.setTracks(playlist.tracks);
                }
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the service's binder to be a ServiceBinder; the file is selected
            // on every connect, so a reconnected service also uses the cache file.
            cacheService = ((ServiceBinder<AudioCacheService>) service).getService();
            cacheService.selectFile(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        handler = new Handler();
        layoutManager = new ColumnGridLayoutManager(this, SPAN_COUNT);
        RecyclerView grid = findViewById(R.id.track_grid);
        grid.setLayoutManager(layoutManager);
        grid.setAdapter(adapter);

        // The default category lets broadcasts that carry it match, since each category of an
        // intent must also be in the filter.
        IntentFilter filter = new IntentFilter(Audioplayer_1613441696_ebc802535a_PlaylistManager.ACTION_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1613441696_ebc802535a_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        filter.addAction(Audioplayer_1613441696_ebc802535a_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load is started, so the load's broadcast finds it.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1613441696_ebc802535a_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        // Binding is asynchronous, so cacheService stays null for a while after this.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the setting may have changed on the settings screen
        layoutManager.setSpanCount(layoutManager.computeSpanCount(SPAN_COUNT));
    }

    @Override
    protected void onDestroy() {
        // The pending error step is dropped first, so no toast is raised for a destroyed activity.
        cancelInfoTimeout();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.player, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // no saved playlist: a new current playlist is expanded from the bundled arrays and saved
    private void expandBundledPlaylist() {
        // The playlist starts empty; the expand intent carries one array resource per AudioItem
        // field and the file to save to once it is expanded.
        Audioplayer_1613441696_ebc802535a_PlaylistManager.setCurrentPlaylist(
            new Playlist(BUNDLED_PLAYLIST_ID, getString(R.string.bundled_playlist_title)));
        Intent intent = new Intent(Audioplayer_1613441696_ebc802535a_PlaylistManager.ACTION_EXPAND, null, this,
            Audioplayer_1613441696_ebc802535a_PlaylistManager.class);
        intent.putExtra(Audioplayer_1613441696_ebc802535a_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(Audioplayer_1613441696_ebc802535a_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(Audioplayer_1613441696_ebc802535a_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(Audioplayer_1613441696_ebc802535a_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(Audioplayer_1613441696_ebc802535a_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra(Audioplayer_1613441696_ebc802535a_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    void downloadTrack(AudioItem item) {
        // A tap before the service is bound does nothing; the download is keyed by the track's
        // URL.
        if (cacheService != null) {
            cacheService.queueDownload(item.path);
        }
    }

    // dialog 3 until the info is read; a downloaded track's tag is read, another gets title and path only
    void showTrackInfo(AudioItem item) {
        showDialog(3);
        // The previous request's pending step is removed before its reference is replaced, since
        // after that it could no longer be cancelled and would still raise its toast.
        cancelInfoTimeout();
        pendingInfoError = newInfoErrorStep();
        // Example: with a long-press at 0 ms and track info arriving at 800 ms, the callback
        // cancels this step; with no answer, it runs at 5000 ms.
        handler.postDelayed(pendingInfoError, INFO_TIMEOUT_MILLIS);
        // An unbound service counts as not cached, so only title and path are shown.
        if (cacheService != null && cacheService.isItemCached(item.path)) {
            lookUpTrackInfo(cacheService.getItemPath(item.path), item);
        } else {
            // Posted rather than run, so the step runs after this method returns, with dialog 3
            // already requested.
            handler.post(newNotDownloadedStep(item));
        }
    }

    void lookUpTrackInfo(String path, AudioItem item) {
        // The subclass replaces this lookup with MetadataLookup.
        new TrackInfoLookup(path, new LookupListener(this, item)).start();
    }

    Runnable newInfoErrorStep() {
        return new InfoErrorStep(this);
    }

    Runnable newNotDownloadedStep(AudioItem item) {
        return new NotDownloadedStep(this, item);
    }

    // the pending "unable to get track info" step is dropped
    void cancelInfoTimeout() {
        handler.removeCallbacks(pendingInfoError);
    }

    /**
     * The subclass answers with its own flag.
     */
    boolean isInfoLoaded() {
        return infoLoaded;
    }

    // dialog 2's text from the info fields
    void composeInfoText() {
        // The format arguments run title, artist, album, genre, path, so the string resource must
        // take them in that order.
        infoText = getString(R.string.track_info_text, infoTitle, infoArtist, infoAlbum, infoGenre, infoPath);
    }

    String genreName(int genre) {
        String[] names = getResources().getStringArray(R.array.id3_genres);
        // Out-of-range ids give an empty name. Example: with a three-name array, 2 gives names[2],
        // while 3 or -1 gives "".
        return genre >= 0 && genre < names.length ? names[genre] : "";
    }

    // hands the lookup's info, with the genre by name, to the UI thread
    static void postTrackInfo(final Audioplayer_1613441696_ebc802535a owner, final AudioItem item, TrackInfo info) {
        // The genre name is resolved on the calling thread before the hop; a null info stays null,
        // so the callback blanks the fields.
        final TrackDetails details = info == null ? null
            : new TrackDetails(info.artist, info.album, owner.genreName(info.genre));
        owner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new ShowDetailsCallback(owner, item).onTrackDetails(details);
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Dialog 2 is not built while no info has been filled in.
            if (!isInfoLoaded()) {
                return null;
            }
            // The message is fixed when the dialog is built, which is why each callback removes
            // dialog 2 before showing it again.
            return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info)
                .setMessage(infoText)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        } else if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.getting_track_info));
            return progress;
        }
        return super.onCreateDialog(id);
    }

    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        private final List<AudioItem> tracks = new ArrayList<>();

        /**
         * The tracks are copied into this list, so changes to the playlist's own list show only
         * after setTracks runs again.
         */
        void setTracks(List<AudioItem> newTracks) {
            tracks.clear();
            tracks.addAll(newTracks);
            notifyDataSetChanged();
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The cast requires the root view of track_tile to be a TextView.
            return new TrackHolder((TextView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.track_tile, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // Holders are recycled across positions, so item is replaced on every bind, and the
            // listeners act on whatever item is bound when they fire.
            holder.item = tracks.get(position);
            holder.title.setText(holder.item.title);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final TextView title;
        AudioItem item;

        TrackHolder(TextView title) {
            super(title);
            this.title = title;
            // The holder is registered once, when it is created, as both the click and the
            // long-click listener of its tile.
            title.setOnClickListener(this);
            title.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            downloadTrack(item);
        }

        @Override
        public boolean onLongClick(View view) {
            showTrackInfo(item);
            // Returning true consumes the long-press, so it does not also count as a tap that
            // starts a download.
            return true;
        }
    }

    /**
     * Keeps the item the lookup was started for, so dialog 2 shows that track's title and path
     * whatever is bound to the tile later.
     */
    static final class LookupListener implements TrackInfoLookup.Listener {
        final Audioplayer_1613441696_ebc802535a owner;
        final AudioItem item;

        LookupListener(Audioplayer_1613441696_ebc802535a owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // The move to the UI thread happens in postTrackInfo.
            Audioplayer_1613441696_ebc802535a.postTrackInfo(this.owner, this.item, info);
        }

        @Override
        public final void onError(String message, int type) {
            // Only these two error types store the message. Other types are ignored.
            if (type == TrackInfoLookup.ERROR_UNREADABLE || type == TrackInfoLookup.ERROR_NOT_FOUND) {
                this.owner.errorMessage = message;
            }
        }
    }

    /**
     * Runs on the UI thread, posted by postTrackInfo with the genre already turned into a name.
     */
    static final class ShowDetailsCallback implements TrackDetailsCallback {
        final Audioplayer_1613441696_ebc802535a owner;
        final AudioItem item;

        ShowDetailsCallback(Audioplayer_1613441696_ebc802535a owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackDetails(TrackDetails details) {
            // Dialog 3 is removed before dialog 2 is shown.
            this.owner.removeDialog(3);
            // Cancelling the timeout keeps the error toast from following a dialog that was shown.
            this.owner.cancelInfoTimeout();
            this.owner.infoTitle = this.item.title;
            // With no details, the fields are set to empty strings, so no values from an earlier track
            // stay in them.
            if (details != null) {
                this.owner.infoArtist = details.artist;
                this.owner.infoAlbum = details.album;
                this.owner.infoGenre = details.genre;
            }
            else {
                this.owner.infoArtist = "";
                this.owner.infoAlbum = "";
                this.owner.infoGenre = "";
            }
            this.owner.infoComment = "";
            this.owner.infoPath = this.item.path;
            this.owner.composeInfoText();
            // infoLoaded is set before showDialog(2) runs.
            this.owner.infoLoaded = true;
            // Removing dialog 2 makes onCreateDialog build it again with the new infoText; a kept
            // dialog would still show the previous track's text.
            this.owner.removeDialog(2);
            this.owner.showDialog(2);
        }
    }

    /**
     * Posted by showTrackInfo when the track is not cached or the service is not bound.
     */
    static final class NotDownloadedStep implements Runnable {
        final Audioplayer_1613441696_ebc802535a owner;
        final AudioItem item;

        NotDownloadedStep(Audioplayer_1613441696_ebc802535a owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            // Same field values as the details callback gives when details are null, but dialog 2 is
            // removed before the fields are set and infoLoaded is true.
            this.owner.removeDialog(3);
            this.owner.cancelInfoTimeout();
            this.owner.removeDialog(2);
            this.owner.infoTitle = this.item.title;
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
            this.owner.infoComment = "";
            this.owner.infoPath = this.item.path;
            this.owner.composeInfoText();
            this.owner.infoLoaded = true;
            this.owner.showDialog(2);
        }
    }

    /**
     * Runs only when no callback or step cancelled it within INFO_TIMEOUT_MILLIS; it leaves the
     * info fields and dialog 2 as they were.
     */
    static final class InfoErrorStep implements Runnable {
        final Audioplayer_1613441696_ebc802535a owner;

        InfoErrorStep(Audioplayer_1613441696_ebc802535a owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(3);
            // Dialog 3 is removed first.
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
