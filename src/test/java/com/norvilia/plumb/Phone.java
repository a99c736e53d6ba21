/*
 * Starts MainActivity through Robolectric from the package's launch intent, with or without a
 * gravity sensor registered first. Tests feed samples with send or lie and advance the paused main
 * looper with idle. They find views by the start of their shown text to click them or press dialog
 * buttons, and click and press idle 10 ms so posted work runs before the next check.
 */
package com.norvilia.plumb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Test helper: the app started from its launcher intent on a device with a gravity sensor, or none. */
class Phone {
    final Context context = RuntimeEnvironment.getApplication();
    final ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
    final Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
    final Activity activity;

    Phone(boolean withSensor) {
        // The sensor must be registered before the activity is built, since setup runs its
        // lifecycle up to resumed.
        if (withSensor) sensors.addSensor(gravity);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage("com.norvilia.plumb");
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** Sends samples of a phone lying with the given roll and pitch, past the 70 ms display throttle. */
    void lie(double roll, double pitch, int samples) {
        // Makes x/z equal tan roll and y/z equal tan pitch, then scales to magnitude G so the
        // sample passes the stillness test; roll 3 and pitch 4 give a scale of about 9.77.
        double x = Math.tan(Math.toRadians(roll)), y = Math.tan(Math.toRadians(pitch)), scale = SensorManager.STANDARD_GRAVITY / Math.sqrt(x * x + y * y + 1);
        send((float) (x * scale), (float) (y * scale), (float) scale, samples);
    }

    void send(float x, float y, float z, int samples) {
        for (int i = 0; i < samples; i++) {
            idle(80);
            // Event timestamps are just 0, 1, 2 and so on, so only the 80 ms looper advance spaces
            // the samples in time.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity)
                    .setTimestamp(i).setValues(new float[] { x, y, z }).build());
        }
    }

    void idle(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    /** The shown text view whose text starts with the given text. */
    TextView find(String start) { return find(activity.getWindow().getDecorView(), start); }

    private static TextView find(View view, String start) {
        // Searches depth-first in child order, so the first shown match wins. It returns null when
        // nothing matches, which makes click throw NullPointerException.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().startsWith(start)) return (TextView) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), start);
            if (found != null) return found;
        }
        return null;
    }

    boolean shows(String start) { return find(start) != null; }

    void click(String start) { find(start).performClick(); idle(10); }

    /**
     * The latest dialog shown, of any kind, cast to AlertDialog.
     */
    static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

    /** Presses a button of the latest dialog, such as DialogInterface.BUTTON_POSITIVE. */
    void press(int button) { dialog().getButton(button).performClick(); idle(10); }

    /** Every text on screen, one a line. */
    String texts() { StringBuilder texts = new StringBuilder(); collect(activity.getWindow().getDecorView(), texts); return texts.toString(); }

    private static void collect(View view, StringBuilder texts) {
        if (view instanceof TextView && view.isShown()) texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
