/*
 * Circular HSV picker. onSizeChanged fits the wheel into the padded area and builds two shaders: a
 * sweep of hues and a white-to-transparent radial overlay. These match what pick computes. Each
 * down, move or up event goes through pick, which turns the offset from the centre into hue and
 * saturation, moves the marker and redraws. A gesture only starts on the wheel.
 */
package com.weltavan.lighting.libs.customview.colorpicker;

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
 * Colour wheel: the angle gives the hue and the distance from the centre the saturation, at full
 * brightness. Touching or dragging on the wheel reports the colour under the finger; lifting the
 * finger confirms it.
 */
public class ColorPickerViewClick extends View {

    public interface OnColorPickListener {
        void onColorChanged(int color);

        void onColorConfirmed(int color);
    }

    /**
     * Red at both ends makes the sweep wrap at 0 and 360 degrees without a seam. Seven even stops
     * put each hue 60 degrees apart, matching HSV hues.
     */
    private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
            Color.BLUE, Color.MAGENTA, Color.RED};

    private final Paint huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint saturationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private OnColorPickListener listener;
    private float centerX, centerY, radius;
    private float markerX, markerY;
    private boolean marked;
    /**
     * Starting value; it changes only through pick.
     */
    private int color = Color.WHITE;

    public ColorPickerViewClick(Context context) {
        this(context, null);
    }

    public ColorPickerViewClick(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPickerViewClick(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(2 * density);
        markerPaint.setColor(Color.BLACK);
    }

    public void setColorListener(OnColorPickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int width = w - getPaddingLeft() - getPaddingRight();
        int height = h - getPaddingTop() - getPaddingBottom();
        centerX = getPaddingLeft() + width / 2f;
        centerY = getPaddingTop() + height / 2f;
        // The 4dp margin leaves room for the marker at the rim. The lower bound of 1 keeps the
        // radius positive for RadialGradient and for the division in pick.
        radius = Math.max(1f, Math.min(width, height) / 2f - 4 * density);
        huePaint.setShader(new SweepGradient(centerX, centerY, HUES, null));
        saturationPaint.setShader(new RadialGradient(centerX, centerY, radius, Color.WHITE,
                0x00FFFFFF, Shader.TileMode.CLAMP));
        // The marker is dropped because its coordinates belong to the old centre.
        marked = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The offset is measured from the centre set by the last onSizeChanged.
        float dx = event.getX() - centerX, dy = event.getY() - centerY;
        float distance = (float) Math.hypot(dx, dy);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch that starts on the wheel picks.
                if (distance > radius) {
                    // Declining the down event means the rest of this gesture is not delivered
                    // here.
                    return false;
                }
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
                pick(dx, dy, distance);
                if (listener != null) {
                    listener.onColorChanged(color);
                }
                return true;
            case MotionEvent.ACTION_UP:
                pick(dx, dy, distance);
                if (listener != null) {
                    listener.onColorConfirmed(color);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Takes the colour at the touch point; outside the wheel the rim in that direction is used.
     */
    private void pick(float dx, float dy, float distance) {
        if (distance > radius) {
            // The point is projected onto the rim. Example: radius 100 and dx 150, dy 0 become dx
            // 100, giving full saturation.
            dx *= radius / distance;
            dy *= radius / distance;
            distance = radius;
        }
        // Screen y grows downward, so angles run clockwise, the same way SweepGradient runs from
        // the positive x axis.
        float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
        // atan2 gives -180 to 180. Example: straight above the centre gives -90, which becomes hue
        // 270.
        if (hue < 0) {
            hue += 360;
        }
        // Example: halfway out gives saturation 0.5. The value is always 1, so no dark colours can
        // be picked.
        color = Color.HSVToColor(new float[]{hue, distance / radius, 1f});
        markerX = centerX + dx;
        markerY = centerY + dy;
        marked = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(centerX, centerY, radius, huePaint);
        // Drawn over the hues: opaque white at the centre fading to clear at the rim, matching
        // saturation 0 at the centre.
        canvas.drawCircle(centerX, centerY, radius, saturationPaint);
        if (marked) {
            canvas.drawCircle(markerX, markerY, 4 * density, markerPaint);
        }
    }
}
