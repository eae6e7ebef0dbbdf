/*
 * ImageView that passes each touch to a RippleOverlay and draws the overlay over the image.
 * drawableStateChanged invalidates, so the overlay shows only while pressed.
 */
package com.weltavan.lighting.libs.ripple;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Image button with ripple effect: a translucent overlay is drawn over it while it is pressed.
 */
public class RippleImageView extends ImageView {

    private final RippleOverlay ripple = new RippleOverlay();

    public RippleImageView(Context context) {
        this(context, null);
    }

    public RippleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ImageView is not clickable by default. Without this it would never be pressed, so no
        // overlay would ever be drawn.
        setClickable(true);
    }

    public RippleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The overlay records the touch point before super updates the pressed state and decides
        // consumption.
        ripple.onTouch(event);
        return super.onTouchEvent(event);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn after the image so the overlay covers it.
        ripple.draw(canvas, this);
    }
}
