package com.caldedex.sholawatmerdu;

final class Audioplayer_1613441696_00cc80958c$16 implements MetadataLookup.Callback {
  final Audioplayer_1613441696_00cc80958c owner;
  final AudioItem item;
  
  Audioplayer_1613441696_00cc80958c$16(Audioplayer_1613441696_00cc80958c audioplayer_1613441696_00cc80958c, AudioItem audioItem) {
    owner = audioplayer_1613441696_00cc80958c;
    item = audioItem;
  }
  
  @Override
  public final void onResult(LookupResult result) {
    // Forwards the result to the owner together with the item this lookup was made for.
    Audioplayer_1613441696_00cc80958c.access$3300(owner, item, result);
  }
  
  @Override
  public final void onStatus(String text, int result) {
    // Only codes -3 and -1 store the text. All other codes are ignored.
    if (result == -3 || result == -1)
      owner.lookupMessage = text;  
  }
}
