/* Stand-in for ARCore (com.google.ar.core), which no registry reached here serves: see README. */
package com.google.ar.core;

/** A horizontal square at y = 0, centred on the origin. */
public class Plane implements Trackable {
    private final float halfSize;

    Plane(float halfSize) { this.halfSize = halfSize; }

    public boolean isPoseInPolygon(Pose pose) { return Math.abs(pose.tx()) <= halfSize && Math.abs(pose.tz()) <= halfSize; }
}
