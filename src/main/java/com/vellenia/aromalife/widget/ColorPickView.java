/*
 * Paints the wheel as a hue sweep with a white-to-transparent radial layer on top, then turns each
 * down or move touch into an HSV colour at full value. onSizeChanged has to run first, since it
 * sets the centre, radius and both shaders; while the radius is zero, touches fall through to
 * View. Each handled touch moves the marker, redraws and passes the colour to the listener,
 * possibly many times in one drag.
 */
package com.vellenia.aromalife.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 取色盘：色相随角度变化，饱和度从圆心（白色）向外增加；按下或拖动时把手指下的颜色回调出去
 */
public class ColorPickView extends View {

    /**
     * Seven stops for six sectors: red sits at both ends so the sweep closes without a seam. With
     * null positions the stops are evenly spaced, 60 degrees apart, matching HSV hues 0, 60, 120
     * and so on.
     */
    private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
            Color.BLUE, Color.MAGENTA, Color.RED};
    private final Paint wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float centerX, centerY, radius;
    /**
     * -1 means no touch yet, so onDraw skips the marker; a picked point is clamped inside the
     * wheel, so afterwards both coordinates are non-negative.
     */
    private float markX = -1, markY = -1;
    private OnColorChangedListener onColorChangedListener;

    public ColorPickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markPaint.setStyle(Paint.Style.STROKE);
        // 3 dp converted to pixels, so the ring keeps its thickness on any screen density.
        markPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        markPaint.setColor(Color.DKGRAY);
    }

    public void setOnColorChangedListener(OnColorChangedListener onColorChangedListener) {
        this.onColorChangedListener = onColorChangedListener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2f;
        centerY = h / 2f;
        radius = Math.min(w, h) / 2f;
        // RadialGradient rejects a radius of zero, so a zero-sized view gets no shaders.
        if (radius > 0) {
            wheelPaint.setShader(new SweepGradient(centerX, centerY, HUES, null));
            whitePaint.setShader(new RadialGradient(centerX, centerY, radius, Color.WHITE,
                    Color.TRANSPARENT, Shader.TileMode.CLAMP));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing order matters: white on top fades the hues out towards the centre, so the
        // picture matches saturation 0 at the centre and 1 at the rim.
        canvas.drawCircle(centerX, centerY, radius, wheelPaint);
        canvas.drawCircle(centerX, centerY, radius, whitePaint);
        if (markX >= 0) {
            // The marker ring is a twelfth of the wheel radius, about 8.3 px on a 100 px wheel.
            canvas.drawCircle(markX, markY, radius / 12, markPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Returning true on down keeps the move events of the same gesture coming here; up and
        // cancel go to the default handling.
        if (radius <= 0 || action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
            return super.onTouchEvent(event);
        }
        float dx = event.getX() - centerX;
        float dy = event.getY() - centerY;
        float distance = (float) Math.hypot(dx, dy);
        // A finger outside the wheel picks the colour on its edge.
        float scale = distance > radius ? radius / distance : 1;
        // On a 200 × 200 view with radius 100, a finger at (300,100) is 200 away, so scale is 0.5
        // and the marker lands on the rim at (200,100).
        markX = centerX + dx * scale;
        markY = centerY + dy * scale;
        // With y pointing down, atan2 grows clockwise like the sweep gradient, between -180 and
        // 180; negative angles are moved into 0..360 for HSV.
        float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
        if (hue < 0) {
            hue += 360;
        }
        // Saturation is the clamped distance over the radius, so it stays in 0..1. The rim point
        // (200,100) gives hue 0 and saturation 1, pure red; the centre gives saturation 0, white.
        int color = Color.HSVToColor(new float[]{hue, distance * scale / radius, 1f});
        invalidate();
        if (onColorChangedListener != null) {
            onColorChangedListener.onColorChange(color);
        }
        return true;
    }

    public interface OnColorChangedListener {
        void onColorChange(int color);
    }
}
