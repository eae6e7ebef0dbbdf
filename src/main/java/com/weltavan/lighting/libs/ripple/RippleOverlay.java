package com.weltavan.lighting.libs.ripple;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * The pressed-state overlay the ripple views share: while the view is pressed, a translucent
 * circle centred on the touch point covers it.
 */
final class RippleOverlay {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float x = -1, y = -1;

    RippleOverlay() {
        paint.setColor(0x33000000);
    }

    void onTouch(MotionEvent event) {
        x = event.getX();
        y = event.getY();
    }

    void draw(Canvas canvas, View view) {
        if (!view.isPressed() || !view.isEnabled()) {
            return;
        }
        int width = view.getWidth(), height = view.getHeight();
        // A press without a touch point (keyboard, performClick) starts from the centre.
        float cx = x < 0 ? width / 2f : x, cy = y < 0 ? height / 2f : y;
        float radius = (float) Math.hypot(Math.max(cx, width - cx), Math.max(cy, height - cy));
        canvas.save();
        canvas.clipRect(view.getScrollX(), view.getScrollY(), view.getScrollX() + width, view.getScrollY() + height);
        canvas.drawCircle(view.getScrollX() + cx, view.getScrollY() + cy, radius, paint);
        canvas.restore();
    }
}
