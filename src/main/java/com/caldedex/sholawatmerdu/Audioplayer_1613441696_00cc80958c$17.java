package com.caldedex.sholawatmerdu;

final class Audioplayer_1613441696_00cc80958c$17 implements TrackInfoCallback {
  final Audioplayer_1613441696_00cc80958c owner;
  final AudioItem item;
  
  Audioplayer_1613441696_00cc80958c$17(Audioplayer_1613441696_00cc80958c audioplayer_1613441696_00cc80958c, AudioItem audioItem) {
    owner = audioplayer_1613441696_00cc80958c;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    // Dialog 3 is removed before dialog 2 is shown.
    owner.removeDialog(3);
    Audioplayer_1613441696_00cc80958c.access$5300(owner);
    // Title and path always come from the item, not from the lookup.
    owner.infoTitle = item.title;
    if (info != null) {
      owner.infoArtist = info.artist;
      owner.infoAlbum = info.album;
      owner.infoYear = info.year;
    } else {
      // Null info blanks these fields so that values from a previous track are not shown.
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoYear = "";
    } 
    owner.infoComment = "";
    owner.infoPath = item.path;
    Audioplayer_1613441696_00cc80958c.access$5100(owner);
    owner.showingInfoDialog = true;
    Audioplayer_1613441696_00cc80958c.access$5500(owner);
    // All info fields are set before the dialog is shown.
    owner.showDialog(2);
  }
}
