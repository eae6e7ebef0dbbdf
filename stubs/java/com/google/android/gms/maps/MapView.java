// Stand-in for Google Maps com.google.android.gms.maps.MapView: a FrameLayout drawing a placeholder (background, marker dot, lat/lng text).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapView extends FrameLayout {
    private static final int DESTROYED = 0, NEW = 1, CREATED = 2, STARTED = 3, RESUMED = 4;
    private static final int SNAPSHOT_WIDTH = 512, SNAPSHOT_HEIGHT = 256;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final GoogleMap map = new GoogleMap(this);
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int state = NEW;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    /**
     * The map reaches the callback later on the main thread, once onCreate has run; callbacks
     * still waiting when the view is destroyed are dropped.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (state == DESTROYED) {
            return;
        }
        if (state == NEW) {
            pending.add(callback);
        } else {
            deliver(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state != DESTROYED) {
                    callback.onMapReady(map);
                }
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        if (state != NEW) {
            return;
        }
        state = CREATED;
        for (OnMapReadyCallback callback : pending) {
            deliver(callback);
        }
        pending.clear();
    }

    public void onStart() {
        state = STARTED;
    }

    public void onResume() {
        state = RESUMED;
    }

    public void onPause() {
        state = STARTED;
    }

    public void onStop() {
        state = CREATED;
    }

    public void onDestroy() {
        state = DESTROYED;
        pending.clear();
    }

    /**
     * Does nothing here, whereas the real MapView passes this on to free map memory.
     */
    public void onLowMemory() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawPlaceholder(canvas, getWidth(), getHeight());
    }

    private void drawPlaceholder(Canvas canvas, int width, int height) {
        float density = getResources().getDisplayMetrics().density;
        canvas.drawColor(Color.rgb(0xE8, 0xE4, 0xDA));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(map.isMyLocationEnabled() ? Color.rgb(0x42, 0x85, 0xF4) : Color.rgb(0xEA, 0x43, 0x35));
        canvas.drawCircle(width / 2f, height / 2f, 8 * density, paint);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(12 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        String text = String.format(Locale.US, "%.5f, %.5f  z%.1f",
                map.target.latitude, map.target.longitude, map.zoom);
        canvas.drawText(text, width / 2f, height / 2f + 24 * density, paint);
    }

    /** The view (with any children) as drawn now; a fixed-size placeholder if not laid out yet. */
    Bitmap renderBitmap() {
        boolean laidOut = getWidth() > 0 && getHeight() > 0;
        int width = laidOut ? getWidth() : SNAPSHOT_WIDTH;
        int height = laidOut ? getHeight() : SNAPSHOT_HEIGHT;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (laidOut) {
            draw(canvas);
        } else {
            drawPlaceholder(canvas, width, height);
        }
        return bitmap;
    }
}
