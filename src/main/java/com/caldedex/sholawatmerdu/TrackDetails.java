package com.caldedex.sholawatmerdu;

/**
 * Track info as the player screen shows it: the genre by name.
 */
final class TrackDetails {
    final String artist;
    final String album;
    final String genre;

    TrackDetails(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
