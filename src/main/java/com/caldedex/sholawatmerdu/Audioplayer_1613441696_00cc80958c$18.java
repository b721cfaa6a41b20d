package com.caldedex.sholawatmerdu;

final class Audioplayer_1613441696_00cc80958c$18 implements Runnable {
  final Audioplayer_1613441696_00cc80958c owner;
  final AudioItem item;
  
  Audioplayer_1613441696_00cc80958c$18(Audioplayer_1613441696_00cc80958c audioplayer_1613441696_00cc80958c, AudioItem audioItem) {
    owner = audioplayer_1613441696_00cc80958c;
    item = audioItem;
  }
  
  @Override
  public final void run() {
    // Shows the same dialog as a successful lookup, but only title and path are known.
    owner.removeDialog(3);
    Audioplayer_1613441696_00cc80958c.access$5300(owner);
    Audioplayer_1613441696_00cc80958c.access$5500(owner);
    // The other fields are blanked so that no earlier track's values remain.
    owner.infoTitle = item.title;
    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoYear = "";
    owner.infoComment = "";
    owner.infoPath = item.path;
    Audioplayer_1613441696_00cc80958c.access$5100(owner);
    owner.showingInfoDialog = true;
    owner.showDialog(2);
  }
}
