package com.Syvoto.song.miido;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (the README's start command; kept out of the test run): the launcher activity
 * named by the manifest goes through its lifecycle, the services it starts run, and the items it
 * lists are printed and its screen is drawn to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncherTest {
  @Test
  public void start() throws Exception {
    // The launcher activity comes from the manifest rather than being named here.
    Intent launch = AppRunner.context().getPackageManager().getLaunchIntentForPackage("com.Syvoto.song.miido");
    Activity screen = Robolectric.buildActivity(
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
    // The cast holds only while the launcher activity is an Audio521004.
    ListAdapter items = ((Audio521004) screen).getListAdapter();
    // The list fills only after AppRunner has run the started services and the main looper.
    new AppRunner().runUntil("the playlist", () -> items.getCount() > 0);
    for (int i = 0; i < items.getCount(); i++) {
      System.out.println("item " + (i + 1) + ": " + items.getItem(i));
    }
    View decor = screen.getWindow().getDecorView();
    // NATIVE graphics mode makes draw render real pixels into the bitmap.
    Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bitmap));
    // The target directory must already exist; FileOutputStream does not create it.
    try (FileOutputStream out = new FileOutputStream(new File("target", "screen.png"))) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("screen: target/screen.png");
  }
}
