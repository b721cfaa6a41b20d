/*
 * Fills and shows the track-info dialog of the player screen from a tag lookup. lookUpTrackInfo
 * starts a MetadataLookup whose LookupCallback passes the result to postLookupResult, which moves
 * it onto the UI thread where ShowInfoCallback copies the tag into the owner's info fields,
 * composes the text and shows dialog 2. NotDownloadedStep shows the same dialog with only the
 * title and path, and InfoErrorStep closes dialog 3 and shows a toast instead.
 */
package com.caldedex.sholawatmerdu;

import android.widget.Toast;

/**
 * The second player variant: the player screen whose track info runs through MetadataLookup and
 * its own callbacks, and shows the year in place of the genre.
 */
public class Audioplayer_1613441696_00cc80958c extends Audioplayer_1613441696_ebc802535a {

  // the text of the lookup's last failure
  String lookupMessage;
  /**
   * Filled from the tag's year, or empty when there is no tag or no downloaded file;
   * composeInfoText reads it.
   */
  String infoYear;
  /**
   * Set true just before dialog 2 is shown, and reported by isInfoLoaded.
   */
  boolean showingInfoDialog;

  // hands the lookup's result to the UI thread
  static void postLookupResult(final Audioplayer_1613441696_00cc80958c owner, final AudioItem item, final LookupResult result) {
    owner.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Runs on the UI thread because it touches dialogs; a null info, from a file without a
        // tag, is handled inside.
        new ShowInfoCallback(owner, item).onTrackInfo(result.info);
      }
    });
  }

  @Override
  void lookUpTrackInfo(String path, AudioItem item) {
    MetadataLookup.start(path, new LookupCallback(this, item));
  }

  @Override
  Runnable newInfoErrorStep() {
    return new InfoErrorStep(this);
  }

  @Override
  Runnable newNotDownloadedStep(AudioItem item) {
    return new NotDownloadedStep(this, item);
  }

  @Override
  boolean isInfoLoaded() {
    return showingInfoDialog;
  }

  @Override
  void composeInfoText() {
    // The format takes title, artist, album, year and path in that order; the year fills the
    // genre's place.
    infoText = getString(R.string.track_info_text_year, infoTitle, infoArtist, infoAlbum, infoYear, infoPath);
  }

  static final class LookupCallback implements MetadataLookup.Callback {
    final Audioplayer_1613441696_00cc80958c owner;
    final AudioItem item;

    LookupCallback(Audioplayer_1613441696_00cc80958c owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void onResult(LookupResult result) {
      Audioplayer_1613441696_00cc80958c.postLookupResult(owner, item, result);
    }

    @Override
    public final void onStatus(String text, int code) {
      // Only these two codes store the text. All other codes are ignored.
      if (code == TrackInfoLookup.ERROR_UNREADABLE || code == TrackInfoLookup.ERROR_NOT_FOUND)
        owner.lookupMessage = text;  
    }
  }

  static final class ShowInfoCallback implements TrackInfoCallback {
    final Audioplayer_1613441696_00cc80958c owner;
    final AudioItem item;

    ShowInfoCallback(Audioplayer_1613441696_00cc80958c owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
      owner.removeDialog(3);
      owner.cancelInfoTimeout();
      owner.infoTitle = item.title;
      if (info != null) {
        owner.infoArtist = info.artist;
        owner.infoAlbum = info.album;
        owner.infoYear = info.year;
      } else {
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
      } 
      owner.infoComment = "";
      owner.infoPath = item.path;
      // Must run after every info field above is set, since it reads them all, and before the
      // dialog is shown.
      owner.composeInfoText();
      owner.showingInfoDialog = true;
      // Removing dialog 2 first makes showDialog build it anew with the fresh text rather than
      // reuse the one made earlier.
      owner.removeDialog(2);
      owner.showDialog(2);
    }
  }

  static final class NotDownloadedStep implements Runnable {
    final Audioplayer_1613441696_00cc80958c owner;
    final AudioItem item;

    NotDownloadedStep(Audioplayer_1613441696_00cc80958c owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void run() {
      owner.removeDialog(3);
      owner.cancelInfoTimeout();
      owner.removeDialog(2);
      owner.infoTitle = item.title;
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoYear = "";
      owner.infoComment = "";
      owner.infoPath = item.path;
      owner.composeInfoText();
      owner.showingInfoDialog = true;
      owner.showDialog(2);
    }
  }

  static final class InfoErrorStep implements Runnable {
    final Audioplayer_1613441696_00cc80958c owner;

    InfoErrorStep(Audioplayer_1613441696_00cc80958c owner) {
      this.owner = owner;
    }

    @Override
    public final void run() {
      // Leaves the info fields and showingInfoDialog as they were, so a dialog shown earlier keeps
      // its text.
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
}
