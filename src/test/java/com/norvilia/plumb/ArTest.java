/*
 * Robolectric tests of the AR tab that drive the real activity through Phone against the ARCore
 * classes under stubs. openAr grants the camera, opens the tab and calls the renderer's GL
 * callbacks by hand, as no GL thread runs here. draw runs one frame and idles the main looper, and
 * measure pins two points with a camera move between them. Assertions read the shown texts, the
 * dialogs and the history JSON in the plumb SharedPreferences.
 */
package com.norvilia.plumb;

import static com.norvilia.plumb.Phone.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Session;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ArTest {
    private final Phone phone = new Phone(true);

    /**
     * ArCoreApk is a static singleton, so without this reset an availability set by one test would
     * carry into the next.
     */
    @After public void deviceWithAr() { ArCoreApk.getInstance().setAvailability(ArCoreApk.Availability.SUPPORTED_INSTALLED); }

    /** Opens the AR tab with the camera allowed and runs the renderer's GL callbacks as GLSurfaceView's thread would. */
    private ArRenderer openAr() {
        shadowOf(phone.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        phone.click("⌗  AR measure");
        // Reads the activity's private renderer field by reflection, so renaming that field breaks
        // these tests.
        ArRenderer renderer = ReflectionHelpers.getField(phone.activity, "renderer");
        renderer.onSurfaceCreated(null, null);
        // The centre hit test then probes (540, 700).
        renderer.onSurfaceChanged(null, 1080, 1400);
        return renderer;
    }

    /**
     * The 10 ms idle lets work the frame posted to the main looper run before any assertion.
     */
    private void draw(ArRenderer renderer) { renderer.onDrawFrame(null); phone.idle(10); }

    /** Pins a start point, moves the stand-in camera the given metres, pins the end point. */
    private void measure(ArRenderer renderer, float meters) {
        // A frame before each click lets the renderer find the surface, and the frame after it
        // consumes the place flag. The session's camera moves the given metres between the two
        // pins, which sets the measured length.
        draw(renderer);
        phone.click("＋  Place start point");
        draw(renderer);
        ((Session) ReflectionHelpers.getField(phone.activity, "session")).moveCamera(meters, 0);
        draw(renderer);
        phone.click("＋  Place end point");
        draw(renderer);
    }

    @Test public void arTabAsksForTheCameraAndStartsTracking() {
        phone.click("⌗  AR measure");
        assertTrue(phone.shows("Camera access is needed"));
        // Answers the camera request as declined; the screen must then show the declined message,
        // a retry and a way back.
        phone.activity.onRequestPermissionsResult(41, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_DENIED });
        assertTrue(phone.shows("Camera permission was declined") && phone.shows("Try AR again") && phone.shows("Back to level"));
        shadowOf(phone.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        phone.click("Try AR again");
        assertTrue(phone.shows("SURFACE TRACKING"));
    }

    @Test public void unsupportedDeviceIsToldSoAfterTransientAnswers() {
        ArCoreApk.getInstance().setAvailability(ArCoreApk.Availability.UNKNOWN_CHECKING);
        phone.click("⌗  AR measure");
        // Availability stays UNKNOWN_CHECKING throughout: after 3 s the tab is still checking, and
        // by 5 s it has given up and calls the device unsupported.
        phone.idle(3000);
        assertTrue("still retrying", phone.shows("Checking AR support"));
        phone.idle(2000);
        assertTrue(phone.shows("AR measuring is not supported"));
    }

    @Test public void measuresTheDistanceBetweenTwoPinnedPoints() {
        ArRenderer renderer = openAr();
        draw(renderer);
        assertTrue(phone.find("＋  Place start point").isEnabled());
        measure(renderer, 1.2f);
        assertTrue(phone.shows("1.20 m") && phone.shows("Measured") && phone.find("Save length").isEnabled());
        phone.click("Units");
        // 1.2 m is 47.24 in, or 472 tenths, so 3 ft and 11.2 in.
        assertTrue(phone.shows("3′ 11.2″"));
        phone.click("Undo point");
        draw(renderer);
        // Undo removes only the end point, so the length goes back to a dash and the end button
        // returns.
        assertTrue(phone.shows("—") && phone.shows("＋  Place end point"));
        assertFalse(phone.find("Save length").isEnabled());
    }

    @Test public void savesNamedLengthsNewestFirstAndKeepsAHundred() throws Exception {
        JSONArray full = new JSONArray();
        for (int i = 0; i < 100; i++) full.put(new org.json.JSONObject().put("label", "old " + i).put("meters", 1).put("time", 0));
        // A full list of 100 old entries. After two saves the newest-first list stays at 100,
        // dropping old 98 and old 99 from the end.
        phone.activity.getSharedPreferences("plumb", 0).edit().putString("history", full.toString()).commit();
        ArRenderer renderer = openAr();
        measure(renderer, .42f);
        phone.click("Save length");
        assertEquals("Save 42.0 cm", shadowOf(dialog()).getTitle().toString());
        ((EditText) shadowOf(dialog()).getView()).setText("  ");
        // A blank label is saved as Untitled measurement, as the second entry shows.
        phone.press(DialogInterface.BUTTON_POSITIVE);
        phone.click("Save length");
        ((EditText) shadowOf(dialog()).getView()).setText("Shelf");
        phone.press(DialogInterface.BUTTON_POSITIVE);
        JSONArray saved = new JSONArray(phone.activity.getSharedPreferences("plumb", 0).getString("history", "[]"));
        assertEquals(100, saved.length());
        assertEquals("Shelf", saved.getJSONObject(0).getString("label"));
        assertEquals("Untitled measurement", saved.getJSONObject(1).getString("label"));
        assertEquals(.42, saved.getJSONObject(0).getDouble("meters"), 1e-4);
        assertEquals("old 97", saved.getJSONObject(99).getString("label"));
    }

    @Test public void savedListsSharesAndClears() {
        phone.click("Saved");
        assertEquals("Your measurements", shadowOf(dialog()).getTitle().toString());
        phone.activity.getSharedPreferences("plumb", 0).edit()
                .putString("history", "[{\"label\":\"Shelf\",\"meters\":1.5,\"time\":0}]").commit();
        phone.click("Saved");
        // An entry line starts with the label, a dot and the length, then a newline.
        assertTrue(shadowOf(dialog()).getItems()[0].toString().startsWith("Shelf  ·  1.50 m\n"));
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("Shelf: 1.50 m (AR estimate, measured with Plumb)", shadowOf(dialog()).getMessage().toString());
        phone.press(DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(phone.activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Shelf: 1.50 m (AR estimate, measured with Plumb)", send.getStringExtra(Intent.EXTRA_TEXT));
        phone.click("Saved");
        // Neutral then positive clears the history; afterwards the saved list opens with the same
        // title as when empty.
        phone.press(DialogInterface.BUTTON_NEUTRAL);
        phone.press(DialogInterface.BUTTON_POSITIVE);
        phone.click("Saved");
        assertEquals("Your measurements", shadowOf(dialog()).getTitle().toString());
    }
}
