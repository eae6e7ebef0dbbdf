/*
 * Round action button. onDraw paints an accent-coloured circle, lets ImageView draw the icon over
 * it, then darkens the circle while pressed. drawableStateChanged requests the redraw whenever the
 * pressed state changes.
 */
package com.weltavan.lighting.libs.floatingbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.weltavan.lighting.R;

/**
 * Round button: its icon (android:src) drawn on a filled circle in the accent colour, dimmed
 * while pressed.
 */
public class FloatingActionButton extends ImageView {

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pressedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        circlePaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        pressedPaint.setColor(0x33000000);
        // Without this the view would not handle touches itself, so it would never become pressed
        // or receive clicks.
        setClickable(true);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // The circle fits the smaller side of the whole view and ignores padding. Padding only
        // shrinks the icon area.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(cx, cy, radius, circlePaint);
        super.onDraw(canvas);
        if (isPressed()) {
            canvas.drawCircle(cx, cy, radius, pressedPaint);
        }
    }
}
