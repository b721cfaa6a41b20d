package com.caldedex.sholawatmerdu;

import android.widget.Toast;

final class Audioplayer_1613441696_ebc802535a$19 implements Runnable {
    final Audioplayer_1613441696_ebc802535a owner;

    Audioplayer_1613441696_ebc802535a$19(Audioplayer_1613441696_ebc802535a audioplayer_1613441696_ebc802535a) {
        this.owner = audioplayer_1613441696_ebc802535a;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is removed first. The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
