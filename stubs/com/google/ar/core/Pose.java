/* Stand-in for ARCore (com.google.ar.core), which no registry reached here serves: see README. */
package com.google.ar.core;

/** A position in world metres (this stand-in needs no rotation). */
public class Pose {
    private final float x, y, z;

    Pose(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }

    public float tx() { return x; }
    public float ty() { return y; }
    public float tz() { return z; }
}
