package com.caldedex.sholawatmerdu;

/**
 * Looks up a track's tag for the second player variant, through the player screen's TrackInfoLookup.
 */
final class MetadataLookup {

  interface Callback {
    void onResult(LookupResult result);

    void onStatus(String text, int code);
  }

  private MetadataLookup() {
  }

  static void start(String path, final Callback callback) {
    new TrackInfoLookup(path, new TrackInfoLookup.Listener() {
      @Override
      public void onTrackInfo(TrackInfo info) {
        callback.onResult(new LookupResult(info));
      }

      @Override
      public void onError(String message, int type) {
        callback.onStatus(message, type);
      }
    }).start();
  }
}
