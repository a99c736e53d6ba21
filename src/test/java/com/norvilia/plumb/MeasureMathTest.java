/*
 * Plain JUnit checks of MeasureMath at named orientations and around rounding edges; no
 * Robolectric runner is used, only the gravity constant from SensorManager.
 */
package com.norvilia.plumb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.SensorManager;

import org.junit.Test;

public class MeasureMathTest {
    private static final float G = SensorManager.STANDARD_GRAVITY;

    @Test public void anglesFollowTheNamedOrientations() {
        assertArrayEquals("flat face up", new double[] { 0, 0, 0 }, MeasureMath.angles(0, 0, G), 1e-9);
        // Roll atan2(1, 1) is 45 and pitch is -45, while the edge angle atan2(-1, √2) is -35.26.
        assertArrayEquals("tilted", new double[] { 45, -45, -35.26 }, MeasureMath.angles(1, -1, 1), .01);
        double[] onEdge = MeasureMath.angles(G, 0, 0);
        assertEquals("resting on its long edge", 0, onEdge[2], 1e-9);
        assertEquals(90, onEdge[0], 1e-9);
        assertEquals("upright", 90, MeasureMath.angles(0, G, 0)[2], 1e-9);
        assertEquals("upside down", -90, MeasureMath.angles(0, -G, 0)[2], 1e-9);
        // A zero vector must not give NaN; atan2(0, 0) is 0.
        for (double angle : MeasureMath.angles(0, 0, 0)) assertTrue(Double.isFinite(angle));
    }

    @Test public void stablePassesGravityAndFailsAShake() {
        assertTrue(MeasureMath.stable(.3f, -.2f, G));
        // 3 m/s² sideways makes the magnitude about 10.26, 0.45 past gravity and outside the 0.4
        // band.
        assertFalse(MeasureMath.stable(3, 0, G));
        assertFalse("free fall", MeasureMath.stable(0, 0, 2));
    }

    @Test public void tiltCombinesBothAxes() {
        // tan 3° and tan 4° combine to 0.0874, whose arctangent is about 4.995°.
        assertEquals(5, MeasureMath.tilt(3, 4), .01);
        assertEquals(4, MeasureMath.tilt(0, -4), 1e-9);
        assertEquals(90, MeasureMath.tilt(90, 0), 1e-9);
    }

    @Test public void lengthRules() {
        assertEquals("—", MeasureMath.length(Double.NaN, false));
        assertEquals("99.9 cm", MeasureMath.length(.9994, false));
        assertEquals("1.00 m", MeasureMath.length(.9996, false));
        assertEquals("1.50 m", MeasureMath.length(1.5, false));
        // 1.5 m is 59.06 in, or 591 tenths, so 4 ft and 11.1 in.
        assertEquals("4′ 11.1″", MeasureMath.length(1.5, true));
        assertEquals("carries into feet", "5′ 0.0″", MeasureMath.length(1.5239, true));
    }
}
