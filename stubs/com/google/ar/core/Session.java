/* Stand-in for ARCore (com.google.ar.core), which no registry reached here serves: see README. */
package com.google.ar.core;

import android.content.Context;

/**
 * A simulated camera held 1.4 m above one horizontal floor plane, 4 m square and centred on the
 * origin, looking straight down; the top of the portrait screen faces -z. {@link #moveCamera}
 * moves it over the floor, as a person moves the phone.
 */
public class Session {
    static final float HEIGHT = 1.4f;
    final Plane floor = new Plane(2f);
    float cameraX, cameraZ;
    int width, height;
    boolean resumed, closed;

    public Session(Context context) {}

    /**
     * The configuration is ignored, whereas ARCore applies it to the session.
     */
    public void configure(Config config) {}

    /** This stand-in has no depth sensor. */
    public boolean isDepthModeSupported(Config.DepthMode mode) { return false; }

    public void resume() {
        if (closed) throw new IllegalStateException("Session is closed");
        resumed = true;
    }

    public void pause() { resumed = false; }

    TrackingState trackingState() { return resumed ? TrackingState.TRACKING : TrackingState.PAUSED; }

    public void close() { resumed = false; closed = true; }

    /** There is no camera image to stream into the texture. */
    public void setCameraTextureName(int textureName) {}

    /**
     * The rotation is dropped, although ARCore uses it to orient the projection and coordinate
     * transforms.
     */
    public void setDisplayGeometry(int rotation, int width, int height) { this.width = width; this.height = height; }

    public Frame update() {
        if (!resumed) throw new IllegalStateException("Session is not resumed");
        return new Frame(this, cameraX, cameraZ);
    }

    /** Moves the camera by the given metres along the floor, keeping its height. */
    public void moveCamera(float dx, float dz) { cameraX += dx; cameraZ += dz; }
}
