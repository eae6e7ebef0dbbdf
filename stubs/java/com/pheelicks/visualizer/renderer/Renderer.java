// Stand-in for the (app-modified) pheelicks android-visualizer's renderer.Renderer (not served by any registry): only what this app calls.
package com.pheelicks.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Rect;

/** Draws one frame of captured audio into a VisualizerView. */
public abstract class Renderer {
    /**
     * @param waveform the latest waveform capture: unsigned 8-bit samples, 128 = silence
     * @param rect the view's bounds
     */
    public abstract void render(Canvas canvas, byte[] waveform, Rect rect);
}
