package com.caldedex.sholawatmerdu;

final class Audioplayer_1613441696_ebc802535a$17 implements TrackDetailsCallback {
    final Audioplayer_1613441696_ebc802535a owner;
    final AudioItem item;

    Audioplayer_1613441696_ebc802535a$17(Audioplayer_1613441696_ebc802535a audioplayer_1613441696_ebc802535a, AudioItem audioItem) {
        this.owner = audioplayer_1613441696_ebc802535a;
        this.item = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.owner.removeDialog(3);
        Audioplayer_1613441696_ebc802535a.access$5300(this.owner);
        this.owner.infoTitle = this.item.title;
        // With no details, the fields are set to empty strings, so no values from an earlier track
        // stay in them.
        if (details != null) {
            this.owner.infoArtist = details.artist;
            this.owner.infoAlbum = details.album;
            this.owner.infoGenre = details.genre;
        }
        else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
        }
        this.owner.infoComment = "";
        this.owner.infoPath = this.item.path;
        Audioplayer_1613441696_ebc802535a.access$5100(this.owner);
        // infoLoaded is set before showDialog(2) runs.
        this.owner.infoLoaded = true;
        Audioplayer_1613441696_ebc802535a.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
