package com.caldedex.sholawatmerdu;

/**
 * One track of a playlist. The path is the track's URL, as the playlist_files array gives it.
 */
public class AudioItem {
    public String title;
    public String path;
    public String description;
    public String trackType;
}
