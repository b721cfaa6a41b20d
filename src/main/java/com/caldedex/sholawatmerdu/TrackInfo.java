package com.caldedex.sholawatmerdu;

/**
 * The fields of a track's ID3v1 tag that the player shows; genre is the tag's genre number.
 */
final class TrackInfo {
    String artist = "";
    String album = "";
    String year = "";
    int genre = -1;
}
