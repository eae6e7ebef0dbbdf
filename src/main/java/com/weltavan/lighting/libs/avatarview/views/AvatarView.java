/*
 * Round image view that forces centre-crop scaling. On every draw it rebuilds a circular clip path
 * inside the padding. It then lets ImageView draw the image inside that clip, so only the disc
 * shows.
 */
package com.weltavan.lighting.libs.avatarview.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Round avatar: the image is cropped to fill the view and clipped to the circle inside the
 * padding.
 */
public class AvatarView extends ImageView {

    /**
     * Reused across draws and reset each time, so onDraw creates no new Path.
     */
    private final Path clip = new Path();

    public AvatarView(Context context) {
        this(context, null);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Runs after super, so it overrides any scaleType given in the layout attributes.
        setScaleType(ScaleType.CENTER_CROP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        clip.reset();
        // Example: a 100x80 view with 10px padding on each side has an 80x60 content area, so the
        // circle is centred at (50,40) with radius 30.
        clip.addCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f,
                Math.min(width, height) / 2f, Path.Direction.CW);
        // The save and restore pair keeps the clip to this image only.
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
