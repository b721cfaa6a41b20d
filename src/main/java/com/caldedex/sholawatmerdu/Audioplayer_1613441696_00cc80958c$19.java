package com.caldedex.sholawatmerdu;

import android.widget.Toast;

final class Audioplayer_1613441696_00cc80958c$19 implements Runnable {
  final Audioplayer_1613441696_00cc80958c owner;
  
  Audioplayer_1613441696_00cc80958c$19(Audioplayer_1613441696_00cc80958c audioplayer_1613441696_00cc80958c) {
    owner = audioplayer_1613441696_00cc80958c;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
