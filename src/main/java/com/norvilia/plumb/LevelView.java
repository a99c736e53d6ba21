/*
 * Draws a level vial whose bubble sits off centre in proportion to the angles passed to update,
 * which repaints. Flat mode uses a round vial with travel in two axes; long-edge mode uses a
 * horizontal tube moving only sideways. The bubble is lime when level.
 */
package com.norvilia.plumb;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** The bubble vial: a round vial in flat mode, a horizontal tube in long-edge mode. */
class LevelView extends View {
    /** Angle at which the bubble reaches the vial's wall. */
    private static final double FULL_SCALE = 10;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double primary, secondary;
    private boolean edge, level;

    LevelView(Context context) { super(context); }

    void update(double primary, double secondary, boolean edge, boolean level) {
        this.primary = primary; this.secondary = secondary; this.edge = edge; this.level = level;
        invalidate();
    }

    private float dp(float value) { return value * getResources().getDisplayMetrics().density; }

    @Override protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, bubble = dp(22), stroke = dp(2);
        // Flat mode: a round vial. Long-edge mode: a tube across the card, as tall as the bubble.
        float across = edge ? cx - dp(8) : Math.min(cx, cy) - dp(8), tall = edge ? bubble + dp(8) : across;
        paint.setStyle(Paint.Style.FILL); paint.setColor(MainActivity.BG);
        // In flat mode across equals tall, so this rounded rectangle with corner radius tall is a
        // circle spanning the shorter side less 8 dp.
        canvas.drawRoundRect(cx - across, cy - tall, cx + across, cy + tall, tall, tall, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(stroke); paint.setColor(MainActivity.MUTED);
        canvas.drawRoundRect(cx - across, cy - tall, cx + across, cy + tall, tall, tall, paint);
        if (edge) {
            canvas.drawLine(cx - bubble - dp(4), cy - tall, cx - bubble - dp(4), cy + tall, paint);
            canvas.drawLine(cx + bubble + dp(4), cy - tall, cx + bubble + dp(4), cy + tall, paint);
        } else canvas.drawCircle(cx, cy, bubble + dp(4), paint);
        // The bubble moves from the centre in proportion to the angle and stops at the wall.
        double dx = primary / FULL_SCALE, dy = edge ? 0 : -secondary / FULL_SCALE;
        double reach = Math.hypot(dx, dy);
        // Negating secondary moves the bubble up for positive values, as screen y grows downward.
        // The offset is then clamped to the unit circle: primary 20 gives dx 2, scaled back to 1
        // so the bubble rests at the wall, while 6 and 8 give reach exactly 1.
        if (reach > 1) { dx /= reach; dy /= reach; }
        // Leaves room for the bubble's radius and the outline stroke.
        float travel = across - bubble - stroke;
        paint.setStyle(Paint.Style.FILL); paint.setColor(level ? MainActivity.LIME : MainActivity.MUTED);
        canvas.drawCircle(cx + (float) (dx * travel), cy + (float) (dy * travel), bubble, paint);
    }
}
