/*
 * Circular colour swatch. setColor stores the colour and updates the fill paint, while
 * setBorderColor changes only the ring. onDraw draws the fill, then a stroked ring, sized to the
 * smaller side of the padded area.
 */
package com.weltavan.lighting.libs.customview.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Colour swatch: a circle filled with the colour inside a thin border.
 */
public class ColorPanelView extends View {

    private final Paint colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The constructor applies this to the fill paint too, so getColor matches what is drawn before
     * any setColor call.
     */
    private int color = 0xFF000000;

    public ColorPanelView(Context context) {
        this(context, null);
    }

    public ColorPanelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPanelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        colorPaint.setColor(color);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        borderPaint.setColor(0xFF6E6E6E);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        colorPaint.setColor(color);
        invalidate();
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + width / 2f, cy = getPaddingTop() + height / 2f;
        float radius = Math.min(width, height) / 2f;
        float stroke = borderPaint.getStrokeWidth();
        // Example: radius 40 with a 4px stroke draws the fill to 36 and centres the ring at 38.
        // The ring then covers 36 to 40 and stays inside the content area.
        canvas.drawCircle(cx, cy, radius - stroke, colorPaint);
        canvas.drawCircle(cx, cy, radius - stroke / 2f, borderPaint);
    }
}
