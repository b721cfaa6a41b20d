package com.caldedex.sholawatmerdu;

/**
 * The player side of the playlist managers: they hand it each playlist they load or expand, and
 * it keeps the latest one for the player.
 */
public class AudioService {
    static volatile Playlist playlist;

    public static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
