/* Stand-in for ARCore (com.google.ar.core), which no registry reached here serves: see README. */
package com.google.ar.core;

public class HitResult {
    private final Session session;
    private final Trackable trackable;
    private final Pose pose;

    HitResult(Session session, Trackable trackable, Pose pose) { this.session = session; this.trackable = trackable; this.pose = pose; }

    public Trackable getTrackable() { return trackable; }
    public Pose getHitPose() { return pose; }
    public Anchor createAnchor() { return new Anchor(session, pose); }
}
