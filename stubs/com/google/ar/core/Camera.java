/* Stand-in for ARCore (com.google.ar.core), which no registry reached here serves: see README. */
package com.google.ar.core;

/** The simulated camera, looking straight down from {@link Session#HEIGHT} above (x, 0, z). */
public class Camera {
    static final float TAN_HALF_FOV = (float) Math.tan(Math.toRadians(30));
    private final Session session;
    final float x, z;

    Camera(Session session, float x, float z) { this.session = session; this.x = x; this.z = z; }

    public TrackingState getTrackingState() { return session.trackingState(); }

    float aspect() { return session.height == 0 ? 1 : (float) session.width / session.height; }

    /** World to camera: camera x is world x, camera y is world -z, camera z is world y. */
    public void getViewMatrix(float[] matrix, int offset) {
        // A fixed straight-down view from the simulated position, unlike ARCore, where the view
        // matrix follows the tracked device pose.
        float[] columns = { 1, 0, 0, 0, 0, 0, 1, 0, 0, -1, 0, 0, -x, z, -Session.HEIGHT, 1 };
        System.arraycopy(columns, 0, matrix, offset, 16);
    }

    /** A perspective projection, column-major, with a 60° vertical field of view. */
    public void getProjectionMatrix(float[] matrix, int offset, float near, float far) {
        float f = 1 / TAN_HALF_FOV;
        float[] columns = { f / aspect(), 0, 0, 0, 0, f, 0, 0, 0, 0, (far + near) / (near - far), -1,
                0, 0, 2 * far * near / (near - far), 0 };
        System.arraycopy(columns, 0, matrix, offset, 16);
    }
}
