package com.caldedex.sholawatmerdu;

/**
 * The second player variant: the player screen whose track info runs through MetadataLookup and
 * its own callbacks, and shows the year in place of the genre.
 */
public class Audioplayer_1613441696_00cc80958c extends Audioplayer_1613441696_ebc802535a {

  // the text of the lookup's last failure
  String lookupMessage;
  String infoYear;
  boolean showingInfoDialog;

  // hands the lookup's result to the UI thread
  static void access$3300(final Audioplayer_1613441696_00cc80958c owner, final AudioItem item, final LookupResult result) {
    owner.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        new Audioplayer_1613441696_00cc80958c$17(owner, item).onTrackInfo(result.info);
      }
    });
  }

  @Override
  void lookUpTrackInfo(String path, AudioItem item) {
    MetadataLookup.start(path, new Audioplayer_1613441696_00cc80958c$16(this, item));
  }

  @Override
  Runnable newInfoErrorStep() {
    return new Audioplayer_1613441696_00cc80958c$19(this);
  }

  @Override
  Runnable newNotDownloadedStep(AudioItem item) {
    return new Audioplayer_1613441696_00cc80958c$18(this, item);
  }

  @Override
  boolean isInfoLoaded() {
    return showingInfoDialog;
  }

  @Override
  void composeInfoText() {
    infoText = getString(R.string.track_info_text_year, infoTitle, infoArtist, infoAlbum, infoYear, infoPath);
  }
}
