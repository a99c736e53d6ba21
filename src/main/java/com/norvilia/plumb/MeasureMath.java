/*
 * Stateless maths behind the readings: gravity to angles, a stillness test, roll and pitch
 * combined into one tilt, and length formatting.
 */
package com.norvilia.plumb;

import android.hardware.SensorManager;

import java.util.Locale;

/** Angle and length rules shared by the level and the AR measure. */
final class MeasureMath {
    private MeasureMath() {}

    /**
     * Roll, pitch and long-edge angle in degrees from a gravity vector in device axes (x right,
     * y up the long side, z out of the screen). A phone lying face up reads 0, 0 and 0.
     */
    static double[] angles(float x, float y, float z) {
        // atan2 keeps every angle defined when z is 0: (G, 0, 0) gives roll 90 and long-edge angle
        // 0.
        return new double[] { Math.toDegrees(Math.atan2(x, z)), Math.toDegrees(Math.atan2(y, z)),
                Math.toDegrees(Math.atan2(y, Math.hypot(x, z))) };
    }

    /** A sample is still when its magnitude stays within 0.4 m/s² of standard gravity. */
    static boolean stable(float x, float y, float z) {
        return Math.abs(Math.sqrt(x * x + y * y + z * z) - SensorManager.STANDARD_GRAVITY) < .4;
    }

    /** Total inclination of the surface from its roll and pitch: the normal's angle from vertical. */
    static double tilt(double roll, double pitch) {
        return Math.toDegrees(Math.atan(Math.hypot(Math.tan(Math.toRadians(roll)), Math.tan(Math.toRadians(pitch)))));
    }

    /** "—" while there is no length, centimetres below 1 m, metres above, or feet and inches. */
    static String length(double meters, boolean imperial) {
        if (Double.isNaN(meters)) return "—";
        if (imperial) {
            // Rounding to tenths of an inch before splitting lets carries reach the feet: 1.5239 m
            // is 599.96 in, or 6000 tenths, so it reads 5′ 0.0″ rather than 4′ 12.0″.
            long tenths = Math.round(meters / .0254 * 10);
            return String.format(Locale.US, "%d′ %.1f″", tenths / 120, tenths % 120 / 10.0);
        }
        // Compares rounded millimetres, so .9996 m rounds to 1000 and reads 1.00 m, not 100.0 cm.
        return Math.round(meters * 1000) < 1000 ? String.format(Locale.US, "%.1f cm", meters * 100)
                : String.format(Locale.US, "%.2f m", meters);
    }
}
