/*
 * Renders each ARCore camera frame as a full-screen textured quad, hit-tests the screen centre for
 * a plane and keeps at most two anchors. Once per frame it reports their screen points, distance
 * and a status text to the Listener. onSurfaceCreated must run first: it makes the texture and
 * shader program and gives the texture to the session. onSurfaceChanged sets the size used by both
 * the hit test and projection. Place and undo are flags consumed by the next onDrawFrame, so
 * several taps between frames count as one.
 */
package com.norvilia.plumb;

import android.graphics.PointF;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.view.Surface;

import com.google.ar.core.Anchor;
import com.google.ar.core.Camera;
import com.google.ar.core.Coordinates2d;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Draws the camera image and pins up to two anchors on surfaces under the centre reticle. Runs on
 * the GL thread; place and undo arrive from the UI thread and are picked up on the next frame.
 */
class ArRenderer implements GLSurfaceView.Renderer {
    interface Listener {
        /**
         * meters is NaN unless two points are pinned, and a point is null when not pinned or
         * behind the camera. ready means tracking with a surface under the centre; tracked also
         * needs every anchor tracking.
         */
        void update(String message, boolean ready, int count, double meters, PointF startPoint, PointF endPoint, boolean tracked);
    }

    private static final String VERTEX = "attribute vec4 position; attribute vec2 coord; varying vec2 uv;"
            + " void main() { gl_Position = position; uv = coord; }";
    private static final String FRAGMENT = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float; varying vec2 uv; uniform samplerExternalOES image;"
            + " void main() { gl_FragColor = texture2D(image, uv); }";
    /**
     * Screen corners in normalized device coordinates, ordered so a four-vertex triangle strip
     * covers the whole viewport.
     */
    private static final float[] QUAD = { -1, -1, 1, -1, -1, 1, 1, 1 };

    private final Session session;
    private final Listener listener;
    private final AtomicBoolean placeRequested = new AtomicBoolean(), undoRequested = new AtomicBoolean();
    private final List<Anchor> anchors = new ArrayList<>();
    /**
     * Client-side arrays given to glVertexAttribPointer must be direct buffers in native byte
     * order, four bytes per float.
     */
    private final FloatBuffer quad = floats(QUAD.length), coords = floats(QUAD.length);
    /**
     * Scratch arrays reused every frame; matrix holds projection times view, and point and clip
     * belong to project.
     */
    private final float[] coordArray = new float[QUAD.length], view = new float[16], projection = new float[16], matrix = new float[16],
            point = new float[4], clip = new float[4];
    private int texture, program, width, height;

    ArRenderer(Session session, Listener listener) {
        this.session = session; this.listener = listener;
        quad.put(QUAD).position(0);
    }

    private static FloatBuffer floats(int count) {
        return ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    void place() { placeRequested.set(true); }

    void undo() { undoRequested.set(true); }

    @Override public void onSurfaceCreated(javax.microedition.khronos.opengles.GL10 unused, javax.microedition.khronos.egl.EGLConfig config) {
        GLES20.glClearColor(0, 0, 0, 1);
        int[] ids = new int[1]; GLES20.glGenTextures(1, ids, 0); texture = ids[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT));
        GLES20.glLinkProgram(program);
        session.setCameraTextureName(texture);
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source); GLES20.glCompileShader(shader);
        return shader;
    }

    @Override public void onSurfaceChanged(javax.microedition.khronos.opengles.GL10 unused, int width, int height) {
        this.width = width; this.height = height;
        GLES20.glViewport(0, 0, width, height);
        // Tells ARCore the display is unrotated at the viewport size, so the texture transform and
        // projection match what is drawn.
        session.setDisplayGeometry(Surface.ROTATION_0, width, height);
    }

    @Override public void onDrawFrame(javax.microedition.khronos.opengles.GL10 unused) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        Frame frame;
        // On a failed update the frame stops here: nothing is drawn on the cleared screen, anchors
        // are kept, and the listener gets a paused message with no length or points.
        try { frame = session.update(); } catch (Exception error) {
            listener.update("AR paused. Close other camera apps and try again.", false, anchors.size(), Double.NaN, null, null, false);
            return;
        }
        drawCamera(frame);
        Camera camera = frame.getCamera();
        boolean tracking = camera.getTrackingState() == TrackingState.TRACKING;
        HitResult surface = null;
        // Only while tracking: the first hit on a plane and inside that plane's detected polygon
        // becomes the surface, so hits on the plane beyond its outline are skipped.
        if (tracking) for (HitResult hit : frame.hitTest(width / 2f, height / 2f)) {
            if (hit.getTrackable() instanceof Plane && ((Plane) hit.getTrackable()).isPoseInPolygon(hit.getHitPose())) { surface = hit; break; }
        }
        // Undo runs before place, so with two points pinned and both requested in one frame, the
        // end point is replaced by a new one.
        if (undoRequested.getAndSet(false) && !anchors.isEmpty()) anchors.remove(anchors.size() - 1).detach();
        // A place request is cleared even without a surface or with two points already pinned, so
        // it is dropped rather than retried.
        if (placeRequested.getAndSet(false) && surface != null && anchors.size() < 2) anchors.add(surface.createAnchor());

        boolean tracked = tracking;
        for (Anchor anchor : anchors) tracked &= anchor.getTrackingState() == TrackingState.TRACKING;
        camera.getViewMatrix(view, 0); camera.getProjectionMatrix(projection, 0, .05f, 100);
        Matrix.multiplyMM(matrix, 0, projection, 0, view, 0);
        PointF start = anchors.size() > 0 ? project(anchors.get(0).getPose()) : null;
        PointF end = anchors.size() > 1 ? project(anchors.get(1).getPose()) : null;
        double meters = Double.NaN;
        if (anchors.size() == 2) {
            Pose a = anchors.get(0).getPose(), b = anchors.get(1).getPose();
            // Straight-line distance between the anchor positions in world metres; anchors at x 0
            // and x 1.2 give 1.2.
            meters = Math.sqrt(Math.pow(a.tx() - b.tx(), 2) + Math.pow(a.ty() - b.ty(), 2) + Math.pow(a.tz() - b.tz(), 2));
        }
        String message = !tracking ? "Tracking lost. Move slowly over a textured surface."
                : anchors.size() == 2 ? "Measured. Save the length or undo a point."
                : surface == null ? "Move the phone slowly to find a surface."
                : anchors.isEmpty() ? "Aim the centre at the start and place it." : "Move to the end and place it.";
        listener.update(message, tracking && surface != null, anchors.size(), meters, start, end, tracked);
    }

    private void drawCamera(Frame frame) {
        // Maps the screen corners to camera-texture coordinates, which takes in the crop and
        // orientation of the camera image on this display.
        frame.transformCoordinates2d(Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES, QUAD, Coordinates2d.TEXTURE_NORMALIZED, coordArray);
        coords.put(coordArray).position(0);
        GLES20.glUseProgram(program);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        int position = GLES20.glGetAttribLocation(program, "position"), coord = GLES20.glGetAttribLocation(program, "coord");
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, quad);
        GLES20.glVertexAttribPointer(coord, 2, GLES20.GL_FLOAT, false, 0, coords);
        GLES20.glEnableVertexAttribArray(position); GLES20.glEnableVertexAttribArray(coord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /** A world position in view pixels, or null when it is behind the camera. */
    private PointF project(Pose pose) {
        point[0] = pose.tx(); point[1] = pose.ty(); point[2] = pose.tz(); point[3] = 1;
        Matrix.multiplyMV(clip, 0, matrix, 0, point, 0);
        // A w of zero or less puts the point at or behind the camera plane, where dividing by w
        // would flip or blow up the result.
        if (clip[3] <= 0) return null;
        // Normalized x and y run from -1 to 1, and y is flipped because view pixels grow downward.
        // On 1080 × 1400, x/w 0 and y/w 0.5 give (540, 350).
        return new PointF((clip[0] / clip[3] + 1) / 2 * width, (1 - clip[1] / clip[3]) / 2 * height);
    }
}
