package com.caldedex.sholawatmerdu;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and title, the metadata copied from its source, and its tracks in order.
 * PlaylistLoader keeps it as JSON in one of the app's private files; PlaylistExpander builds it
 * from the parallel arrays of track files, titles, descriptions and track types.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String artwork;
    public String author;
    public String category;
    public String genre;
    public String artistName;
    public String albumName;
    public String year;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    void addTrack(String path, String title, String description, String trackType) {
        AudioItem item = new AudioItem();
        item.path = path;
        item.title = title;
        item.description = description;
        item.trackType = trackType;
        tracks.add(item);
    }

    /**
     * Loads a playlist from, or saves one to, an app-private file. The file holds one JSON object:
     * the time it was saved, the playlist's id, title and metadata, and its tracks.
     */
    public static class PlaylistLoader {
        public enum LoadMode { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /** Another thread may set CANCELLED to stop a running load. */
        public volatile LoadMode loadMode = LoadMode.PENDING;
        /** When the playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the app's private file of that name. Throws FileNotFoundException when there is
         * none, and IOException when it cannot be read or parsed. A cancelled load stops early and
         * leaves no playlist.
         */
        public void load(Context context, String name) throws IOException {
            if (isCancelled()) {
                return;
            }
            loadMode = LoadMode.RUNNING;
            boolean done = false;
            try (InputStream in = context.openFileInput(name)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist p = new Playlist(json.optString("id", null), json.optString("title", null));
                p.description = json.optString("description", null);
                p.artwork = json.optString("artwork", null);
                p.author = json.optString("author", null);
                p.category = json.optString("category", null);
                p.genre = json.optString("genre", null);
                p.artistName = json.optString("artistName", null);
                p.albumName = json.optString("albumName", null);
                p.year = json.optString("year", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    p.addTrack(track.optString("path", null), track.optString("title", null),
                        track.optString("description", null), track.optString("trackType", null));
                }
                timestamp = json.getLong("timestamp");
                playlist = p;
                done = true;
            } catch (JSONException e) {
                throw new IOException("unreadable playlist " + name, e);
            } finally {
                if (loadMode == LoadMode.RUNNING) {
                    loadMode = done ? LoadMode.DONE : LoadMode.FAILED;
                }
            }
        }

        /** The playlist loaded, or the one this loader was made to save. */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist, stamped with the current time, to the app's private file. */
        public void save(Context context, String name) throws IOException {
            long now = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject()
                    .put("timestamp", now)
                    .put("id", playlist.id)
                    .put("title", playlist.title)
                    .put("description", playlist.description)
                    .put("artwork", playlist.artwork)
                    .put("author", playlist.author)
                    .put("category", playlist.category)
                    .put("genre", playlist.genre)
                    .put("artistName", playlist.artistName)
                    .put("albumName", playlist.albumName)
                    .put("year", playlist.year);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject()
                        .put("path", item.path)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("trackType", item.trackType));
                }
                out.write(json.put("tracks", tracks).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException("unwritable playlist " + name, e);
            }
            timestamp = now;
        }

        public boolean isPending() {
            return loadMode == LoadMode.PENDING;
        }

        public boolean isRunning() {
            return loadMode == LoadMode.RUNNING;
        }

        public boolean isCancelled() {
            return loadMode == LoadMode.CANCELLED;
        }

        public boolean hasFailed() {
            return loadMode == LoadMode.FAILED;
        }
    }

    /**
     * Builds a playlist of the given id and title from parallel arrays of track files, titles,
     * descriptions and track types, carrying the metadata set on the expander.
     */
    public static class PlaylistExpander {
        public String description;
        public String artwork;
        public String author;
        public String category;
        public String genre;
        public String artistName;
        public String albumName;
        public String year;
        private final String id;
        private final String title;
        /** The loader's modes serve here too; cancel() may be called from another thread. */
        private volatile PlaylistLoader.LoadMode mode = PlaylistLoader.LoadMode.PENDING;
        private Playlist result;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * One track per file. Arrays of unequal length, or a cancel, leave no result.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            mode = PlaylistLoader.LoadMode.RUNNING;
            Playlist p = new Playlist(id, title);
            p.description = description;
            p.artwork = artwork;
            p.author = author;
            p.category = category;
            p.genre = genre;
            p.artistName = artistName;
            p.albumName = albumName;
            p.year = year;
            boolean sameLength = titles.length == files.length &&
                descriptions.length == files.length && trackTypes.length == files.length;
            for (int i = 0; sameLength && i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                p.addTrack(files[i], titles[i], descriptions[i], trackTypes[i]);
            }
            if (sameLength) {
                result = p;
            }
            if (mode == PlaylistLoader.LoadMode.RUNNING) {
                mode = PlaylistLoader.LoadMode.DONE;
            }
            return this;
        }

        /** The playlist built, or null when it was not. */
        public Playlist getResult() {
            return result;
        }

        public void cancel() {
            mode = PlaylistLoader.LoadMode.CANCELLED;
        }

        public boolean isPending() {
            return mode == PlaylistLoader.LoadMode.PENDING;
        }

        public boolean isRunning() {
            return mode == PlaylistLoader.LoadMode.RUNNING;
        }

        public boolean isCancelled() {
            return mode == PlaylistLoader.LoadMode.CANCELLED;
        }
    }
}
