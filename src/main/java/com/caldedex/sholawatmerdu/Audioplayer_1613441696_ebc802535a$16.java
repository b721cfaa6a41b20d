package com.caldedex.sholawatmerdu;

/**
 * Passes lookup results on to the owner for the item captured when the listener was made.
 */
final class Audioplayer_1613441696_ebc802535a$16 implements TrackInfoLookup.Listener {
    final Audioplayer_1613441696_ebc802535a owner;
    final AudioItem item;

    Audioplayer_1613441696_ebc802535a$16(Audioplayer_1613441696_ebc802535a audioplayer_1613441696_ebc802535a, AudioItem audioItem) {
        this.owner = audioplayer_1613441696_ebc802535a;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        Audioplayer_1613441696_ebc802535a.access$3300(this.owner, this.item, info);
    }

    @Override
    public final void onError(String message, int typ) {
        // Only error types -3 and -1 store the message. Other types are ignored.
        if (typ == -3 || typ == -1) {
            this.owner.errorMessage = message;
        }
    }
}
