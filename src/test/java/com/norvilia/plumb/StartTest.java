/*
 * Launches the app on a 400 × 860 dp xhdpi screen with native graphics and lies the phone 1° off
 * flat for 14 samples. It draws the window into a bitmap saved as target/screen.png, then checks
 * the welcome line, the 1.0° reading and the live state.
 */
package com.norvilia.plumb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start: launches the app as Android would, feeds a phone lying about 1° off flat, saves the screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class StartTest {
    @Test public void startsOnTheLevelPage() throws Exception {
        Phone phone = new Phone(true);
        assertEquals("com.norvilia.plumb", phone.context.getPackageName());
        assertNotNull(phone.context.getResources().getDrawable(R.drawable.logo, null));
        phone.lie(1, 0, 14);
        View decor = phone.activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        // The path is relative to the working directory, and FileOutputStream fails if target does
        // not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String texts = phone.texts();
        // Printed so a run shows the screen texts; they also serve as the failure message of the
        // assertion.
        System.out.println(texts);
        assertTrue(texts, texts.contains("Find your balance.") && texts.contains("1.0°") && texts.contains("LIVE INCLINATION"));
    }
}
