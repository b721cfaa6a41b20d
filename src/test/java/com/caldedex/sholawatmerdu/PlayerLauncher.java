/*
 * Starts the player activity or its second variant through the PlayerScreenTest helpers, then
 * prints the tile titles and the grid's span count. It then draws the whole window into a bitmap
 * and writes it as a PNG. Native graphics mode is what makes the drawing produce real pixels.
 */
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
 * The start commands (see README): launch the player screen, or its second variant, under Robolectric, wait
 * for the tiles, print their titles and the span count, and save a screenshot to target/player-screen.png
 * (target/player-variant-screen.png for the variant).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerLauncher {
  @Test
  public void launch() throws Exception {
    launch(Audioplayer_1613441696_ebc802535a.class, "target/player-screen.png");
  }

  @Test
  public void variant() throws Exception {
    launch(Audioplayer_1613441696_00cc80958c.class, "target/player-variant-screen.png");
  }

  private static void launch(Class<? extends Audioplayer_1613441696_ebc802535a> type, String screenshot)
      throws Exception {
    // The cache service must be registered for binding before the activity starts, so the
    // activity's bind finds a service.
    PlayerScreenTest.bindableCache();
    Audioplayer_1613441696_ebc802535a activity = PlayerScreenTest.start(type);
    RecyclerView grid = activity.findViewById(R.id.track_grid);
    System.out.println("Tiles: " + PlayerScreenTest.titles(activity));
    System.out.println("Span count: " + ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());

    View screen = activity.getWindow().getDecorView();
    // Runs pending main-thread work, such as layout, before drawing, so the bitmap shows the
    // laid-out tiles.
    shadowOf(Looper.getMainLooper()).idle();
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new android.graphics.Canvas(bitmap));
    // A relative path resolves against the working directory, and the quality value of 100 has no
    // effect on lossless PNG output.
    File png = new File(screenshot);
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: " + png.getAbsolutePath());
  }
}
