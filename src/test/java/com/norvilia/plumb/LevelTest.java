/*
 * Robolectric tests of the level screen, fed gravity samples through Phone.lie and Phone.send with
 * each sample 80 ms apart on the looper clock. They fix how many still samples the screen needs
 * before it reads, the hold and reference flows with their dialog titles, the order of the
 * settings list, and the no-sensor state.
 */
package com.norvilia.plumb;

import static com.norvilia.plumb.Phone.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LevelTest {
    private Phone phone;

    private String text(String start) { return phone.find(start).getText().toString(); }

    private static String title() { return shadowOf(dialog()).getTitle().toString(); }

    /**
     * Clicks an item of the latest list dialog, so the indices below follow the order of the
     * settings list.
     */
    private void choose(int item) { shadowOf(dialog()).clickOnItem(item); phone.idle(10); }

    @Test public void flatSurfaceSettlesThenReadsTheTilt() {
        phone = new Phone(true);
        phone.lie(3, 4, 5);
        // Five samples at 3° and 4° are not enough to leave settling; eight more give a 5.0°
        // reading.
        assertTrue(phone.shows("SETTLING · HOLD STILL"));
        phone.lie(3, 4, 8);
        assertTrue(phone.texts(), phone.shows("LIVE INCLINATION") && phone.shows("5.0°"));
        assertEquals("ROLL +3.0°     /     PITCH +4.0°", text("ROLL"));
        phone.lie(0, 0, 60);
        assertTrue(phone.shows("LOOKING LEVEL") && phone.shows("0.0°"));
    }

    @Test public void longEdgeReadsTheEdgeAngleAndPlumb() {
        phone = new Phone(true);
        phone.click("Long edge");
        float g = SensorManager.STANDARD_GRAVITY;
        // A phone on its long edge tilted 10°: the edge angle reads 10.0°, and tan 10° is 0.176,
        // shown as 17.6% slope.
        phone.send(g * (float) Math.cos(Math.toRadians(10)), g * (float) Math.sin(Math.toRadians(10)), 0, 14);
        assertTrue(phone.shows("10.0°"));
        assertEquals("17.6% slope  ·  long-edge angle", text("17.6%"));
        phone.send(0, g, 0, 60);
        assertTrue(phone.shows("90.0°") && phone.shows("LOOKING PLUMB"));
    }

    @Test public void holdFreezesTheReadingUntilResumed() {
        phone = new Phone(true);
        phone.click("Hold reading");
        // A hold before any sample is ignored, so the button keeps its label.
        assertTrue("ignored before the first sample", phone.shows("Hold reading"));
        phone.lie(3, 4, 14);
        phone.click("Hold reading");
        assertTrue(phone.shows("READING HELD") && phone.shows("Resume live"));
        phone.lie(0, 0, 30);
        // While held, 30 flat samples leave the 5.0° reading unchanged.
        assertTrue(phone.shows("5.0°"));
        phone.click("Resume live");
        phone.lie(0, 0, 2);
        assertTrue(phone.shows("0.0°"));
    }

    @Test public void setReferenceRefusesUnsteadyOrSteepAndStoresTheZero() {
        phone = new Phone(true);
        // Three samples are too few to count as still; after that, 20° of roll is too steep for a
        // reference.
        phone.lie(3, 4, 3);
        phone.click("Set reference");
        assertEquals("Hold still first", title());
        phone.lie(20, 0, 80);
        phone.click("Set reference");
        assertEquals("Use a nearly level surface", title());
        phone.lie(3, 4, 80);
        phone.click("Set reference");
        // Moving to 6° roll between opening the dialog and confirming it gives Phone moved instead
        // of saving.
        phone.lie(6, 4, 1);
        phone.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Phone moved", title());
        phone.lie(3, 4, 80);
        phone.click("Set reference");
        phone.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Reference saved", ShadowToast.getTextOfLatestToast());
        phone.lie(3, 4, 2);
        assertTrue(phone.shows("0.0°") && phone.shows("Custom reference"));
    }

    @Test public void settingsChangeUnitsToleranceAndResetReferences() {
        phone = new Phone(true);
        phone.click("Settings");
        choose(0);
        assertEquals("Feet & inches", ShadowToast.getTextOfLatestToast());
        phone.lie(.8, 0, 14);
        assertTrue(phone.shows("LIVE INCLINATION"));
        phone.click("Settings");
        choose(1);
        // Items 1 then 3 set the tolerance to ±1.0°, so 0.8° of roll reads as level.
        choose(3);
        phone.lie(.8, 0, 2);
        assertTrue(phone.shows("LOOKING LEVEL"));
        assertEquals("Device reference  ·  tolerance ±1.0°", text("Device reference"));
        phone.click("Set reference");
        phone.press(DialogInterface.BUTTON_POSITIVE);
        phone.lie(.8, 0, 2);
        assertTrue(phone.shows("0.0°"));
        phone.click("Settings");
        // Item 2 resets the reference once confirmed, and the raw 0.8° shows again.
        choose(2);
        phone.press(DialogInterface.BUTTON_POSITIVE);
        phone.lie(.8, 0, 2);
        assertTrue(phone.shows("0.8°") && phone.shows("Device reference"));
        phone.click("Settings");
        choose(3);
        assertEquals("Plumb 1.0", title());
    }

    @Test public void deviceWithoutSensorSaysSoAndDisablesHold() {
        Phone bare = new Phone(false);
        assertTrue(bare.shows("SENSOR UNAVAILABLE"));
        assertFalse(bare.find("Hold reading").isEnabled());
    }
}
