/* Stand-in for ARCore (com.google.ar.core), which no registry reached here serves: see README. */
package com.google.ar.core;

import java.util.ArrayList;
import java.util.List;

/** The camera as it stood when {@link Session#update()} made this frame. */
public class Frame {
    private final Session session;
    private final Camera camera;

    Frame(Session session, float x, float z) { this.session = session; camera = new Camera(session, x, z); }

    public Camera getCamera() { return camera; }

    /** Casts the ray through view pixel (x, y) and returns where it meets the floor, if inside it. */
    public List<HitResult> hitTest(float x, float y) {
        List<HitResult> hits = new ArrayList<>();
        if (camera.getTrackingState() != TrackingState.TRACKING || session.width == 0 || session.height == 0) return hits;
        float ndcX = 2 * x / session.width - 1, ndcY = 1 - 2 * y / session.height;
        // Camera right is world +x and camera up is world -z; the ray drops HEIGHT to the floor.
        Pose pose = new Pose(camera.x + Session.HEIGHT * ndcX * Camera.TAN_HALF_FOV * camera.aspect(), 0,
                camera.z - Session.HEIGHT * ndcY * Camera.TAN_HALF_FOV);
        if (session.floor.isPoseInPolygon(pose)) hits.add(new HitResult(session, session.floor, pose));
        return hits;
    }

    /** Maps normalized device coordinates to the camera image's texture coordinates. */
    public void transformCoordinates2d(Coordinates2d inputType, float[] input, Coordinates2d outputType, float[] output) {
        // Both type arguments are ignored, and the mapping is always device coordinates to texture
        // coordinates; ARCore converts between whatever types are named.
        for (int i = 0; i + 1 < input.length; i += 2) {
            output[i] = (input[i] + 1) / 2;
            output[i + 1] = (1 - input[i + 1]) / 2;
        }
    }
}
