// Stand-in for the hackware WaveView sample class (not served by Maven Central): only what this app calls.
package net.lucode.hackware.waveview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * While running, starts a circle in the centre every 500 ms; each one grows to the view's edge
 * and fades out over 2 s, its progress shaped by the interpolator. stop() clears them.
 */
public class WaveView extends View {

    private static final long DURATION = 2000;
    private static final long SPEED = 500;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Long> circleStarts = new ArrayList<>();
    private Interpolator interpolator = new LinearInterpolator();
    private int color = Color.BLACK;
    private boolean running;

    private final Runnable newCircle = new Runnable() {
        @Override
        public void run() {
            if (running) {
                circleStarts.add(SystemClock.uptimeMillis());
                invalidate();
                postDelayed(this, SPEED);
            }
        }
    };

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setStyle(Paint.Style style) {
        paint.setStyle(style);
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void start() {
        if (!running) {
            running = true;
            newCircle.run();
        }
    }

    public void stop() {
        running = false;
        removeCallbacks(newCircle);
        circleStarts.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        long now = SystemClock.uptimeMillis();
        Iterator<Long> it = circleStarts.iterator();
        while (it.hasNext()) {
            float t = (now - it.next()) / (float) DURATION;
            if (t >= 1f) {
                it.remove();
                continue;
            }
            float p = interpolator.getInterpolation(t);
            paint.setColor(color);
            paint.setAlpha((int) (Color.alpha(color) * (1f - p)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * p, paint);
        }
        if (!circleStarts.isEmpty()) {
            postInvalidateOnAnimation();
        }
    }
}
