/*
 * Receives TrackInfoLookup's tag fields, or null when the file has no tag.
 */
package com.caldedex.sholawatmerdu;

interface TrackInfoCallback {
  void onTrackInfo(TrackInfo info);
}
