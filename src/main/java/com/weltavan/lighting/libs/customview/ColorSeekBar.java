/*
 * Horizontal colour slider. onSizeChanged lays out a bar inset by the thumb radius and builds a
 * LinearGradient across it. Touches map x to an integer position from 0 to 100. getColor
 * interpolates between the two gradient stops around that position, so the thumb fill matches the
 * bar under it. Every position change passes through setColorBarPosition, which clamps, redraws
 * and notifies.
 */
package com.weltavan.lighting.libs.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Gradient bar with a thumb at a position from 0 to 100. The colour at the thumb is taken from
 * the gradient. Every change of position, by touch or by setColors/setColorBarPosition, is
 * reported through onColorChanged; lifting the finger reports onColorChangeFinished.
 */
public class ColorSeekBar extends View {

    public interface OnColorChangeListener {
        /**
         * @param position the bar position, 0 to 100
         * @param alpha    the alpha of the colour, 0 to 255
         * @param color    the colour at the position
         */
        void onColorChanged(int position, int alpha, int color);

        void onColorChangeFinished(int position, int alpha, int color);
    }

    /**
     * Positions are whole numbers, so the thumb moves in steps of one hundredth of the bar.
     */
    private static final int MAX_POSITION = 100;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF barRect = new RectF();
    private final float density;
    /**
     * Two-stop black-to-white default. setColors stores the given array itself rather than a copy.
     */
    private int[] colors = {Color.BLACK, Color.WHITE};
    private int position;
    private OnColorChangeListener listener;

    public ColorSeekBar(Context context) {
        this(context, null);
    }

    public ColorSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
        thumbBorderPaint.setStyle(Paint.Style.STROKE);
        thumbBorderPaint.setStrokeWidth(2 * density);
        thumbBorderPaint.setColor(Color.WHITE);
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the gradient's colours and moves the thumb to the position (0 to 100).
     */
    public void setColors(int[] colors, int position) {
        this.colors = colors;
        // Before layout the bar has no width, so this sets a solid colour; onSizeChanged builds
        // the gradient later.
        updateShader();
        setColorBarPosition(position);
    }

    /**
     * Moves the thumb to the position, kept within 0 to 100.
     */
    public void setColorBarPosition(int position) {
        // Example: -5 becomes 0 and 130 becomes 100.
        this.position = Math.max(0, Math.min(MAX_POSITION, position));
        invalidate();
        if (listener != null) {
            int color = getColor();
            // The listener is told even when the clamped position equals the old one.
            listener.onColorChanged(this.position, Color.alpha(color), color);
        }
    }

    /**
     * The colour of the gradient at the thumb.
     */
    private int getColor() {
        // With one colour the bar is solid, so there is nothing to interpolate.
        if (colors.length == 1) {
            return colors[0];
        }
        // Example: 3 colours at position 75 give scaled 1.5, index 1 and fraction 0.5, which is
        // halfway from colors[1] to colors[2]. Each ARGB channel is blended and rounded
        // separately.
        float scaled = position / (float) MAX_POSITION * (colors.length - 1);
        // At position 100 scaled equals colors.length - 1. The min keeps index + 1 in range, so
        // the fraction becomes 1 and the result is the last colour.
        int index = Math.min((int) scaled, colors.length - 2);
        float fraction = scaled - index;
        int from = colors[index], to = colors[index + 1];
        return Color.argb(
                Math.round(Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * fraction),
                Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * fraction),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * fraction),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * fraction));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float thumbRadius = thumbRadius();
        float barHeight = 6 * density;
        float centerY = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom()) / 2f;
        // The bar is inset by the thumb radius so the thumb stays inside the view at 0 and at 100.
        barRect.set(getPaddingLeft() + thumbRadius, centerY - barHeight / 2f,
                w - getPaddingRight() - thumbRadius, centerY + barHeight / 2f);
        updateShader();
    }

    private float thumbRadius() {
        // The radius is 10dp, capped at half the content height so the thumb is not clipped in a
        // short view.
        return Math.min(10 * density, (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f);
    }

    private void updateShader() {
        // A gradient needs at least two colours and a positive width; otherwise the bar is drawn
        // in one solid colour.
        if (colors.length > 1 && barRect.width() > 0) {
            barPaint.setShader(new LinearGradient(barRect.left, 0, barRect.right, 0, colors, null,
                    Shader.TileMode.CLAMP));
        } else {
            barPaint.setShader(null);
            barPaint.setColor(colors.length > 0 ? colors[0] : Color.BLACK);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Until the bar has a width, positionAt would divide by zero, so touches are not consumed.
        if (!isEnabled() || barRect.width() <= 0) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
                setColorBarPosition(positionAt(event.getX()));
                return true;
            case MotionEvent.ACTION_UP:
                // Lifting the finger reports onColorChanged for the final point first, then
                // onColorChangeFinished.
                setColorBarPosition(positionAt(event.getX()));
                if (listener != null) {
                    int color = getColor();
                    listener.onColorChangeFinished(position, Color.alpha(color), color);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private int positionAt(float x) {
        // Example: a bar starting at 20 and 200 wide maps x = 120 to 50. Points beyond the ends
        // give values below 0 or above 100, which setColorBarPosition clamps.
        return Math.round((x - barRect.left) / barRect.width() * MAX_POSITION);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = barRect.height() / 2f;
        canvas.drawRoundRect(barRect, radius, radius, barPaint);
        float thumbX = barRect.left + barRect.width() * position / MAX_POSITION;
        float thumbRadius = thumbRadius();
        thumbPaint.setColor(getColor());
        // The fill is inset by the full stroke and the border by half, since a stroke is centred
        // on its circle. Both stay within thumbRadius.
        canvas.drawCircle(thumbX, barRect.centerY(), thumbRadius - thumbBorderPaint.getStrokeWidth(), thumbPaint);
        canvas.drawCircle(thumbX, barRect.centerY(), thumbRadius - thumbBorderPaint.getStrokeWidth() / 2f, thumbBorderPaint);
    }
}
