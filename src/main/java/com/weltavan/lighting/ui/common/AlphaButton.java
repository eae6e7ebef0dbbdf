/*
 * Button that replays a fade from 30% to full opacity over 100 ms whenever an enabled button
 * receives a finger-up touch, while leaving normal touch handling to the superclass.
 */
package com.weltavan.lighting.ui.common;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;

/**
 * Button type with fade in/out effect on clicking
 */

public class AlphaButton extends AppCompatButton {
    /**
     * Per instance, so each AlphaButton has its own animation object, created by its
     * constructor.
     */
    private AlphaAnimation fadeAnimation = null;

    public AlphaButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAnimation();
    }

    protected void initAnimation() {
        //One instance per button for smoothing animating
        if (fadeAnimation == null) {
            fadeAnimation = new AlphaAnimation(0.3f, 1.0f);
            fadeAnimation.setDuration(100);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled()) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Clearing first restarts the fade on rapid taps instead of leaving the previous
                // run in place.
                clearAnimation();
                startAnimation(fadeAnimation);
            }
        }
        return super.onTouchEvent(event);
    }
}
