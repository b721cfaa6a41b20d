package com.caldedex.sholawatmerdu;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): launches the player screen under Robolectric, waits for its tiles,
 * prints their titles and the span count, and saves a screenshot to target/player-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerLauncher {
  @Test
  public void launch() throws Exception {
    PlayerScreenTest.bindableCache();
    Audioplayer_1613441696_ebc802535a activity = PlayerScreenTest.start(Audioplayer_1613441696_ebc802535a.class);
    RecyclerView grid = activity.findViewById(R.id.track_grid);
    System.out.println("Tiles: " + PlayerScreenTest.titles(activity));
    System.out.println("Span count: " + ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());

    View screen = activity.getWindow().getDecorView();
    shadowOf(Looper.getMainLooper()).idle();
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new android.graphics.Canvas(bitmap));
    File png = new File("target/player-screen.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: " + png.getAbsolutePath());
  }
}
