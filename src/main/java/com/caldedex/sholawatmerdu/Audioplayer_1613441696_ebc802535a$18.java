package com.caldedex.sholawatmerdu;

final class Audioplayer_1613441696_ebc802535a$18 implements Runnable {
    final Audioplayer_1613441696_ebc802535a owner;
    final AudioItem item;

    Audioplayer_1613441696_ebc802535a$18(Audioplayer_1613441696_ebc802535a audioplayer_1613441696_ebc802535a, AudioItem audioItem) {
        this.owner = audioplayer_1613441696_ebc802535a;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same field values as the details callback gives when details are null, but access$5500
        // runs before the fields are set and infoLoaded is true.
        this.owner.removeDialog(3);
        Audioplayer_1613441696_ebc802535a.access$5300(this.owner);
        Audioplayer_1613441696_ebc802535a.access$5500(this.owner);
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoPath = this.item.path;
        Audioplayer_1613441696_ebc802535a.access$5100(this.owner);
        this.owner.infoLoaded = true;
        this.owner.showDialog(2);
    }
}
