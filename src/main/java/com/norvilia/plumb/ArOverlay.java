/*
 * Paints the measuring marks on a see-through view: the line between the two pinned points, a
 * filled dot at each, and a centre reticle (a dot inside a ring) that is lime when ready and muted
 * otherwise. update stores the state and calls invalidate, so onDraw always paints the most recent
 * points.
 */
package com.norvilia.plumb;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;

/** Drawn over the camera image: the centre reticle, the pinned points and the line between them. */
class ArOverlay extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PointF start, end;
    private boolean ready;

    ArOverlay(Context context) { super(context); }

    /** Points are in this view's pixels, null while not pinned. */
    void update(PointF start, PointF end, boolean ready) {
        this.start = start; this.end = end; this.ready = ready;
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        // Sizes are dp times density, so at density 3 the line and ring stroke is 9 px and each
        // pin dot has a 21 px radius.
        float density = getResources().getDisplayMetrics().density, cx = getWidth() / 2f, cy = getHeight() / 2f;
        paint.setStrokeWidth(3 * density); paint.setColor(MainActivity.LIME);
        if (start != null && end != null) canvas.drawLine(start.x, start.y, end.x, end.y, paint);
        paint.setStyle(Paint.Style.FILL);
        for (PointF point : new PointF[] { start, end }) if (point != null) canvas.drawCircle(point.x, point.y, 7 * density, paint);
        paint.setColor(ready ? MainActivity.LIME : MainActivity.MUTED);
        canvas.drawCircle(cx, cy, 3 * density, paint);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(cx, cy, 18 * density, paint);
    }
}
