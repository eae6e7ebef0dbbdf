// Stand-in for the (app-modified) pheelicks android-visualizer's renderer.BarGraphRenderer (not served by any registry): only what this app calls.
package com.pheelicks.visualizer.renderer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/** Vertical bars, one per {@code divisions} samples, as tall as the waveform's amplitude there. */
public class BarGraphRenderer extends Renderer {
    private final int divisions;
    private final Paint paint;
    private final boolean top;

    /**
     * @param divisions draw every divisions-th sample
     * @param top bars hang from the top edge instead of standing on the bottom edge
     * @param context accepted for the app's call; drawing does not need it
     */
    public BarGraphRenderer(int divisions, Paint paint, boolean top, Context context) {
        this.divisions = Math.max(1, divisions);
        this.paint = paint;
        this.top = top;
    }

    @Override
    public void render(Canvas canvas, byte[] waveform, Rect rect) {
        if (waveform == null || waveform.length == 0) {
            return;
        }
        int bars = (waveform.length + divisions - 1) / divisions;
        for (int i = 0; i < bars; i++) {
            float amplitude = Math.abs((waveform[i * divisions] & 0xFF) - 128) / 128f;
            float x = rect.left + rect.width() * (i + 0.5f) / bars;
            float length = amplitude * rect.height();
            if (top) {
                canvas.drawLine(x, rect.top, x, rect.top + length, paint);
            } else {
                canvas.drawLine(x, rect.bottom, x, rect.bottom - length, paint);
            }
        }
    }
}
