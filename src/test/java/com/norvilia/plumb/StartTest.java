package com.norvilia.plumb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The start: launches the app as Android would, feeds a phone lying about 1° off flat, saves the screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class StartTest {
    @Test public void startsOnTheLevelPage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("com.norvilia.plumb", context.getPackageName());
        assertNotNull(context.getResources().getDrawable(R.drawable.logo, null));
        ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        sensors.addSensor(gravity);

        Intent launch = context.getPackageManager().getLaunchIntentForPackage("com.norvilia.plumb");
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // About 1° off flat: gravity tipped along the short axis.
        float x = (float) (SensorManager.STANDARD_GRAVITY * Math.sin(Math.toRadians(1)));
        float z = (float) (SensorManager.STANDARD_GRAVITY * Math.cos(Math.toRadians(1)));
        for (int i = 0; i < 14; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(80));
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity)
                    .setTimestamp(i).setValues(new float[] { x, 0, z }).build());
        }
        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream(new File("target/screen.png"))) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collect(decor, texts);
        System.out.println(texts);
        assertTrue(texts.toString(), texts.indexOf("Find your balance.") >= 0 && texts.indexOf("1.0°") >= 0
                && texts.indexOf("LIVE INCLINATION") >= 0);
    }

    private static void collect(View view, StringBuilder texts) {
        if (view instanceof TextView && view.isShown()) texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
