// Stand-in for the SeekArc library's SeekArc (not served by Maven Central): only what this app calls.
package com.triggertrap.seekarc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A circular seek bar: a full ring starting at the top, filled clockwise up to the progress
 * (0..100), with a thumb at the end. Touching sets the progress from the touch angle.
 */
public class SeekArc extends View {

    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    private static final int MAX = 100;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private final float thumbRadius;
    private int progress;
    private OnSeekArcChangeListener listener;

    public SeekArc(Context context) {
        this(context, null);
    }

    public SeekArc(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Passes attrs and defStyle on to View but reads none of SeekArc's own attributes, so the ring
     * width, colours and thumb size are fixed here, unlike the library's SeekArc, which takes them
     * from its styled attributes.
     */
    public SeekArc(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = context.getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(4 * density);
        arcPaint.setColor(0xFFDDDDDD);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(4 * density);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(0xFF33B5E5);
        thumbPaint.setColor(0xFF33B5E5);
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        this.listener = listener;
    }

    public int getProgress() {
        return progress;
    }

    /** Sets the progress (clamped to 0..100) and reports it with fromUser = false. */
    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float radius = Math.min(w - getPaddingLeft() - getPaddingRight(),
                h - getPaddingTop() - getPaddingBottom()) / 2f - thumbRadius;
        float cx = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom()) / 2f;
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float sweep = 360f * progress / MAX;
        canvas.drawArc(arcRect, -90, 360, false, arcPaint);
        canvas.drawArc(arcRect, -90, sweep, false, progressPaint);
        double angle = Math.toRadians(sweep - 90);
        float radius = arcRect.width() / 2f;
        canvas.drawCircle(arcRect.centerX() + radius * (float) Math.cos(angle),
                arcRect.centerY() + radius * (float) Math.sin(angle), thumbRadius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                updateFromTouch(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                updateFromTouch(event);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    updateFromTouch(event);
                }
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void updateFromTouch(MotionEvent event) {
        // Clockwise angle from the top of the ring.
        double degrees = Math.toDegrees(Math.atan2(event.getX() - arcRect.centerX(),
                arcRect.centerY() - event.getY()));
        if (degrees < 0) {
            degrees += 360;
        }
        int touched = (int) Math.round(degrees / 360 * MAX);
        if (touched != progress) {
            updateProgress(touched, true);
        }
    }

    private void updateProgress(int value, boolean fromUser) {
        progress = Math.max(0, Math.min(MAX, value));
        if (listener != null) {
            listener.onProgressChanged(this, progress, fromUser);
        }
        invalidate();
    }
}
