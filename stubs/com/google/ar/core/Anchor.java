/* Stand-in for ARCore (com.google.ar.core), which no registry reached here serves: see README. */
package com.google.ar.core;

/** Keeps its pose; tracks while the session is resumed, until detached. */
public class Anchor {
    private final Session session;
    private final Pose pose;
    private boolean detached;

    Anchor(Session session, Pose pose) { this.session = session; this.pose = pose; }

    /**
     * Always the pose given at creation; in ARCore an anchor's pose can shift between frames as
     * the session refines its map of the world.
     */
    public Pose getPose() { return pose; }

    public TrackingState getTrackingState() {
        return detached ? TrackingState.STOPPED : session.trackingState();
    }

    public void detach() { detached = true; }
}
